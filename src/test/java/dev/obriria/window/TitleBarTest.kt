/*
 * Tests GenericTitleBarImpl under a Compose test rule. It checks how the default policy places
 * start, centre and end children in LTR and RTL layouts, the gradient background, and the control
 * buttons that WindowControlArea and DialogCloseButton add. The buttons act on AWT Frame and
 * Dialog objects that are never shown. A window listener records close requests instead of letting
 * them dispose the window.
 */
package dev.obriria.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.obriria.window.styling.TitleBarColors
import dev.obriria.window.styling.TitleBarMetrics
import dev.obriria.window.styling.TitleBarStyle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** The title bar's layout and its control buttons; the button layout is the default one. */
class TitleBarTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * A blue 30dp bar. The button size matches the default style's, so three controls take 192dp.
     */
    private val style = TitleBarStyle(TitleBarColors(Color.Blue), TitleBarMetrics(30.dp, DpSize(64.dp, 28.dp)))
    /**
     * 10dp on each side leaves 380dp of the 400dp box for the children.
     */
    private val padding = PaddingValues(horizontal = 10.dp)

    // Start a and b, centred c, End d and e, each 20dp wide, in a 400dp bar padded by 10dp.
    private fun setBar(direction: LayoutDirection, controls: @Composable TitleBarScope.(DecoratedWindowState) -> Unit = {}) =
        rule.setContent {
            CompositionLocalProvider(LocalLayoutDirection provides direction) {
                Box(Modifier.width(400.dp)) {
                    // Red is the gradient start, and the controls always lay out Ltr whatever the
                    // surrounding direction.
                    GenericTitleBarImpl(DecoratedWindowState.of(), Modifier.testTag("bar"), Color.Red, style, LayoutDirection.Ltr, applyTitleBar = { _, _ -> padding }) {
                        listOf("a" to Alignment.Start, "b" to Alignment.Start, "c" to Alignment.CenterHorizontally, "d" to Alignment.End, "e" to Alignment.End)
                            .forEach { (tag, alignment) -> Box(Modifier.align(alignment).size(20.dp).testTag(tag)) }
                        // Controls are emitted after the five boxes, which decides their place
                        // within the right-hand group.
                        controls(it)
                    }
                }
            }
        }

    private fun assertLefts(vararg lefts: Pair<String, Int>) = lefts.forEach { (tag, left) ->
        rule.onNodeWithTag(tag).assertLeftPositionInRootIsEqualTo(left.dp)
    }

    private fun leftOf(description: String) = rule.onNodeWithContentDescription(description).getUnclippedBoundsInRoot().left

    @Test
    fun placesStartCentreAndEndChildrenInOrderOnAGradient() {
        setBar(LayoutDirection.Ltr)
        // a and b run from 10, and c sits at 10 + (380 - 20) / 2 = 190. d and e are packed so that
        // e ends at 390.
        assertLefts("a" to 10, "b" to 30, "c" to 190, "d" to 350, "e" to 370)
        val pixels = rule.onNodeWithTag("bar").captureToImage().toPixelMap()
        // At mid-height of the 30-pixel bar, pixel x = 0 is the gradient's red start and the last
        // pixel is the blue background.
        assertEquals(Color.Red, pixels[0, 15])
        assertEquals(Color.Blue, pixels[pixels.width - 1, 15])
    }

    @Test
    fun rightToLeftMirrorsContentButNotTheControls() {
        val frame = Frame()
        setBar(LayoutDirection.Rtl) { WindowControlArea(frame, it, style) }
        // The right group of a, b and 192dp of controls is 232dp wide and starts at 10 + 380 - 232
        // = 158. d and e are reversed to e, d at the left edge.
        assertLefts("a" to 158, "b" to 178, "c" to 190, "d" to 30, "e" to 10)
        // The controls are emitted after the content and keep their left-to-right order at the right edge.
        assertEquals(listOf(198, 262, 326).map { it.dp }, listOf("Minimize", "Maximize", "Close").map(::leftOf))
        frame.dispose()
    }

    private fun closingsOf(window: Window) = mutableListOf<WindowEvent>().also { events ->
        // A listener that records the request and refuses it: the window is not disposed.
        window.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                events += e
            }
        })
    }

    @Test
    fun controlButtonsActOnTheFrame() {
        val frame = Frame()
        val closings = closingsOf(frame)
        var state by mutableStateOf(DecoratedWindowState.of())
        var exits = 0
        rule.setContent {
            GenericTitleBarImpl(state, applyTitleBar = { _, _ -> padding }) {
                // Passing the fullscreen flag brings in an "Exit fullscreen" button, whose click
                // calls onExitFullscreen.
                WindowControlArea(frame, it, style, isFullscreen = it.isFullscreen, onExitFullscreen = { exits++ })
            }
        }
        rule.onNodeWithContentDescription("Close").performClick()
        assertEquals(listOf(WindowEvent.WINDOW_CLOSING), closings.map { it.id })
        rule.onNodeWithContentDescription("Maximize").performClick()
        assertEquals(Frame.MAXIMIZED_BOTH, frame.extendedState)

        // Button labels follow the Compose state, not the frame: marking the state maximized makes
        // Restore appear.
        state = DecoratedWindowState.of(isMaximized = true)
        rule.onNodeWithContentDescription("Minimize").performClick()
        // Minimize adds ICONIFIED to the frame's maximized state rather than replacing it.
        assertEquals(Frame.MAXIMIZED_BOTH or Frame.ICONIFIED, frame.extendedState)
        rule.onNodeWithContentDescription("Restore").performClick()
        // Restore clears both bits, leaving NORMAL.
        assertEquals(Frame.NORMAL, frame.extendedState)

        state = DecoratedWindowState.of(isFullscreen = true)
        rule.onNodeWithContentDescription("Exit fullscreen").performClick()
        assertEquals(1, exits)

        state = DecoratedWindowState.of(isResizable = false)
        rule.onAllNodesWithContentDescription("Maximize").assertCountEquals(0)
        rule.onAllNodesWithContentDescription("Restore").assertCountEquals(0)
        frame.dispose()
    }

    @Test
    fun dialogCloseButtonAsksTheDialogToClose() {
        val dialog = Dialog(null as Frame?)
        val closings = closingsOf(dialog)
        rule.setContent {
            // The dialog state is turned into a window state so the same bar can host a dialog's
            // close button.
            GenericTitleBarImpl(DecoratedDialogState.of(true).toDecoratedWindowState(), applyTitleBar = { _, _ -> padding }) {
                DialogCloseButton(dialog, DecoratedDialogState.of(true), style)
            }
        }
        rule.onNodeWithContentDescription("Close").performClick()
        // The recorded event's source window is the dialog itself.
        assertEquals(listOf(dialog), closings.map { it.window })
        dialog.dispose()
    }
}
