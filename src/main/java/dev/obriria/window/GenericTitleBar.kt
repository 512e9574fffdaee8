/*
 * Draws a title bar and lays out the window or dialog body around it. GenericTitleBarImpl paints
 * the bar and tags it with a layout id. It also provides the control-button direction and hands
 * its children to a TitleBarLayoutPolicy. A child picks a side with TitleBarScope.align, whose
 * node stores the alignment and the layout direction in force at that child. The default policy
 * reads that node as parent data and groups children into left, centre and right runs.
 * DecoratedWindowMeasurePolicy then finds the tagged bar among the body's children, puts it on
 * top, and gives every other child the height below it.
 */
package dev.obriria.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Stable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.ParentDataModifierNode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

import dev.obriria.window.styling.LocalTitleBarStyle
import dev.obriria.window.styling.TitleBarStyle

/** Layout id that marks the title bar among the children of a decorated window or dialog body. */
private const val TITLE_BAR_LAYOUT_ID = "dev.obriria.window.TitleBar"

/** Receiver of title-bar content. */
@Stable
public interface TitleBarScope {
    /**
     * Places this child at the start, centre or end of the title bar. Start and End resolve in the
     * layout direction in force where this modifier is applied.
     */
    public fun Modifier.align(alignment: Alignment.Horizontal): Modifier = this.then(TitleBarAlignElement(alignment))
}

/**
 * One stateless receiver serves every title bar, since align needs no per-bar data.
 */
private object TitleBarScopeInstance : TitleBarScope

/** Direction in which the title bar lays out its control buttons, set by the title bar. */
public val LocalControlButtonsDirection: ProvidableCompositionLocal<LayoutDirection> =
    staticCompositionLocalOf { LayoutDirection.Ltr }

/**
 * The data class supplies the equals and hashCode that Compose compares between compositions. When
 * the alignment changes, update writes it into the existing node instead of creating a new one.
 */
private data class TitleBarAlignElement(val alignment: Alignment.Horizontal) : ModifierNodeElement<TitleBarAlignNode>() {
    override fun create() = TitleBarAlignNode(alignment)
    override fun update(node: TitleBarAlignNode) {
        node.alignment = alignment
    }
}

// Serves as the child's parent data. Its layout direction is the child's own, recorded when the
// child is measured, not the title bar's, so that controls under LocalControlButtonsDirection keep
// their side in an RTL app.
private class TitleBarAlignNode(var alignment: Alignment.Horizontal) :
    Modifier.Node(), ParentDataModifierNode, LayoutModifierNode {
    /**
     * Starts as Ltr and is overwritten on every measure pass. The policy measures all children
     * before reading their nodes, so it always sees the direction of the current pass.
     */
    var layoutDirection = LayoutDirection.Ltr

    /**
     * Ignores the incoming parent data and returns the node itself, so the policy can find both
     * alignment and direction by casting parentData.
     */
    override fun Density.modifyParentData(parentData: Any?): Any = this@TitleBarAlignNode

    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        // The unqualified layoutDirection here is the measure scope's, i.e. the direction in force
        // at this child. It is stored before the child is measured.
        this@TitleBarAlignNode.layoutDirection = layoutDirection
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
}

/** The rule by which a title bar places its aligned children. */
@Stable
public interface TitleBarLayoutPolicy : MeasurePolicy {
    public companion object {
        /**
         * Start children from the start edge and End children packed against the end edge, each in
         * the order they are emitted; CenterHorizontally children centred. Children without an
         * alignment count as Start.
         */
        public val default: TitleBarLayoutPolicy = object : TitleBarLayoutPolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // The bar's constraints are tight after fillMaxSize and padding. Dropping the
                // minimums lets each child keep its own size instead of being stretched across the
                // bar.
                val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
                val nodes = measurables.map { it.parentData as? TitleBarAlignNode }
                // A child without an align modifier takes the bar's own direction.
                val directions = nodes.map { it?.layoutDirection ?: layoutDirection }
                // Each child resolves to the left (-1), centre (0) or right (1) of the bar.
                val sides = nodes.mapIndexed { i, node -> (node?.alignment ?: Alignment.Start).align(0, 2, directions[i]) - 1 }
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                val x = IntArray(placeables.size)
                for (side in -1..1) {
                    var indices = placeables.indices.filter { sides[it] == side }
                    // A group reads in the direction of its last child, which sits at the edge: the
                    // controls after right-to-left content stay in order. Reversed, the first child
                    // of a right-to-left group is at its edge.
                    if (indices.isNotEmpty() && directions[indices.last()] == LayoutDirection.Rtl) indices = indices.reversed()
                    val groupWidth = indices.sumOf { placeables[it].width }
                    var next = when (side) {
                        -1 -> 0
                        // Integer division rounds down. With the test's 380dp inner width and one
                        // 20dp child, this gives (380 - 20) / 2 = 180, which is 190 from the bar's
                        // edge after the 10dp padding.
                        0 -> (width - groupWidth) / 2
                        else -> width - groupWidth
                    }
                    indices.forEach {
                        x[it] = next
                        next += placeables[it].width
                    }
                }
                return layout(width, height) {
                    // Every child ends up in exactly one side group, so each x is set before
                    // placement. Children are centred vertically in the bar.
                    placeables.forEachIndexed { i, p -> p.place(x[i], (height - p.height) / 2) }
                }
            }
        }
    }
}

