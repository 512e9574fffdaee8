/*
 * Wraps a Compose window so an undecorated AWT frame looks and behaves like a styled desktop
 * window. DecoratedWindow enlarges the state to any minimum size, opens an undecorated Window and
 * hands over to DecoratedWindowBody. The body keeps a DecoratedWindowState in Compose state,
 * refreshed by AWT window, state, component and property listeners. From that state it clips the
 * window shape on GNOME and KDE and decides whether to draw a border. It also paints the whole AWT
 * component tree with the title bar colour and publishes title, icon and layout direction to the
 * content. Listeners and the quit handler are removed when the window changes or leaves
 * composition.
 */
package dev.obriria.window

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Stable
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState

import dev.obriria.core.runtime.LinuxDesktopEnvironment
import dev.obriria.window.internal.InstallMinimumSizeAfterCentering
import dev.obriria.window.internal.inflateToMinimumSize
import dev.obriria.window.internal.insideBorder
import dev.obriria.window.styling.LocalDecoratedWindowStyle
import dev.obriria.window.styling.LocalTitleBarStyle

import java.awt.ComponentOrientation
import java.awt.Container
import java.awt.Desktop
import java.awt.Frame
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.Locale

import javax.swing.SwingUtilities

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

/**
 * Factory for [DecoratedWindowState] derived from a [ComposeWindow].
 */
fun DecoratedWindowState.Companion.of(
    window: ComposeWindow,
): DecoratedWindowState = DecoratedWindowState.of(
    isFullscreen = window.placement == WindowPlacement.Fullscreen,
    isMinimized = window.isMinimized,
    isMaximized = window.placement == WindowPlacement.Maximized,
    isActive = window.isActive,
    isResizable = window.isResizable,
)

/**
 * An undecorated Compose window with a decorated body: the GNOME and KDE window shape, a border,
 * the title bar colour and window-state tracking. [content] usually starts with a [TitleBar].
 *
 * - [minimumSize] when set, the window opens at least this large and can't be made smaller.
 */
@Composable
public fun DecoratedWindow(
    onCloseRequest: () -> Unit,
    state: WindowState = rememberWindowState(),
    title: String = "",
    icon: Painter? = null,
    resizable: Boolean = true,
    minimumSize: DpSize? = null,
    content: @Composable AwtDecoratedWindowScope.() -> Unit,
) {
    // Runs before Window is created, because Window takes its initial size from this state object.
    state.inflateToMinimumSize(minimumSize)
    // Undecorated, since a window shape can only be set on an undecorated window.
    Window(
        onCloseRequest = onCloseRequest,
        state = state,
        title = title,
        icon = icon,
        undecorated = true,
        resizable = resizable,
    ) {
        // Receives the same minimumSize that was applied to the state above, and runs before the
        // body is composed.
        InstallMinimumSizeAfterCentering(minimumSize)
        DecoratedWindowBody(title, icon, undecorated = true, onCloseRequest, content)
    }
}

/**
 * Decorated window body for `FrameWindowScope`.
 *
 * On GNOME and KDE the window shape is clipped to rounded corners unless the
 * window is maximized or fullscreen. The title bar background color is applied
 * to the whole AWT component tree of the window.
 *
 * - [title] title published through [LocalTitleBarInfo].
 * - [icon] icon published through [LocalTitleBarInfo].
 * - [undecorated] when `true`, draws a border around the window unless it is maximized.
 * - [onCloseRequest] invoked when the system asks the application to quit.
 * - [content] lambda invoked with [AwtDecoratedWindowScope] (`state` + `window`).
 */
