/*
 * Builds the content body of a decorated Compose dialog: it tracks whether the AWT window is
 * active, clips the window to rounded corners on GNOME and KDE, paints the AWT component tree with
 * the title bar color, and lays out the caller's content with DecoratedDialogMeasurePolicy. Window
 * and component events go through one listener into updateDialogShape. That call reports a fresh
 * state through a callback and reshapes the window. The state then drives the border color and the
 * scope handed to content. The listener is registered while the effect is active and removed when
 * it is disposed.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowScope
import dev.obriria.core.runtime.LinuxDesktopEnvironment
import dev.obriria.window.internal.insideBorder
import dev.obriria.window.styling.LocalDecoratedWindowStyle
import dev.obriria.window.styling.LocalTitleBarStyle
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Only the window's active flag feeds the state; no other window property is read.
 */
public fun DecoratedDialogState.Companion.of(window: ComposeDialog): DecoratedDialogState = of(window.isActive)

@Composable
public fun DialogWindowScope.DecoratedDialogBody(
    title: String,
    icon: Painter?,
    undecorated: Boolean,
    content: @Composable (AwtDecoratedDialogScope.() -> Unit),
) {
    // Held in Compose state so that each reassignment from updateDialogShape recomposes the border
    // color and any content reading the scope's state.
    var decoratedDialogState by remember { mutableStateOf(DecoratedDialogState.of(window)) }
    val linuxDe = remember {
        LinuxDesktopEnvironment.current
    }

    // Corner arc diameters in pixels used for the window shape on GNOME and KDE.
    val gnomeCornerArc = 24f
    val kdeCornerArc = 10f

    // Keeps the dialog state and the window shape in sync with activation changes and resizing.
    DisposableEffect(window) {
        // The first call runs before any event arrives, so the state and shape already match the
        // window when it opens.
        updateDialogShape(this@DecoratedDialogBody, linuxDe, gnomeCornerArc, kdeCornerArc) { decoratedDialogState = it }

        // One object implements both listener interfaces, so a single instance is added and
        // removed. Only activation, deactivation and resize trigger updates. The other
        // ComponentListener methods must exist but do nothing.
        val listener = object : WindowAdapter(), ComponentListener {
            override fun windowActivated(e: WindowEvent?) {
                updateDialogShape(this@DecoratedDialogBody, linuxDe, gnomeCornerArc, kdeCornerArc) { decoratedDialogState = it }
            }

            override fun windowDeactivated(e: WindowEvent?) {
                updateDialogShape(this@DecoratedDialogBody, linuxDe, gnomeCornerArc, kdeCornerArc) { decoratedDialogState = it }
            }

            override fun componentResized(e: ComponentEvent?) {
                updateDialogShape(this@DecoratedDialogBody, linuxDe, gnomeCornerArc, kdeCornerArc) { decoratedDialogState = it }
            }

            override fun componentMoved(e: ComponentEvent?) {
            }

            override fun componentShown(e: ComponentEvent?) {
            }

            override fun componentHidden(e: ComponentEvent?) {
            }
        }
        window.addWindowListener(listener)
        window.addComponentListener(listener)
        onDispose {
            window.removeWindowListener(listener)
            window.removeComponentListener(listener)
        }
    }

    val style = LocalDecoratedWindowStyle.current

    // Compose radii are half the AWT arc diameters, for example a 24f arc gives 12.dp. On KDE only
    // the top corners are rounded, matching the AWT area built in updateDialogShape.
    val shape = when (linuxDe) {
        LinuxDesktopEnvironment.Gnome -> RoundedCornerShape((gnomeCornerArc / 2).dp)
        LinuxDesktopEnvironment.KDE ->
            RoundedCornerShape((kdeCornerArc / 2).dp, (kdeCornerArc / 2).dp, 0.dp, 0.dp)

        else -> RoundedCornerShape(0.dp)
    }

    // The border is drawn only for undecorated dialogs. Its color follows the current active or
    // inactive state.
    val undecoratedWindowBorder = if (undecorated) {
        Modifier.insideBorder(
            width = style.metrics.borderWidth,
            color = style.colors.borderFor(decoratedDialogState.toDecoratedWindowState()).value,
            shape = shape,
        )
    } else {
        Modifier
    }

    val isWindows = remember { System.getProperty("os.name").startsWith("Windows", ignoreCase = true) }

    val titleBarBackground = LocalTitleBarStyle.current.colors.background

    // Paints the AWT component tree with the title bar color; on Windows the components'
    // transparency is also set depending on whether that color is dark.
    LaunchedEffect(window, titleBarBackground) {
        val awtColor = java.awt.Color(titleBarBackground.toArgb(), true)
        // Rec. 601 luma weights applied to channels in 0..1. For example, pure blue (0, 0, 1)
        // gives 0.114, which is below 0.5, so it counts as dark.
        val isDark = (0.299f * titleBarBackground.red + 0.587f * titleBarBackground.green + 0.114f * titleBarBackground.blue) < 0.5f

        fun applyRecursive(c: java.awt.Component) {
            c.background = awtColor
            if (isWindows) {
                try {
                    // Invoked through reflection. Components without a public
                    // setTransparency(boolean) throw, and the exception is ignored so the walk
                    // continues.
                    c.javaClass.getMethod("setTransparency", java.lang.Boolean.TYPE).invoke(c, isDark)
                } catch (e: Exception) {
                }
            }
            if (c is java.awt.Container) {
                for (child in c.components) {
                    applyRecursive(child)
                }
            }
        }

        applyRecursive(window)

        // A second pass is queued on the AWT event thread so it can also reach components added
        // after the first pass.
        javax.swing.SwingUtilities.invokeLater { applyRecursive(window) }
    }

    CompositionLocalProvider(LocalDialogTitleBarInfo provides DialogTitleBarInfo(title, icon)) {
        Layout(
            content = {
                content(object : AwtDecoratedDialogScope {
                    // The getter reads the state on each access, so content always sees the latest
                    // value rather than a snapshot.
                    override val state: DecoratedDialogState get() = decoratedDialogState
                    override val window: ComposeDialog get() = this@DecoratedDialogBody.window
                })
            },
            modifier = Modifier
                .background(titleBarBackground)
                .then(undecoratedWindowBorder),
            measurePolicy = DecoratedDialogMeasurePolicy,
        )
    }
}

