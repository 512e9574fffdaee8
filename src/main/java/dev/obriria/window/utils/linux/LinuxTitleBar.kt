/*
 * Supplies what a Linux title bar takes from the desktop and from resources: the order and side of
 * the control buttons, and their icons. The button layout comes from GNOME's button-layout key
 * when gsettings succeeds, and otherwise from a built-in default. It is parsed once by
 * parseButtonLayout. The icons are decoded from bundled PNGs once, and the composable accessors
 * hand out these process-wide values.
 */
package dev.obriria.window.utils.linux

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image
import java.io.IOException

/** The control buttons a Linux title bar can show. */
public enum class LinuxTitleBarButton { CLOSE, MAXIMIZE, MINIMIZE }

/** The desktop's control buttons in the order they are shown, and whether they sit on the right. */
@Immutable
public data class LinuxButtonLayout(val buttons: List<LinuxTitleBarButton>, val controlsOnRight: Boolean)

// GNOME's own default, used where its setting can't be read.
private const val DEFAULT_BUTTON_LAYOUT = ":minimize,maximize,close"

// Read once per process, so each title bar does not start a process.
private val desktopButtonLayout: LinuxButtonLayout by lazy {
    // A gsettings failure or a non-zero exit falls back to the default, which parses to minimize,
    // maximize, close on the right.
    parseButtonLayout(readGnomeButtonLayout() ?: DEFAULT_BUTTON_LAYOUT)
}

/** The desktop's button layout, read from GNOME's `button-layout` setting when it can be. */
@Composable
public fun rememberLinuxButtonLayout(): LinuxButtonLayout = desktopButtonLayout

/**
 * An IOException while starting or reading gives null, as does a non-zero exit. The output is read
 * to its end before waitFor, so the call waits until gsettings finishes.
 */
private fun readGnomeButtonLayout(): String? = try {
    val process = ProcessBuilder("gsettings", "get", "org.gnome.desktop.wm.preferences", "button-layout").start()
    val output = process.inputStream.bufferedReader().readText()
    if (process.waitFor() == 0) output else null
} catch (e: IOException) {
    // No gsettings on this machine.
    null
}

/**
 * Parses a `left:right` layout of comma-separated names, quoted as gsettings prints it. Names
 * other than close, maximize and minimize are skipped; the right side wins when it holds a button.
 */
internal fun parseButtonLayout(value: String): LinuxButtonLayout {
    // Raw output looks like 'appmenu:minimize,maximize,close' plus a newline. Trimming first lets
    // removeSurrounding find both quotes. limit = 2 keeps any later colon inside the right side,
    // where that name then fails to match.
    val sides = value.trim().removeSurrounding("'").split(':', limit = 2)
    // A missing side parses as empty, and names such as appmenu or spacer drop out.
    fun buttonsOf(side: String?) = side.orEmpty().split(',').mapNotNull {
        when (it.trim()) {
            "close" -> LinuxTitleBarButton.CLOSE
            "maximize" -> LinuxTitleBarButton.MAXIMIZE
            "minimize" -> LinuxTitleBarButton.MINIMIZE
            else -> null
        }
    }
    val right = buttonsOf(sides.getOrNull(1))
    // The left side is used only when the right yields no button. For example,
    // "close,spacer,maximize:appmenu" gives close, maximize on the left, and "appmenu:" gives an
    // empty list on the left.
    return if (right.isNotEmpty()) LinuxButtonLayout(right, true) else LinuxButtonLayout(buttonsOf(sides[0]), false)
}

/**
 * Icons of the Linux control buttons. The bundled images are plain placeholders: one coloured
 * shape per button and state, with the button's word on it.
 */
@Immutable
public class LinuxTitleBarIcons internal constructor() {
    public val close: Painter = icon("close")
    public val closeHover: Painter = icon("closeHover")
    public val closeHoverFocused: Painter = icon("closeHoverFocused")
    public val closePressed: Painter = icon("closePressed")
    public val closePressedFocused: Painter = icon("closePressedFocused")
    public val maximize: Painter = icon("maximize")
    public val maximizeHover: Painter = icon("maximizeHover")
    public val maximizePressed: Painter = icon("maximizePressed")
    public val restore: Painter = icon("restore")
    public val restoreHover: Painter = icon("restoreHover")
    public val restorePressed: Painter = icon("restorePressed")
    public val minimize: Painter = icon("minimize")
    public val minimizeHover: Painter = icon("minimizeHover")
    public val minimizePressed: Painter = icon("minimizePressed")

    private fun icon(name: String): Painter {
        // All fourteen icons load in the initializers. A missing resource therefore throws a
        // NullPointerException when the icons are first requested.
        val bytes = javaClass.getResourceAsStream("/dev/obriria/window/icons/$name.png")!!.use { it.readBytes() }
        return BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}

// Loaded once, as the images never change.
private val titleBarIcons: LinuxTitleBarIcons by lazy { LinuxTitleBarIcons() }

/** The control button icons. */
@Composable
public fun linuxTitleBarIcons(): LinuxTitleBarIcons = titleBarIcons
