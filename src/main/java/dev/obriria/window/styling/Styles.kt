/*
 * Defines the colours and sizes of a decorated window's border and of its title bar, grouped into
 * style classes, plus the composition locals that carry them with built-in defaults. Window border
 * colours come in active and inactive variants, and borderFor picks one from a
 * DecoratedWindowState as a state. The default 36dp bar height inside a 1dp border is what places
 * content at 37 in the window test.
 */
package dev.obriria.window.styling

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import dev.obriria.window.DecoratedWindowState

/** Border colours of a decorated window, one for the active and one for an inactive window. */
@Immutable
public class DecoratedWindowColors(public val border: Color, public val borderInactive: Color) {
    /** The border colour for [state]. */
    @Composable
    public fun borderFor(state: DecoratedWindowState): State<Color> =
        rememberUpdatedState(if (state.isActive) border else borderInactive)
}

/** Sizes of a decorated window's decorations. */
@Immutable
public class DecoratedWindowMetrics(public val borderWidth: Dp)

/** Look of a decorated window's border. */
@Immutable
public class DecoratedWindowStyle(public val colors: DecoratedWindowColors, public val metrics: DecoratedWindowMetrics)

/**
 * Colours of a title bar. An [Color.Unspecified] icon colour leaves the control button icons
 * untinted.
 */
@Immutable
public class TitleBarColors(
    public val background: Color,
    public val controlButtonIconColor: Color = Color.Unspecified,
    public val controlButtonIconHoverColor: Color = Color.Unspecified,
)

/** Sizes of a title bar: its [height] and the size of each control button. */
@Immutable
public class TitleBarMetrics(public val height: Dp, public val titlePaneButtonSize: DpSize)

/** Look of a title bar. */
@Immutable
public class TitleBarStyle(public val colors: TitleBarColors, public val metrics: TitleBarMetrics)

/** The decorated window style in force; the default is a plain grey border. */
public val LocalDecoratedWindowStyle: ProvidableCompositionLocal<DecoratedWindowStyle> = staticCompositionLocalOf {
    /**
     * The active border is the darker grey, 0x5A. The window test looks for this colour at the
     * window's left edge.
     */
    DecoratedWindowStyle(DecoratedWindowColors(Color(0xFF5A5A5A), Color(0xFFB0B0B0)), DecoratedWindowMetrics(1.dp))
}

/** The title bar style in force; the default is a light bar whose buttons fit the bundled icons. */
public val LocalTitleBarStyle: ProvidableCompositionLocal<TitleBarStyle> = staticCompositionLocalOf {
    // Icon colours stay Unspecified, so control icons are untinted. Each button is 64 by 28dp, so
    // three controls take 192dp of the bar.
    TitleBarStyle(TitleBarColors(Color(0xFFEBEBEB)), TitleBarMetrics(36.dp, DpSize(64.dp, 28.dp)))
}