/**
 * Publishes the window's current state through setState, then sets an AWT window shape for GNOME
 * or KDE. It leaves the shape untouched on any other environment.
 */
private fun updateDialogShape(
    scope: DialogWindowScope,
    linuxDe: LinuxDesktopEnvironment,
    gnomeCornerArc: Float,
    kdeCornerArc: Float,
    setState: (DecoratedDialogState) -> Unit,
) {
    setState(DecoratedDialogState.of(scope.window))
    when (linuxDe) {
        LinuxDesktopEnvironment.Gnome -> {
            val w = scope.window.width.toFloat()
            val h = scope.window.height.toFloat()
            // AWT arc sizes are diameters, so a 24f arc rounds each corner with a 12 px radius.
            scope.window.shape = java.awt.geom.RoundRectangle2D.Float(0f, 0f, w, h, gnomeCornerArc, gnomeCornerArc)
        }

        LinuxDesktopEnvironment.KDE -> {
            val w = scope.window.width.toFloat()
            val h = scope.window.height.toFloat()
            scope.window.shape = java.awt.geom.Area(
                java.awt.geom.RoundRectangle2D.Float(0f, 0f, w, h, kdeCornerArc, kdeCornerArc),
            ).apply {
                // Unioning a rectangle of height kdeCornerArc along the bottom edge squares off
                // the bottom corners. For example, with h = 300 it covers y from 290 to 300, so
                // only the top corners stay rounded.
                add(java.awt.geom.Area(java.awt.geom.Rectangle2D.Float(0f, h - kdeCornerArc, w, kdeCornerArc)))
            }
        }

        else -> {}
    }
}
