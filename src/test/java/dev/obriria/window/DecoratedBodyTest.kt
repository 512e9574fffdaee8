/*
 * Exercises DecoratedWindow and DecoratedDialogBody in real AWT windows. Each test runs a Compose
 * application on a background coroutine and cancels it afterwards. Because the window manager
 * applies changes asynchronously, checks poll on the Swing event thread until they hold or ten
 * seconds pass. A Robot reads screen pixels and drives the mouse. The tests cover the body's
 * layout, the shape that rounds corners except when maximized or nearly screen-sized, the border,
 * title bar dragging and dialog activity.
 */
package dev.obriria.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.awaitApplication
import androidx.compose.ui.window.rememberDialogState
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.Color
import java.awt.Dimension
import java.awt.Frame
import java.awt.Point
import java.awt.Robot
import java.awt.Window
import java.awt.event.InputEvent
import javax.swing.SwingUtilities

/**
 * Decorated windows and dialogs in real windows; needs a display with a window manager. Runs once
 * with XDG_CURRENT_DESKTOP=GNOME and once with KDE.
 */
class DecoratedBodyTest {
    private var app: Job? = null

    @OptIn(DelicateCoroutinesApi::class)
    private fun runApp(content: @Composable ApplicationScope.() -> Unit) {
        // Launched, so the test thread carries on while the application runs. Cancelling the job
        // in exitApp ends the application.
        app = GlobalScope.launch { awaitApplication(content = content) }
    }

    @After
    fun exitApp() {
        app?.cancel()
    }

