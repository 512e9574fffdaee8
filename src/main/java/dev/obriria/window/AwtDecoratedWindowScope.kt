package dev.obriria.window

import androidx.compose.runtime.Stable
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope

/**
 * AWT-specific window scope for decorated windows, providing access to the
 * underlying [ComposeWindow] instance via [window].
 *
 * This scope combines the generic [DecoratedWindowScope] contract with AWT's [FrameWindowScope].
 *
 * @see DecoratedWindowScope
 */
@Stable
interface AwtDecoratedWindowScope : DecoratedWindowScope, FrameWindowScope {
    /** The underlying AWT [ComposeWindow] instance for this decorated window. */
    override val window: ComposeWindow
}
