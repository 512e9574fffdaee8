/*
 * Carries the title and icon that title-bar content shows, and the composition locals through
 * which a decorated window or dialog provides them. The window's info is a holder backed by
 * snapshot state, so a single instance is kept and updated in place. The dialog's info is an
 * immutable value. Reading either local outside its provider throws instead of returning a
 * default.
 */
package dev.obriria.window

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.painter.Painter

/**
 * Title and icon of a decorated window, for title-bar content to show. Both are observable, so
 * the window body updates one instance in place and its readers recompose.
 */
@Stable
public class TitleBarInfo(title: String, icon: Painter?) {
    /**
     * The constructor arguments only seed the state. Later assignments recompose every reader of
     * the property.
     */
    public var title: String by mutableStateOf(title)
    public var icon: Painter? by mutableStateOf(icon)
}

/** Title and icon of a decorated dialog, for title-bar content to show. */
@Immutable
public data class DialogTitleBarInfo(val title: String, val icon: Painter?)

/** The [TitleBarInfo] of the enclosing decorated window. */
public val LocalTitleBarInfo: ProvidableCompositionLocal<TitleBarInfo> =
    staticCompositionLocalOf { error("LocalTitleBarInfo is only provided inside a decorated window") }

/** The [DialogTitleBarInfo] of the enclosing decorated dialog. */
public val LocalDialogTitleBarInfo: ProvidableCompositionLocal<DialogTitleBarInfo> =
    staticCompositionLocalOf { error("LocalDialogTitleBarInfo is only provided inside a decorated dialog") }