    private fun eventually(what: String, check: () -> Boolean) {
        // Polls every 50ms. A check that throws fails the test at once, because onEdt rethrows.
        val end = System.currentTimeMillis() + 10_000
        while (!onEdt(check)) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    private fun <T> onEdt(block: () -> T): T {
        var result: Result<T>? = null
        // invokeAndWait blocks until the block finishes. runCatching carries any exception back so
        // it is rethrown on the caller's thread, not on the event thread.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    private val robot by lazy { Robot() }

    /**
     * Reads the screen pixel at the window's left edge, halfway down, where the tests expect the
     * border when the window is not maximized.
     */
    private fun leftEdgeOf(window: Window) = robot.getPixelColor(window.x, window.y + window.height / 2)

    // Both desktops cut the top corners; only KDE keeps the bottom ones square.
    private fun assertRounded(window: Window) {
        // The shape is replaced asynchronously after resizes, so the test waits until its bounds
        // match the window before probing the corners.
        eventually("a shape of the window's size") { window.shape?.bounds?.size == window.size }
        val shape = window.shape!!
        assertTrue(!shape.contains(0.5, 0.5) && !shape.contains(window.width - 0.5, 0.5))
        assertEquals(System.getenv("XDG_CURRENT_DESKTOP") == "KDE", shape.contains(0.5, window.height - 0.5))
    }

    private fun openWindow(
        size: DpSize,
        minimumSize: DpSize? = null,
        title: () -> String = { "Test" },
        content: @Composable AwtDecoratedWindowScope.() -> Unit = {},
    ): Pair<WindowState, AwtDecoratedWindowScope> {
        val state = WindowState(position = WindowPosition(100.dp, 100.dp), size = size)
        var scope: AwtDecoratedWindowScope? = null
        runApp {
            DecoratedWindow(onCloseRequest = {}, state = state, title = title(), minimumSize = minimumSize) {
                // The scope is captured from the composition so the test can reach the AWT window
                // and the decorated state.
                scope = this
                content()
            }
        }
        eventually("the window to show") { scope?.window?.isShowing == true }
        return state to scope!!
    }

    @Test
    fun windowBodyFollowsTheWindow() {
        var title by mutableStateOf("One")
        // Every TitleBarInfo the title bar reads is recorded, so the test can later check that the
        // title changed within one instance.
        val infos = mutableListOf<TitleBarInfo>()
        var barTop = -1f
        var contentTop = -1f
        val (state, scope) = openWindow(DpSize(400.dp, 450.dp), DpSize(500.dp, 400.dp), { title }) {
            TitleBar(Modifier.onGloballyPositioned { barTop = it.positionInWindow().y }) { infos += LocalTitleBarInfo.current }
            Box(Modifier.fillMaxSize().onGloballyPositioned { contentTop = it.positionInWindow().y })
        }
        eventually("an active window") { scope.state.isActive }
        val window = scope.window

        // The minimum grows the state per axis and becomes the frame's minimum.
        assertEquals(DpSize(500.dp, 450.dp), state.size)
        // AWT's minimum is in pixels. Matching 500 and 400 to the dp values assumes a scale of
        // one, as do the layout positions below.
        eventually("the frame's minimum size") { window.minimumSize == Dimension(500, 400) }
        // The title bar sits inside the 1px border with the content below it.
        eventually("the layout") { barTop == 1f && contentTop == 37f }
        assertRounded(window)
        assertEquals(Color(0xEB, 0xEB, 0xEB), window.contentPane.background)

        title = "Two"
        eventually("the new title") { infos.last().title == "Two" }
        // Identity, not equality: the window keeps one TitleBarInfo and changes its title in
        // place.
        assertTrue(infos.all { it === infos.first() })

        val border = Color(0x5A, 0x5A, 0x5A)
        eventually("the border") { leftEdgeOf(window) == border }
        onEdt { window.extendedState = Frame.MAXIMIZED_BOTH }
        // Maximizing both axes drops the rounded shape and the border, so the left-edge pixel is
        // no longer the border grey.
        eventually("maximized: square, no border") { scope.state.isMaximized && window.shape == null && leftEdgeOf(window) != border }
        onEdt { window.extendedState = Frame.NORMAL }
        eventually("restored") { !scope.state.isMaximized && window.shape != null && leftEdgeOf(window) == border }
        onEdt { window.isResizable = false }
        eventually("not resizable") { !scope.state.isResizable }
    }

    @Test
    fun shapeIsClearedWhenMaximizedInOneDirectionOrNearlyScreenSized() {
        val (state, scope) = openWindow(DpSize(400.dp, 300.dp))
        val window = scope.window
        onEdt { window.extendedState = Frame.MAXIMIZED_HORIZ }
        eventually("square when maximized horizontally") { window.shape == null }
        onEdt { window.extendedState = Frame.NORMAL }
        // The resizes below would race the window manager's restore, so it is awaited first.
        eventually("restored and rounded again") { window.width == 400 && window.shape != null }

        // 90% of the screen's height counts as maximized.
        val screenHeight = window.graphicsConfiguration.bounds.height
        // For example, a 1000px screen gives 900, so a height of 899 stays rounded and 901 is
        // square.
        val nearlyFull = (screenHeight * 0.9).toInt()
        // Sizes are set in dp but compared with the window's pixel height, which assumes a scale
        // of one.
        onEdt { state.size = DpSize(400.dp, (nearlyFull - 1).dp) }
        eventually("just under 90%") { window.height == nearlyFull - 1 }
        assertRounded(window)
        onEdt { state.size = DpSize(400.dp, (nearlyFull + 1).dp) }
        eventually("square at 90%") { window.height == nearlyFull + 1 && window.shape == null }
    }

    @Test
    fun titleBarDragsTheWindowUnlessAChildTakesThePress() {
        val (_, scope) = openWindow(DpSize(400.dp, 300.dp)) { TitleBar {} }
        val window = scope.window
        eventually("an active window") { scope.state.isActive }
        // One move per drag: once the window follows the pointer, later moves can land on the
        // same spot in the window and carry no motion.
        fun drag(from: Point, dx: Int, dy: Int) = robot.run {
            // A 100ms pause after each robot event gives the window manager time to react.
            autoDelay = 100
            mouseMove(from.x, from.y)
            mousePress(InputEvent.BUTTON1_DOWN_MASK)
            mouseMove(from.x + dx, from.y + dy)
            delay(500)
            mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
            waitForIdle()
        }

        val start = onEdt { window.location }
        // The bar starts 1px below the window's top and is 36px high, so 10px down lies on the
        // bar.
        drag(Point(start.x + 100, start.y + 10), 40, 15)
        eventually("the dragged window") { window.location == Point(start.x + 40, start.y + 15) }

        // The close button takes the press; releasing off it does not close either.
        val moved = onEdt { window.location }
        // 30px in from the right edge and 18px down aims at the close button. The pointer then
        // leaves it 60px downward before the release.
        drag(Point(moved.x + window.width - 30, moved.y + 18), 0, 60)
        // There is nothing to poll for when nothing should happen, so the test waits a fixed time
        // instead.
        Thread.sleep(300)
        assertEquals(moved, onEdt { window.location })
        assertTrue(window.isShowing)
    }

    @Test
    fun dialogBodyFollowsTheDialog() {
        var scope: AwtDecoratedDialogScope? = null
        var info: DialogTitleBarInfo? = null
        runApp {
            DialogWindow(onCloseRequest = {}, state = rememberDialogState(size = DpSize(360.dp, 200.dp)), undecorated = true) {
                DecoratedDialogBody("Dialog", null, undecorated = true) {
                    scope = this
                    DialogTitleBar { info = LocalDialogTitleBarInfo.current }
                }
            }
        }
        eventually("an active dialog") { scope?.state?.isActive == true }
        // The title and the null icon passed to DecoratedDialogBody reach DialogTitleBarInfo
        // unchanged.
        assertEquals("Dialog", info?.title)
        assertNull(info?.icon)
        assertRounded(scope!!.window)

        // Showing another frame is expected to take activation from the dialog. The finally block
        // disposes that frame even if the wait times out.
        val other = onEdt { Frame().apply { setBounds(600, 600, 100, 100); isVisible = true } }
        try {
            eventually("an inactive dialog") { !scope!!.state.isActive }
        } finally {
            onEdt { other.dispose() }
        }
    }
}
