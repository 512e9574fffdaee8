/*
 * Defines immutable snapshots of a decorated window's and a decorated dialog's flags, and the
 * scope interfaces through which content reads them. Both data classes keep their constructor and
 * copy private, so instances come only from the of factories. A dialog state converts to a window
 * state, so dialog decorations reuse the window's border and button rules.
 */
package dev.obriria.window

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable

/** Generic contract of a decorated window's content scope. */
@Stable
public interface DecoratedWindowScope {
    /** The window's current state. */
    public val state: DecoratedWindowState
}

/** Generic contract of a decorated dialog's content scope. */
@Stable
public interface DecoratedDialogScope {
    /** The dialog's current state. */
    public val state: DecoratedDialogState
}

/** State of a decorated window at one moment; two states are equal when all their flags are. */
@Immutable
@ConsistentCopyVisibility
public data class DecoratedWindowState private constructor(
    val isFullscreen: Boolean,
    val isMinimized: Boolean,
    val isMaximized: Boolean,
    val isActive: Boolean,
    val isResizable: Boolean,
) {
    public companion object {
        /**
         * The defaults describe an ordinary window: not fullscreen, minimized or maximized, but
         * active and resizable. So of() with no arguments gives that state.
         */
        public fun of(
            isFullscreen: Boolean = false,
            isMinimized: Boolean = false,
            isMaximized: Boolean = false,
            isActive: Boolean = true,
            isResizable: Boolean = true,
        ): DecoratedWindowState = DecoratedWindowState(isFullscreen, isMinimized, isMaximized, isActive, isResizable)
    }
}

/** State of a decorated dialog at one moment. */
@Immutable
@ConsistentCopyVisibility
public data class DecoratedDialogState private constructor(val isActive: Boolean) {
    /** The same state as a window state, so dialogs share the window's border and button rules. */
    public fun toDecoratedWindowState(): DecoratedWindowState =
        DecoratedWindowState.of(isActive = isActive, isResizable = false)

    public companion object {
        // A dialog state carries only its activity. On conversion, the other window flags take the
        // defaults of DecoratedWindowState.of, except that resizable is always false.
        public fun of(isActive: Boolean): DecoratedDialogState = DecoratedDialogState(isActive)
    }
}
