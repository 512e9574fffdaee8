/*
 * Unit-tests the two pure parsers behind Linux support, the gsettings button layout and the
 * XDG_CURRENT_DESKTOP list, with no desktop needed.
 */
package dev.obriria.window

import dev.obriria.core.runtime.LinuxDesktopEnvironment
import dev.obriria.window.utils.linux.LinuxButtonLayout
import dev.obriria.window.utils.linux.LinuxTitleBarButton.CLOSE
import dev.obriria.window.utils.linux.LinuxTitleBarButton.MAXIMIZE
import dev.obriria.window.utils.linux.LinuxTitleBarButton.MINIMIZE
import dev.obriria.window.utils.linux.parseButtonLayout
import org.junit.Assert.assertEquals
import org.junit.Test

class LinuxSupportTest {
    @Test
    fun buttonLayoutTakesTheSideThatHoldsButtonsAndSkipsOtherNames() {
        // Raw gsettings output, with its quotes and trailing newline, and a non-button name on the
        // left.
        assertEquals(LinuxButtonLayout(listOf(MINIMIZE, MAXIMIZE, CLOSE), true), parseButtonLayout("'appmenu:minimize,maximize,close'\n"))
        // The right side names no button, so the left side is taken in its own order, with spacer
        // dropped.
        assertEquals(LinuxButtonLayout(listOf(CLOSE, MAXIMIZE), false), parseButtonLayout("close,spacer,maximize:appmenu"))
        // Neither side has a button, so the result is the empty left side.
        assertEquals(LinuxButtonLayout(emptyList(), false), parseButtonLayout("appmenu:"))
    }

    @Test
    fun desktopIsFoundAnywhereInTheColonSeparatedList() {
        assertEquals(LinuxDesktopEnvironment.Gnome, LinuxDesktopEnvironment.fromXdgCurrentDesktop("ubuntu:GNOME"))
        // Matching ignores case.
        assertEquals(LinuxDesktopEnvironment.KDE, LinuxDesktopEnvironment.fromXdgCurrentDesktop("kde"))
        assertEquals(LinuxDesktopEnvironment.Other, LinuxDesktopEnvironment.fromXdgCurrentDesktop("XFCE"))
        // An unset variable counts as Other.
        assertEquals(LinuxDesktopEnvironment.Other, LinuxDesktopEnvironment.fromXdgCurrentDesktop(null))
    }
}