/**
 * Title bar of the style's height, on the style's background or a horizontal gradient from
 * [gradientStartColor] to it. [backgroundContent] is drawn behind the children, which are padded
 * by [applyTitleBar] and placed by [layoutPolicy]; [onPlace] runs after each placement.
 */
@Composable
internal fun GenericTitleBarImpl(
    state: DecoratedWindowState,
    modifier: Modifier = Modifier,
    gradientStartColor: Color = Color.Unspecified,
    style: TitleBarStyle = LocalTitleBarStyle.current,
    controlButtonsDirection: LayoutDirection = LocalLayoutDirection.current,
    layoutPolicy: TitleBarLayoutPolicy = TitleBarLayoutPolicy.default,
    applyTitleBar: (Dp, DecoratedWindowState) -> PaddingValues,
    onPlace: (() -> Unit)? = null,
    backgroundContent: (@Composable () -> Unit)? = {},
    content: @Composable TitleBarScope.(DecoratedWindowState) -> Unit,
) {
    // An unspecified start colour gives a flat background. Any other colour fades from the left
    // edge into the style's background, whatever the layout direction.
    val background = if (gradientStartColor == Color.Unspecified) {
        Modifier.background(style.colors.background)
    } else {
        Modifier.background(Brush.horizontalGradient(listOf(gradientStartColor, style.colors.background)))
    }
    // DecoratedWindowMeasurePolicy looks for this layout id, so a bar built without this function
    // is laid out as ordinary content.
    Box(
        modifier = modifier
            .layoutId(TITLE_BAR_LAYOUT_ID)
            .fillMaxWidth()
            .height(style.metrics.height)
            .then(background),
    ) {
        // Emitted before the Layout, so it lies behind the children. Passing null draws nothing.
        backgroundContent?.invoke()
        // Only descendants see this value. The Layout itself still measures in the surrounding
        // direction, which is why the align node records each child's own direction.
        CompositionLocalProvider(LocalControlButtonsDirection provides controlButtonsDirection) {
            // applyTitleBar is called on each recomposition with the bar height and state. Its
            // padding shrinks the area the policy lays out in.
            Layout(
                content = { TitleBarScopeInstance.content(state) },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(applyTitleBar(style.metrics.height, state))
                    .onPlaced { onPlace?.invoke() },
                measurePolicy = layoutPolicy,
            )
        }
    }
}

/**
 * Places the title bar (the child that [GenericTitleBarImpl] marks) at the top at its own height
 * and every other child below it in the remaining height. Without a title bar the content fills
 * the window.
 */
internal val DecoratedWindowMeasurePolicy: MeasurePolicy = MeasurePolicy { measurables, constraints ->
    val width = constraints.maxWidth
    val height = constraints.maxHeight
    // Only the first child carrying the title bar id counts as the bar, and further ones are
    // neither measured nor placed. The bar is forced to the full width, but its height is its own,
    // up to the window's.
    val titleBar = measurables.firstOrNull { it.layoutId == TITLE_BAR_LAYOUT_ID }
        ?.measure(Constraints(minWidth = width, maxWidth = width, maxHeight = height))
    // Without a title bar the offset is 0 and the content gets the whole height. In the window
    // test, a 36dp bar inside a 1px border puts the content at 37.
    val top = titleBar?.height ?: 0
    val content = measurables.filter { it.layoutId != TITLE_BAR_LAYOUT_ID }
        .map { it.measure(Constraints.fixed(width, (height - top).coerceAtLeast(0))) }
    layout(width, height) {
        titleBar?.place(0, 0)
        content.forEach { it.place(0, top) }
    }
}

/** Dialogs lay out their title bar and content by the same rule as windows. */
internal val DecoratedDialogMeasurePolicy: MeasurePolicy = DecoratedWindowMeasurePolicy
