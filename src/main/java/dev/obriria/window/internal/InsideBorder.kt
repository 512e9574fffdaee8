package dev.obriria.window.internal

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/**
 * Draws a [width] wide border of [color] in [shape] inside the bounds, and insets the content by
 * [width] so the border never covers it.
 */
internal fun Modifier.insideBorder(width: Dp, color: Color, shape: Shape): Modifier =
    border(width, color, shape).padding(width)