@Composable
fun FrameWindowScope.DecoratedWindowBody(
    title: String,
    icon: Painter?,
    undecorated: Boolean,
    onCloseRequest: () -> Unit = {},
    content: @Composable AwtDecoratedWindowScope.() -> Unit,
) {
    // Seeded from the window on first composition and then replaced by applyRoundedShape on every
    // tracked event, so the border and the scope's state recompose from it.
    var decoratedWindowState by remember { mutableStateOf(DecoratedWindowState.of(window)) }
    // True when any maximize signal holds: Maximized placement, either AWT maximize bit, or the
    // window covering most of the screen.
    var isMaximizedInAnyDirection by remember { mutableStateOf(false) }

    // Resolve once
    val linuxDe = remember { LinuxDesktopEnvironment.current }
    // These are AWT arc diameters for RoundRectangle2D, which is why the border shapes below halve
    // them to get corner radii (24 gives 12, 10 gives 5).
    val gnomeCornerArc = 24f
    val kdeCornerArc = 10f

    DisposableEffect(window) {
        // Set from the window when the effect starts and afterwards only from windowStateChanged
        // events.
        var trackedExtendedState = window.extendedState

        fun applyRoundedShape() {
            decoratedWindowState = DecoratedWindowState.of(window)
            // A frame tiled to one half of the screen may carry only MAXIMIZED_VERT, and that
            // alone still counts as maximized here.
            val hasAnyMaxBit = (trackedExtendedState and (Frame.MAXIMIZED_HORIZ or Frame.MAXIMIZED_VERT)) != 0
            val gc = window.graphicsConfiguration
            // Either dimension is enough; on a 1080-pixel-high screen a window 972 pixels high
            // meets the 0.9 threshold exactly, so its corners are squared.
            val fillsScreen = gc != null && (window.height >= gc.bounds.height * 0.9 || window.width >= gc.bounds.width * 0.9)
            isMaximizedInAnyDirection = decoratedWindowState.isMaximized || hasAnyMaxBit || fillsScreen
            val isMaxOrFull = decoratedWindowState.isFullscreen || isMaximizedInAnyDirection
            // On any other desktop the shape is never set and stays at whatever AWT holds.
            when (linuxDe) {
                LinuxDesktopEnvironment.Gnome -> {
                    window.shape = if (isMaxOrFull) {
                        null
                    } else {
                        java.awt.geom.RoundRectangle2D.Float(
                            0f, 0f,
                            window.width.toFloat(), window.height.toFloat(),
                            gnomeCornerArc, gnomeCornerArc,
                        )
                    }
                }
                LinuxDesktopEnvironment.KDE -> {
                    val w = window.width.toFloat()
                    val h = window.height.toFloat()
                    window.shape = if (isMaxOrFull) {
                        null
                    } else {
                        // The union of a rounded rectangle and a full-width strip kdeCornerArc
                        // high at the bottom leaves the top corners rounded and the bottom corners
                        // square, matching the KDE border shape below.
                        java.awt.geom.Area(
                            java.awt.geom.RoundRectangle2D.Float(0f, 0f, w, h, kdeCornerArc, kdeCornerArc),
                        ).apply {
                            add(java.awt.geom.Area(java.awt.geom.Rectangle2D.Float(0f, h - kdeCornerArc, w, kdeCornerArc)))
                        }
                    }
                }
                else -> { }
            }
        }

        // Applied once right away so the window is shaped before any event arrives.
        applyRoundedShape()

        // One object serves as window, window-state and component listener, so the same reference
        // can be removed in onDispose; among the component events only a resize changes the shape.
        val adapter = object : WindowAdapter(), ComponentListener {
            override fun windowActivated(e: WindowEvent) = applyRoundedShape()
            override fun windowDeactivated(e: WindowEvent) = applyRoundedShape()
            override fun windowIconified(e: WindowEvent) = applyRoundedShape()
            override fun windowDeiconified(e: WindowEvent) = applyRoundedShape()
            override fun windowStateChanged(e: WindowEvent) {
                // Stored before the call because applyRoundedShape reads trackedExtendedState, not
                // the window's current extendedState.
                trackedExtendedState = e.newState
                applyRoundedShape()
            }
            override fun componentResized(e: ComponentEvent) = applyRoundedShape()
            override fun componentMoved(e: ComponentEvent) {}
            override fun componentShown(e: ComponentEvent) {}
            override fun componentHidden(e: ComponentEvent) {}
        }
        window.addWindowListener(adapter)
        window.addWindowStateListener(adapter)
        window.addComponentListener(adapter)

        // Toggling resizability also changes DecoratedWindowState.isResizable, so the state and
        // shape are refreshed.
        val resizableListener = java.beans.PropertyChangeListener { applyRoundedShape() }
        window.addPropertyChangeListener("resizable", resizableListener)

        // The result is kept so that onDispose clears the quit handler only when this body
        // installed it.
        val quitHandlerInstalled = installSystemQuitHandler(onCloseRequest)

        onDispose {
            window.removeWindowListener(adapter)
            window.removeWindowStateListener(adapter)
            window.removeComponentListener(adapter)
            window.removePropertyChangeListener("resizable", resizableListener)
            if (quitHandlerInstalled) {
                Desktop.getDesktop().setQuitHandler(null)
            }
        }
    }

    val style = LocalDecoratedWindowStyle.current

    // Border shape must match the window surface so the output border follows
    // the rounded corners (or is straight when non-rounded).
    val borderShape = when (linuxDe) {
        LinuxDesktopEnvironment.Gnome -> RoundedCornerShape(Dp(gnomeCornerArc / 2))
        LinuxDesktopEnvironment.KDE -> RoundedCornerShape(
            topStart = Dp(kdeCornerArc / 2),
            topEnd = Dp(kdeCornerArc / 2),
            bottomStart = Dp(0f),
            bottomEnd = Dp(0f),
        )
        else -> RoundedCornerShape(Dp(0f))
    }

    // No border while any maximize signal holds, so a maximized or screen-filling window has no
    // frame line.
    val undecoratedWindowBorder = if (undecorated && !decoratedWindowState.isMaximized && !isMaximizedInAnyDirection) {
        Modifier.insideBorder(
            style.metrics.borderWidth,
            style.colors.borderFor(decoratedWindowState).value,
            borderShape,
        )
    } else {
        Modifier
    }

    // Computed once from the default locale at first composition; a later locale change is not
    // picked up.
    val platformLayoutDirection = remember {
        if (ComponentOrientation.getOrientation(Locale.getDefault()).isLeftToRight) {
            LayoutDirection.Ltr
        } else {
            LayoutDirection.Rtl
        }
    }

    val isWindows = remember { System.getProperty("os.name").startsWith("Windows", ignoreCase = true) }
    val titleBarBackground = LocalTitleBarStyle.current.colors.background

    // Walks the component tree depth-first and sets every background; on Windows it also calls
    // setTransparency(boolean) by reflection where a component has it, and components without that
    // method throw an exception that is ignored.
    fun applyRecursive(awtColor: java.awt.Color, isWindows: Boolean, isDark: Boolean, c: java.awt.Component) {
        c.background = awtColor
        if (isWindows) {
            try {
                c.javaClass.getMethod("setTransparency", Boolean::class.javaPrimitiveType).invoke(c, isDark)
            } catch (e: Exception) {
            }
        }
        if (c is Container) c.components.forEach { applyRecursive(awtColor, isWindows, isDark, it) }
    }

    LaunchedEffect(window, titleBarBackground) {
        // The second argument keeps the alpha channel of the Compose colour.
        val awtColor = java.awt.Color(titleBarBackground.toArgb(), true)
        // Luma with Rec. 601 weights, for example a grey at 0.2 in every channel gives 0.2 and
        // counts as dark, while 0.5 in every channel does not.
        val isDark = titleBarBackground.red * 0.299f + titleBarBackground.green * 0.587f +
            titleBarBackground.blue * 0.114f < 0.5f
        applyRecursive(awtColor, isWindows, isDark, window)
        // Repeats the walk on the event dispatch thread after queued events, reaching components
        // added after the first pass.
        SwingUtilities.invokeLater { applyRecursive(awtColor, isWindows, isDark, window) }
    }

    // Created once and then mutated by the effects below, so readers of LocalTitleBarInfo keep the
    // same object; a new title or icon lands after the composition that supplied it.
    val titleBarInfo = remember { TitleBarInfo(title, icon) }
    LaunchedEffect(title) {
        titleBarInfo.title = title
    }
    LaunchedEffect(icon) {
        titleBarInfo.icon = icon
    }

    CompositionLocalProvider(
        LocalTitleBarInfo provides titleBarInfo,
        LocalLayoutDirection provides platformLayoutDirection,
    ) {
        Layout(
            modifier = Modifier
                .background(titleBarBackground)
                .then(undecoratedWindowBorder),
            measurePolicy = DecoratedWindowMeasurePolicy,
            content = {
                content(
                    object : AwtDecoratedWindowScope {
                        // Getters read the state on each access, so content always sees the latest
                        // value.
                        override val state: DecoratedWindowState get() = decoratedWindowState
                        override val window: ComposeWindow get() = this@DecoratedWindowBody.window
                    },
                )
            },
        )
    }
}

// Routes the system quit request to onCloseRequest and cancels the quit; returns whether a handler was installed.
private fun installSystemQuitHandler(onCloseRequest: () -> Unit): Boolean =
    try {
        // Support is checked first, and UnsupportedOperationException is caught in case the
        // platform refuses anyway.
        if (Desktop.isDesktopSupported() &&
            Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER)
        ) {
            Desktop.getDesktop().setQuitHandler { _, response ->
                onCloseRequest()
                // The quit is always cancelled, so whether the application actually exits is left
                // to onCloseRequest.
                response.cancelQuit()
            }
            true
        } else false
    } catch (e: UnsupportedOperationException) {
        false
    }
