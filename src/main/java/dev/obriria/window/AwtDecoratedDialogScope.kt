package dev.obriria.window

import androidx.compose.runtime.Stable
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.window.DialogWindowScope

/**
 * AWT-specific window scope for decorated dialogs, providing access to the
 * underlying [ComposeDialog] instance via [window].
 *
 * This scope combines the generic [DecoratedDialogScope] contract with AWT's [DialogWindowScope].
 *
 * @see DecoratedDialogScope
 */
@Stable
interface AwtDecoratedDialogScope : DecoratedDialogScope, DialogWindowScope {
    /** The underlying AWT [ComposeDialog] instance for this decorated dialog. */
    override val window: ComposeDialog
}
