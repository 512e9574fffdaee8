package dev.obriria.window.internal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.yield
import java.awt.Dimension

/**
 * Bumps the receiver's size to [minimumSize] if the current size is smaller along
 * either axis. Runs synchronously during composition.
 */
@Composable
internal fun WindowState.inflateToMinimumSize(minimumSize: DpSize?) {
    // Keyed so this runs once per state and minimum, not on every recomposition.
    remember(this, minimumSize) {
        val min = minimumSize ?: return@remember
        val current = size
        if (current.width < min.width || current.height < min.height) {
            // Each axis grows on its own: 300x800 with a 400x600 minimum becomes 400x800.
            size = DpSize(
                width = maxOf(current.width, min.width),
                height = maxOf(current.height, min.height),
            )
        }
    }
}

private const val MAX_FRAME_WAIT_ITERATIONS = 8

/**
 * Installs `java.awt.Frame.setMinimumSize` once the Frame has grown to at least
 * [minimumSize], or after a bounded number of yields.
 */
@Composable
internal fun FrameWindowScope.InstallMinimumSizeAfterCentering(minimumSize: DpSize?) {
    if (minimumSize == null) return
    val window = this.window
    LaunchedEffect(window, minimumSize) {
        // Dp values become AWT sizes with the fraction dropped, e.g. 640.5.dp gives 640.
        val targetWidth = minimumSize.width.value.toInt()
        val targetHeight = minimumSize.height.value.toInt()
        // Bounded so a Frame that never reaches the target size can't loop forever.
        var attempts = 0
        while (
            (window.width < targetWidth ||
                window.height < targetHeight) &&
            attempts < MAX_FRAME_WAIT_ITERATIONS
        ) {
            // Each yield lets pending work resize the Frame before the check repeats.
            yield()
            attempts++
        }
        // Runs even when the loop gave up with the Frame still smaller.
        window.minimumSize = Dimension(targetWidth, targetHeight)
    }
}
