package dev.obriria.window

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement

import dev.obriria.window.styling.LocalTitleBarStyle
import dev.obriria.window.styling.TitleBarStyle

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * AWT title bar that delegates to [GenericTitleBarImpl] using this window's state.
 */
@Composable
internal fun AwtDecoratedWindowScope.TitleBarImpl(
    modifier: Modifier = Modifier,
    gradientStartColor: Color = Color.Unspecified,
    style: TitleBarStyle = LocalTitleBarStyle.current,
    controlButtonsDirection: LayoutDirection = LocalLayoutDirection.current,
    layoutPolicy: TitleBarLayoutPolicy = TitleBarLayoutPolicy.default,
    applyTitleBar: (Dp, DecoratedWindowState) -> PaddingValues,
    onPlace: (() -> Unit)? = null,
    backgroundContent: (@Composable () -> Unit)? = {},
    content: @Composable TitleBarScope.(DecoratedWindowState) -> Unit
) = GenericTitleBarImpl(
    state = state,
    modifier = modifier,
    gradientStartColor = gradientStartColor,
    style = style,
    controlButtonsDirection = controlButtonsDirection,
    layoutPolicy = layoutPolicy,
    applyTitleBar = applyTitleBar,
    onPlace = onPlace,
    backgroundContent = backgroundContent,
    content = content
)

/**
 * Title bar of a decorated window: [content], then the window's control buttons. The bar drags the
 * window wherever no child takes the press.
 */
@Composable
public fun AwtDecoratedWindowScope.TitleBar(
    modifier: Modifier = Modifier,
    gradientStartColor: Color = Color.Unspecified,
    style: TitleBarStyle = LocalTitleBarStyle.current,
    content: @Composable TitleBarScope.(DecoratedWindowState) -> Unit,
) = TitleBarImpl(
    modifier = modifier.windowDragHandler(window),
    gradientStartColor = gradientStartColor,
    style = style,
    applyTitleBar = { _, _ -> PaddingValues(0.dp) },
) { state ->
    content(state)
    // Emitted after the content, so controls on the right end at the bar's edge.
    WindowControlArea(
        window = window,
        state = state,
        style = style,
        isFullscreen = state.isFullscreen,
        onExitFullscreen = { window.placement = WindowPlacement.Floating },
    )
}

/**
 * Title bar of a decorated dialog: [content], then the close button. The bar drags the dialog
 * wherever no child takes the press.
 */
@Composable
public fun AwtDecoratedDialogScope.DialogTitleBar(
    modifier: Modifier = Modifier,
    gradientStartColor: Color = Color.Unspecified,
    style: TitleBarStyle = LocalTitleBarStyle.current,
    content: @Composable TitleBarScope.(DecoratedWindowState) -> Unit,
) = GenericTitleBarImpl(
    state = state.toDecoratedWindowState(),
    modifier = modifier.windowDragHandler(window),
    gradientStartColor = gradientStartColor,
    style = style,
    applyTitleBar = { _, _ -> PaddingValues(0.dp) },
) { windowState ->
    content(windowState)
    DialogCloseButton(window, state, style)
}

/**
 * Makes any composable area act as a title bar drag handle for a window.
 * Attach this to custom sidebars, headers, or any region where the user should
 * be able to drag the window.
 */
public fun Modifier.windowDragHandler(window: java.awt.Window): Modifier =
    pointerInput(window) {
        // Captured outside the pointer scope so the loop ends when the pointerInput coroutine is
        // cancelled, such as when the window key changes.
        val coroutineContext = currentCoroutineContext()
        awaitPointerEventScope {
            var dragInitialMouse = java.awt.Point()
            var dragInitialFrame = java.awt.Point()
            var isDragging = false
            while (coroutineContext.isActive) {
                // In the Main pass, children see events before this handler, so the isConsumed
                // check below sees their consumption.
                val event = awaitPointerEvent(PointerEventPass.Main)
                val change = event.changes.firstOrNull() ?: continue
                when (event.type) {
                    PointerEventType.Press -> {
                        // Only start window-drag when no child component has consumed
                        // this press (e.g. buttons, text fields inside the title bar).
                        if (!change.isConsumed) {
                            // Uses screen coordinates from MouseInfo, not pointer positions,
                            // because those are local to the window that is being moved. With no
                            // pointer info, the origin is the fallback.
                            dragInitialMouse = java.awt.MouseInfo.getPointerInfo()?.location
                                ?: java.awt.Point(0, 0)
                            // Keeping the press-time origin makes each move absolute, so errors
                            // don't pile up. Example: press at (500, 300) with the window at (100,
                            // 50), pointer now at (520, 290), so the window goes to (120, 40).
                            dragInitialFrame = java.awt.Point(
                                window.x,
                                window.y,
                            )
                            isDragging = true
                        }
                    }

                    PointerEventType.Move -> {
                        if (isDragging) {
                            // A move with no pointer info is skipped and the window stays put.
                            val current = java.awt.MouseInfo.getPointerInfo()?.location
                            if (current != null) {
                                val dx = current.x - dragInitialMouse.x
                                val dy = current.y - dragInitialMouse.y
                                window.setLocation(
                                    dragInitialFrame.x + dx,
                                    dragInitialFrame.y + dy,
                                )
                            }
                        }
                    }

                    PointerEventType.Release -> {
                        isDragging = false
                    }
                }
            }
        }
    }
