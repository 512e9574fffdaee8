/*
 * Draws Linux title-bar window controls (close, maximize or restore, minimize) and a close-only
 * control for dialogs, in the order and on the side given by the remembered Linux button layout.
 * Both public composables resolve icons and alignment the same way, then pass each button to the
 * private ControlButton, which tracks hover and press from pointer events to choose an icon and a
 * tint. Clicks act on the AWT window directly: close dispatches a WINDOW_CLOSING event, and the
 * other buttons change the Frame's extended state.
 */
package dev.obriria.window

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import dev.obriria.core.runtime.LinuxDesktopEnvironment
import dev.obriria.window.styling.TitleBarStyle
import dev.obriria.window.utils.linux.LinuxTitleBarButton
import dev.obriria.window.utils.linux.linuxTitleBarIcons
import dev.obriria.window.utils.linux.rememberLinuxButtonLayout
import java.awt.Frame
import java.awt.Window
import java.awt.event.WindowEvent

/**
 * Evaluated once, when the file's top-level properties are first initialised, so a
 * desktop-environment change while running is not seen; ControlButton reads it for the vertical
 * offset and for icon choice.
 */
private val isKde = LinuxDesktopEnvironment.current == LinuxDesktopEnvironment.KDE

/**
 * Emits one control per entry in the layout's button list; isFullscreen and onExitFullscreen
 * together turn the maximize slot into an exit-fullscreen control.
 */
@Composable
fun TitleBarScope.WindowControlArea(
    window: Window,
    state: DecoratedWindowState,
    style: TitleBarStyle,
    isFullscreen: Boolean = false,
    onExitFullscreen: (() -> Unit)? = null,
) {
    // Every button below is laid out with the control-button direction instead of the surrounding
    // layout direction.
    CompositionLocalProvider(
        LocalLayoutDirection provides LocalControlButtonsDirection.current,
    ) {
        val icons = linuxTitleBarIcons()
        val layout = rememberLinuxButtonLayout()
        // Each button aligns to the side where the layout places controls, so with controlsOnRight
        // false they all align to Start.
        val controlsAlignment = if (layout.controlsOnRight) Alignment.End else Alignment.Start

        // Buttons are emitted in list order; a type missing from the list is not drawn, and a
        // repeated type is drawn again.
        layout.buttons.forEach { button ->
            when (button) {
                LinuxTitleBarButton.CLOSE -> {
                    val closeHover = if (state.isActive) icons.closeHoverFocused else icons.closeHover
                    val closePressed = if (state.isActive) icons.closePressedFocused else icons.closePressed
                    // Keyed on window, so the lambda stays the same across recompositions and is
                    // rebuilt only when the window changes; closing goes through the window's
                    // WINDOW_CLOSING handling rather than disposing it here.
                    val onCloseClick = remember(window) { { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) } }
                    ControlButton(
                        onClick = onCloseClick,
                        state = state,
                        icon = icons.close,
                        iconHover = closeHover,
                        iconPressed = closePressed,
                        contentDescription = "Close",
                        style = style,
                        alignmentOverride = controlsAlignment,
                        isCloseButton = true,
                    )
                }

                LinuxTitleBarButton.MAXIMIZE -> {
                    // Both conditions are needed; if isFullscreen is true but no callback is
                    // given, the normal maximize or restore branch runs instead.
                    if (isFullscreen && onExitFullscreen != null) {
                        ControlButton(
                            onClick = onExitFullscreen,
                            state = state,
                            icon = icons.maximize,
                            iconHover = icons.maximizeHover,
                            iconPressed = icons.maximizePressed,
                            contentDescription = "Exit fullscreen",
                            style = style,
                            alignmentOverride = controlsAlignment,
                        )
                    } else {
                        // A window that is not a Frame, or a state that is not resizable, gets no
                        // button in this slot at all.
                        val frame = window as? Frame
                        if (frame != null && state.isResizable) {
                            if (state.isMaximized) {
                                // NORMAL is 0, so this clears every extended-state flag, including
                                // any iconified bit.
                                val onRestoreClick = remember(frame) { { frame.extendedState = Frame.NORMAL } }
                                ControlButton(
                                    onClick = onRestoreClick,
                                    state = state,
                                    icon = icons.restore,
                                    iconHover = icons.restoreHover,
                                    iconPressed = icons.restorePressed,
                                    contentDescription = "Restore",
                                    style = style,
                                    alignmentOverride = controlsAlignment,
                                )
                            } else {
                                // Assigns MAXIMIZED_BOTH outright, replacing whatever flags were
                                // set before.
                                val onMaximizeClick = remember(frame) { { frame.extendedState = Frame.MAXIMIZED_BOTH } }
                                ControlButton(
                                    onClick = onMaximizeClick,
                                    state = state,
                                    icon = icons.maximize,
                                    iconHover = icons.maximizeHover,
                                    iconPressed = icons.maximizePressed,
                                    contentDescription = "Maximize",
                                    style = style,
                                    alignmentOverride = controlsAlignment,
                                )
                            }
                        }
                    }
                }

                LinuxTitleBarButton.MINIMIZE -> {
                    // The Frame cast happens inside the lambda, so a window that is not a Frame
                    // still shows this button, but clicking it does nothing.
                    val onMinimizeClick = remember(window) {
                        {
                            val frame = window as? Frame
                            if (frame != null) {
                                // OR keeps existing flags: a maximized frame has MAXIMIZED_BOTH
                                // (6), which becomes 6 | ICONIFIED (1) = 7, so when it is
                                // de-iconified it comes back maximized.
                                frame.extendedState = frame.extendedState or Frame.ICONIFIED
                            }
                        }
                    }
                    ControlButton(
                        onClick = onMinimizeClick,
                        state = state,
                        icon = icons.minimize,
                        iconHover = icons.minimizeHover,
                        iconPressed = icons.minimizePressed,
                        contentDescription = "Minimize",
                        style = style,
                        alignmentOverride = controlsAlignment,
                    )
                }
            }
        }
    }
}

/**
 * Close-only control for dialogs; the dialog state is converted so the shared ControlButton and
 * its active-window icon rules can be reused.
 */
@Composable
fun TitleBarScope.DialogCloseButton(
    window: Window,
    state: DecoratedDialogState,
    style: TitleBarStyle,
) {
    CompositionLocalProvider(
        LocalLayoutDirection provides LocalControlButtonsDirection.current,
    ) {
        val icons = linuxTitleBarIcons()
        val layout = rememberLinuxButtonLayout()
        val controlsAlignment = if (layout.controlsOnRight) Alignment.End else Alignment.Start
        // Converted on every recomposition; only isActive is read here, but ControlButton receives
        // the whole converted state.
        val decoratedState = state.toDecoratedWindowState()

        val closeHover = if (decoratedState.isActive) icons.closeHoverFocused else icons.closeHover
        val closePressed = if (decoratedState.isActive) icons.closePressedFocused else icons.closePressed
        val onCloseClick = remember(window) { { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) } }

        ControlButton(
            onClick = onCloseClick,
            state = decoratedState,
            icon = icons.close,
            iconHover = closeHover,
            iconPressed = closePressed,
            contentDescription = "Close",
            style = style,
            alignmentOverride = controlsAlignment,
            isCloseButton = true,
        )
    }
}

/**
 * One title-bar control; shows the base, hover or pressed painter depending on pointer state and
 * window activity, and tints it from the style colours.
 */
@Composable
private fun TitleBarScope.ControlButton(
    onClick: () -> Unit,
    state: DecoratedWindowState,
    icon: Painter,
    iconHover: Painter,
    iconPressed: Painter,
    contentDescription: String,
    style: TitleBarStyle,
    alignmentOverride: Alignment.Horizontal = Alignment.End,
    isCloseButton: Boolean = false,
) {
    // Passing this source with a null indication means the clickable draws no ripple or highlight;
    // visual feedback comes only from the icon swap below.
    val interactionSource = remember { MutableInteractionSource() }

    // Modifier order matters: the offset comes before size and clickable, so on KDE the clickable
    // area moves up with the drawn button.
    val buttonModifier = Modifier
        .align(alignmentOverride)
        .focusable(enabled = false)
        // On KDE the buttons are shifted up by 2dp
        .then(if (isKde) Modifier.offset(y = (-2).dp) else Modifier)
        .size(style.metrics.titlePaneButtonSize)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )

    Box(
        modifier = buttonModifier,
        contentAlignment = Alignment.Center,
    ) {
        // Held per button instance, so hover and press on one control never affect another.
        var isHovered by remember { mutableStateOf(false) }
        var isPressed by remember { mutableStateOf(false) }

        // For the close button, hover or press removes the tint entirely, so its hover and pressed
        // painters show their own colours.
        val isCloseInteracted = isCloseButton && (isHovered || isPressed)
        val isDecorationActive = state.isActive
        // Hover and pressed icons are only shown for an active window, except on KDE
        val realIcon = when {
            // Pressed wins over hovered; on a non-KDE desktop an inactive window always shows the
            // base icon, even while hovered or pressed.
            isPressed && (isDecorationActive || isKde) -> iconPressed
            isHovered && (isDecorationActive || isKde) -> iconHover
            else -> icon
        }

        val iconColor = style.colors.controlButtonIconColor
        val iconHoverColor = style.colors.controlButtonIconHoverColor
        // Checked in order: close interaction gives no tint, then the hover colour if specified,
        // then the base colour; Color.Unspecified means no tint at that step.
        val colorFilter = when {
            isCloseInteracted -> null
            (isHovered || isPressed) && iconHoverColor != Color.Unspecified -> ColorFilter.tint(iconHoverColor)
            iconColor != Color.Unspecified -> ColorFilter.tint(iconColor)
            else -> null
        }

        // Hover and press are tracked on the Image's bounds, while clicks are handled by the
        // surrounding Box.
        val iconModifier = Modifier
            .onPointerEvent(PointerEventType.Enter) { isHovered = true }
            .onPointerEvent(PointerEventType.Exit) {
                isHovered = false
                // Leaving also clears the pressed flag, so dragging off the button while holding
                // the mouse does not keep the pressed icon.
                isPressed = false
            }
            .onPointerEvent(PointerEventType.Press) { isPressed = true }
            .onPointerEvent(PointerEventType.Release) { isPressed = false }

        Image(
            painter = realIcon,
            contentDescription = contentDescription,
            modifier = iconModifier,
            colorFilter = colorFilter,
        )
    }
}
