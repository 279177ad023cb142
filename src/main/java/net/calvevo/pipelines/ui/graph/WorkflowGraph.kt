/*
 * Renders a pipeline's stages as a zoomable, pannable diagram and computes the geometry behind it.
 * layoutGraph places the stages in one row in list order, adds the two terminal nodes below when
 * any stage routes to a terminal, and routes edges as orthogonal polylines. Each polyline runs
 * through node ports, horizontal lanes under the row and vertical tracks in the gaps between
 * stages. WorkflowGraph remembers that layout, fits it to the panel until the user pinches or
 * pans, and draws edges, labels and nodes on a Canvas under one translate-then-scale transform.
 * The same offset and scale drive toGraphPoint for tap hit-testing and a graphicsLayer that places
 * one accessibility box per node, so all three must keep the mapping screen = offset + graphPoint
 * × scale. An optional run state dims stages and routes that were not visited or taken.
 */
package net.calvevo.pipelines.ui.graph

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.calvevo.pipelines.data.protocol.Graph
import net.calvevo.pipelines.data.protocol.GraphEdge
import net.calvevo.pipelines.data.protocol.GraphRoute
import net.calvevo.pipelines.data.protocol.GraphSemantics
import net.calvevo.pipelines.data.protocol.Protocol
import net.calvevo.pipelines.data.protocol.RunGraphState
import net.calvevo.pipelines.data.protocol.edges
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Upper bound for pinch zoom in zoomAbout; fitScale never returns more than 1, so only a user
 * gesture can reach this value.
 */
private const val MAX_SCALE = 3f
/**
 * Lower bound shared by pinch zoom and fitScale. A graph too large to fit at this scale is shown
 * at 0.3, and clampOffset keeps part of it in view.
 */
private const val MIN_SCALE = 0.3f
/**
 * Fitting works within the panel size minus twice this margin on each axis.
 */
private val FIT_PADDING = 16.dp
/**
 * Minimum slice of scaled content, per axis, that clampOffset keeps inside the viewport after a
 * fit or a gesture.
 */
private val MIN_VISIBLE = 48.dp

/**
 * Floor for the collapsed panel height in collapsedGraphHeight; the expanded height has no such
 * floor.
 */
internal val GRAPH_PANEL_MIN_HEIGHT = 260.dp

/**
 * Draws the graph with its own zoom and pan. Touch taps and accessibility clicks are both reported
 * as stage keys through onStageTap. selectedStage only changes node styling. A null runState draws
 * every node and edge at full opacity.
 */
@Composable
fun WorkflowGraph(
    graph: Graph,
    modifier: Modifier = Modifier,
    runState: RunGraphState? = null,
    selectedStage: String? = null,
    onStageTap: (String) -> Unit = {},
) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val textMeasurer = rememberTextMeasurer()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val scrollScope = rememberCoroutineScope()

    // The layout depends only on the graph and the pixel density, so a change in run state or
    // selection redraws colours without re-routing any edge.
    val layout = remember(graph, density) { layoutGraph(graph, density) }
    // The accessibility summary is rebuilt when the run state changes because it states "executed"
    // or "not executed" for each stage.
    val description = remember(graph, runState) { graphDescription(graph, runState) }
    val colors = run {
        val scheme = MaterialTheme.colorScheme
        // Keyed on the colour scheme, so a theme switch rebuilds the colours. The arguments are
        // positional and must follow GraphColors's constructor order.
        remember(scheme) {
            GraphColors(
                scheme.tertiary,
                scheme.error,
                GraphPalette.colors,
                scheme.surfaceVariant,
                scheme.tertiaryContainer,
                scheme.primaryContainer,
                scheme.inverseSurface,
                scheme.inverseOnSurface,
                scheme.outline,
                scheme.primary,
                scheme.onSurface,
                scheme.secondaryContainer,
                scheme.errorContainer,
                scheme.surface,
                scheme.onSurfaceVariant,
            )
        }
    }
    // Stage types for node styling and descriptions. If a stage key repeats, associate keeps the
    // last type. Terminal keys are absent, so lookups for them give null.
    val stageTypeByKey = remember(graph) { graph.stages.associate { it.key to it.type } }

    // Scale and offset are the single viewport transform for both the Canvas and the semantics
    // layer. They use plain remember, so they reset on a configuration change, while expanded
    // survives through rememberSaveable.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Converted on every recomposition, so a density change is picked up by fitting and clamping.
    val fitPadPx = with(density) { FIT_PADDING.toPx() }
    val minVisiblePx = with(density) { MIN_VISIBLE.toPx() }

    // Set by any transform gesture and read only when the fit effect starts. Once the user pinches
    // or pans, later size or layout changes keep the user's view until one of the buttons clears
    // the flag.
    var userAdjusted by remember { mutableStateOf(false) }
    // A counter whose only role is to be a key of the fit effect. Incrementing it reruns the fit
    // even when the layout and size are unchanged.
    var fitRequest by remember { mutableIntStateOf(0) }
    var expanded by rememberSaveable { mutableStateOf(false) }

    // Fit-to-view: takes the fitted scale and centres the scaled content. It reruns whenever the
    // layout, the measured panel size or the fit counter changes.
    LaunchedEffect(layout, canvasSize, fitRequest) {
        if (userAdjusted) return@LaunchedEffect
        val viewport = Size(canvasSize.width.toFloat(), canvasSize.height.toFloat())
        // canvasSize stays zero until onSizeChanged reports, so a run before measurement does
        // nothing.
        if (viewport.width <= 0f || viewport.height <= 0f) return@LaunchedEffect
        val content = Size(layout.width, layout.height)
        val fitted = fitScale(viewport, content, fitPadPx)
        scale = fitted
        val scaled = Size(content.width * fitted, content.height * fitted)
        // Centring offset. It is negative when the scaled graph exceeds the panel: 1200 px of
        // scaled content in an 800 px viewport gives (800 − 1200) / 2 = −200.
        val centered = Offset(
            (viewport.width - scaled.width) / 2f,
            (viewport.height - scaled.height) / 2f
        )
        offset = clampOffset(centered, scaled, viewport, minVisiblePx)
    }

    Box(
        modifier = modifier
            .bringIntoViewRequester(bringIntoViewRequester)
            .height(if (expanded) expandedGraphHeight(configuration.screenHeightDp) else collapsedGraphHeight(configuration.screenHeightDp))
            .clipToBounds()
            .background(MaterialTheme.colorScheme.surface)
            .semantics { contentDescription = description }
            .onSizeChanged { canvasSize = it }
            .pointerInput(layout) {
                // The tap is inverted through the transform before hit-testing, and a tap on empty
                // space calls nothing. offset and scale are state reads at tap time, so the
                // handler sees the latest transform even though it restarts only when the layout
                // changes.
                detectTapGestures { tap ->
                    val graphPoint = toGraphPoint(tap, offset, scale)
                    hitTest(layout, graphPoint)?.let(onStageTap)
                }
            }
            .pointerInput(layout) {
                // Rotation, the last parameter, is ignored. Any pan or zoom marks the view as
                // user-adjusted, which stops automatic fitting.
                detectTransformGestures { centroid, pan, zoom, _ ->
                    userAdjusted = true
                    // Zoom is applied about the gesture centroid first. The pan is then added to
                    // the zoomed offset, and the result is clamped against the content size at the
                    // new scale.
                    val zoomed = zoomAbout(
                        offset = offset,
                        scale = scale,
                        centroid = centroid,
                        zoom = zoom,
                        minScale = MIN_SCALE,
                        maxScale = MAX_SCALE
                    )
                    scale = zoomed.scale
                    offset = clampOffset(
                        offset = zoomed.offset + pan,
                        content = Size(layout.width * zoomed.scale, layout.height * zoomed.scale),
                        viewport = Size(canvasSize.width.toFloat(), canvasSize.height.toFloat()),
                        minVisible = minVisiblePx
                    )
                }
            }
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // An empty graph has an empty layout, so nothing is drawn. The controls are still
            // composed, and the semantics layer holds no boxes.
            if (graph.stages.isEmpty()) return@Canvas
            // Translating and then scaling about the origin gives screen = offset + p × scale.
            // toGraphPoint inverts this mapping, and the graphicsLayer below repeats it.
            withTransform(
                {
                    translate(left = offset.x, top = offset.y)
                    scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
                }
            ) {
                // Draw order sets the stacking: edge lines first, their labels over them, and
                // nodes last, so node boxes cover edge ends and any label running under a node.
                drawEdgePaths(layout, colors, runState)
                drawEdgeLabels(layout, colors, runState, textMeasurer)
                drawNodes(layout, colors, runState, selectedStage, stageTypeByKey, textMeasurer)
            }
        }
        // Semantics-only layer that follows the canvas transform: one clickable box per node
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale,
                    scaleY = scale,
                    translationX = offset.x,
                    translationY = offset.y,
                    transformOrigin = TransformOrigin(0f, 0f)
                )
        ) {
            // Inside the graphicsLayer each box is placed in graph units. node.x and node.y act as
            // pixel offsets, and the pixel size is converted to dp, so each box lines up with its
            // drawn node at any zoom.
            for (node in layout.nodes) {
                val stageType = stageTypeByKey[node.key]
                Box(
                    modifier = Modifier
                        .offset { IntOffset(node.x.roundToInt(), node.y.roundToInt()) }
                        .size(
                            width = with(density) { node.width.toDp() },
                            height = with(density) { node.height.toDp() }
                        )
                        .semantics {
                            contentDescription = nodeDescription(node, stageType)
                            role = Role.Button
                            // Calls the same onStageTap as a touch tap, and returning true reports
                            // the click as handled.
                            onClick(label = "Open details for ${node.label}") {
                                onStageTap(node.key)
                                true
                            }
                        }
                )
            }
        }

        // Controls — overlay top-end
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
        ) {
            // Clears the user flag and bumps the counter, so the fit effect restarts and refits
            // even after the user has zoomed.
            IconButton(
                onClick = {
                    userAdjusted = false
                    fitRequest++
                },
                content = {
                    Icon(Icons.Default.CenterFocusStrong, contentDescription = "Fit graph")
                }
            )
            // Toggling changes the panel height, and the refit makes the graph fit the new height.
            // When expanding, bringIntoView asks any scrolling parent to reveal the taller panel.
            IconButton(
                onClick = {
                    expanded = !expanded
                    userAdjusted = false
                    fitRequest++
                    if (expanded) {
                        scrollScope.launch { bringIntoViewRequester.bringIntoView() }
                    }
                }
            ) {
                if (expanded) Icon(Icons.Default.FullscreenExit, contentDescription = "Collapse graph")
                else Icon(Icons.Default.Fullscreen, contentDescription = "Expand graph")
            }
        }
    }
}

/**
 * Largest scale no greater than 1 at which the content fits inside the viewport less padding on
 * both sides, raised to MIN_SCALE if smaller. Degenerate sizes give 1. Example: a 1000×600
 * viewport with padding 40 leaves 920×520; for 2000×400 content the ratios are 0.46 and 1.3, so
 * the result is 0.46.
 */
internal fun fitScale(viewport: Size, content: Size, padding: Float): Float {
    val availW = viewport.width - padding * 2f
    val availH = viewport.height - padding * 2f
    if (content.width <= 0f || content.height <= 0f ||
        availW <= 0f || availH <= 0f
    ) {
        return 1f
    }
    // Capping at 1 means a small graph is never enlarged beyond its natural size.
    val fitted = min(1f, min(availW / content.width, availH / content.height))
    return max(fitted, MIN_SCALE)
}

/**
 * Limits the offset so at least minVisible pixels of content stay inside the viewport on each
 * axis: the right edge stays at or right of minVisible, and the left edge at or left of viewport −
 * minVisible. Example: content width 1000, viewport 800 and minVisible 120 allow x from −880 to
 * 680. Zero-sized content is returned unchanged.
 */
internal fun clampOffset(offset: Offset, content: Size, viewport: Size, minVisible: Float): Offset {
    if (content.width <= 0f || content.height <= 0f) {
        return offset
    }
    val minX = minVisible - content.width
    val maxX = viewport.width - minVisible
    val minY = minVisible - content.height
    val maxY = viewport.height - minVisible
    // When content plus viewport is less than 2 × minVisible the range is empty, and that axis is
    // left as given.
    val x = if (minX <= maxX) offset.x.coerceIn(minX, maxX) else offset.x
    val y = if (minY <= maxY) offset.y.coerceIn(minY, maxY) else offset.y
    return Offset(x, y)
}

/**
 * Zooms so the graph point under the centroid stays under it. That point is (centroid − offset) /
 * scale, and the new offset is centroid − (centroid − offset) × appliedZoom. Example: offset 0,
 * scale 1, centroid (100,100) and zoom 2 give scale 2 and offset (−100,−100); the point (100,100)
 * still maps to (100,100).
 */
internal fun zoomAbout(
    offset: Offset,
    scale: Float,
    centroid: Offset,
    zoom: Float,
    minScale: Float = MIN_SCALE,
    maxScale: Float = MAX_SCALE
): ZoomResult {
    // A non-finite or non-positive scale or zoom would make the ratio below meaningless, so the
    // input is returned as is.
    if (!scale.isFinite() || scale <= 0f || !zoom.isFinite() || zoom <= 0f) {
        return ZoomResult(offset, scale)
    }
    val newScale = (scale * zoom).coerceIn(minScale, maxScale)
    // The factor actually applied after clamping. At scale 3 with zoom 2 it is 1, so the offset
    // does not drift while the zoom is pinned at a limit.
    val appliedZoom = newScale / scale
    val newOffset = centroid - (centroid - offset) * appliedZoom
    // Rejects results that overflowed to infinity or NaN, keeping the previous transform.
    if (!newOffset.x.isFinite() || !newOffset.y.isFinite()) return ZoomResult(offset, scale)
    return ZoomResult(newOffset, newScale)
}

/**
 * Inverse of the viewport transform. Example: tap (300,200), offset (100,0) and scale 2 give graph
 * point (100,100). A zero or non-finite scale maps every tap to the origin.
 */
internal fun toGraphPoint(tap: Offset, offset: Offset, scale: Float): Offset {
    if (!scale.isFinite() || scale == 0f) return Offset.Zero
    return (tap - offset) / scale
}

/**
 * Returns the key of the first node in layout.nodes whose contains check accepts the point, or
 * null. That list comes from a HashMap's values, so its order is not stage order.
 */
internal fun hitTest(layout: GraphLayout, graphPoint: Offset): String? =
    layout.nodes.firstOrNull { it.contains(graphPoint) }?.key

/**
 * Fans ports out alternately around the centre of a plane. With spacing 12, indices 0, 1, 2, 3 and
 * 4 give 0, +12, −12, +24 and −24.
 */
private fun portOffset(index: Int, portSpacing: Float): Float {
    if (index == 0) return 0f
    val step = ((index + 1) / 2).toFloat()
    val sign = if (index % 2 == 1) 1f else -1f
    return sign * step * portSpacing
}

// Edge attachment model. An edge between adjacent stages is drawn as a direct segment; every
// other edge exits its source via its own port and is routed around the stage row.

private fun forwardAdjacent(edge: GraphEdge, rank: Map<String, Int>): Boolean =
    !Protocol.isTerminal(edge.target) &&
        (rank[edge.target] ?: 0) == (rank[edge.source] ?: 0) + 1

/**
 * Places the stages left to right in list order at one shared height. It then puts #failure and
 * #success side by side below a band of lanes when any stage routes to a terminal, and routes each
 * edge whose endpoints both have nodes. Port counts per node plane fix nodeHeight first.
 * Coordinates are then settled in passes: forward entries, source and target ends, gap tracks,
 * bottom and top fans, and finally points and label positions. All results are pixels for the
 * given density.
 */
internal fun layoutGraph(graph: Graph, density: Density): GraphLayout {
    if (graph.stages.isEmpty()) {
        return GraphLayout(nodes = emptyList(), edges = emptyList(), width = 0f, height = 0f)
    }

    // Fixed dp metrics in pixels. At density 1 they are nodeWidth 132, portSpacing 12, hGap 132,
    // pad 32, laneSpacing 26, terminalGap 64 and trackStep 18, the figures used in the examples
    // below.
    val nodeWidth = with(density) { 132.dp.toPx() }
    val portSpacing = with(density) { 12.dp.toPx() }
    val hGap = with(density) { 132.dp.toPx() }
    val pad = with(density) { 32.dp.toPx() }
    val laneSpacing = with(density) { 26.dp.toPx() }
    val terminalGap = with(density) { 64.dp.toPx() }
    val trackStep = with(density) { 18.dp.toPx() }
    // Unified node height that fits the busiest port column: nodeHeight >= (maxPorts + 1) * portSpacing.
    val minHeight = with(density) { 56.dp.toPx() }

    // A rank is simply the stage's index in graph.stages.
    val rank = rankStages(graph)
    val edges = graph.edges()
    // Only reserve the terminal nodes for pipelines that actually route to them.
    val hasTerminal = graph.stages.any { stage ->
        stage.edges.values.any { Protocol.isTerminal(it) || it == "#" }
    }

    // Ports per node = the longest parallel edge bundle on one of its planes.
    val outCount = HashMap<String, Int>() // ports along the right plane
    // Non-direct edges into a stage all enter on its left plane, so each one needs its own port
    // there.
    val inCount = HashMap<String, Int>()  // ports along the left plane
    val botCount = HashMap<String, Int>() // ports along the bottom plane (source only)
    // These counts follow the same classification the routing passes use below, so the tallest
    // port fan found here is the one nodeHeight must fit.
    for (edge in edges) {
        // Only error outcomes into #failure leave from the bottom of the node; every other
        // non-direct edge leaves from the right plane.
        val bottomExit = edge.outcome == "error" && edge.target == "#failure"
        val direct = forwardAdjacent(edge, rank)
        if (!bottomExit && !direct) outCount[edge.source] = (outCount[edge.source] ?: 0) + 1
        if (bottomExit) botCount[edge.source] = (botCount[edge.source] ?: 0) + 1
        if (!Protocol.isTerminal(edge.target) && !direct) {
            inCount[edge.target] = (inCount[edge.target] ?: 0) + 1
        }
    }
    // Used only for sizing: terminal widths come from the full inflow, including direct error
    // edges.
    val terminalIn = HashMap<String, Int>() // #failure / #success inflow, sizes them to fill
    if (hasTerminal) {
        terminalIn["#failure"] = edges.count { it.target == "#failure" }
        terminalIn["#success"] = edges.count { it.target == "#success" }
    }

    // Starts at 1, so a graph with no bundled edges still reserves room for one port.
    var maxPorts = 1
    for (n in outCount.values + inCount.values + botCount.values + terminalIn.values) {
        maxPorts = max(maxPorts, n)
    }
    // Example: a stage with 5 right-plane exits gives maxPorts 5 and (5 + 1) × 12 = 72 px, which
    // beats the 56 px minimum.
    val nodeHeight = max(minHeight, (maxPorts + 1) * portSpacing)
    // Vertical band of the stage row, inset by half a port spacing, within which horizontal
    // segments are kept. With nodeHeight 56 it runs from 38 to 82.
    val clampLo = pad + portSpacing * 0.5f
    val clampHi = pad + nodeHeight - 0.5f * portSpacing

    val stageCount = graph.stages.size
    // The row starts a full gap after the left margin, so gap 0 has room for lead tracks of back
    // edges into the first stage.
    val left = pad + hGap
    // Example: stage 0 at x = 164 and stage 1 at 164 + 264 = 428.
    fun stageX(index: Int) = left + index * (nodeWidth + hGap)

    // Horizontal bounds of the gap before stage `gapIndex`; 0 is the left margin and
    // `stageCount` the gap after the last stage.
    fun gapBounds(gapIndex: Int): Pair<Float, Float> = when {
        // With three stages: gap 0 is [32, 164], gap 1 is [296, 428] and gap 3 is [824, 956].
        gapIndex <= 0 -> pad to left
        gapIndex >= stageCount ->
            (stageX(stageCount - 1) + nodeWidth) to (stageX(stageCount - 1) + nodeWidth + hGap)
        else -> (stageX(gapIndex - 1) + nodeWidth) to stageX(gapIndex)
    }

    // Every stage gets a node at y = pad with the shared width and height.
    val nodeByKey = HashMap<String, NodeLayout>()
    graph.stages.forEachIndexed { index, stage ->
        nodeByKey[stage.key] = NodeLayout(
            key = stage.key,
            label = GraphSemantics.nodeLabel(stage.key),
            x = stageX(index),
            y = pad,
            width = nodeWidth,
            height = nodeHeight,
            terminal = false
        )
    }

    val rowRight = stageX(stageCount - 1) + nodeWidth
    val rowBottom = pad + nodeHeight

    // Every edge that is not forward-adjacent gets its own horizontal lane below the stage row.
    val laneEdges = edges.filter { !forwardAdjacent(it, rank) }
    // Lane index by edge id. Lanes follow the order of edges(), one lane per non-direct edge,
    // terminal-bound ones included.
    val laneIndexById = HashMap<Int, Int>()
    laneEdges.forEachIndexed { index, edge -> laneIndexById[edge.id] = index }
    // Lanes start one spacing below the row. With rowBottom 88, lane index 2 sits at 3 × 26 + 88 =
    // 166. An id with no lane falls back to the first lane.
    fun laneY(edge: GraphEdge): Float = ((laneIndexById[edge.id] ?: 0) + 1) * laneSpacing + rowBottom

    // Terminals sit one spacing below the last lane plus terminalGap. With 4 lane edges that is 5
    // × 26 + 88 + 64 = 282.
    val terminalY = (laneEdges.size + 1) * laneSpacing + rowBottom + terminalGap
    // Terminals widen to hold one track per incoming edge.
    val terminalWidthFor = { incoming: Int -> max(nodeWidth, incoming * trackStep + 4 * portSpacing) }
    // Example: 10 incoming edges give max(132, 10 × 18 + 48) = 228 px.
    val failureWidth = if (hasTerminal) terminalWidthFor(terminalIn["#failure"] ?: 0) else nodeWidth
    val successWidth = if (hasTerminal) terminalWidthFor(terminalIn["#success"] ?: 0) else nodeWidth
    val terminalPairInner = failureWidth + successWidth + hGap

    // Wide enough for the stage row plus a trailing gap, or for the terminal pair, whichever is
    // larger. Three stages give max(824 + 132 + 32, 396 + 64) = 988.
    val layoutRight = max(rowRight + hGap + pad, terminalPairInner + 2 * pad)

    if (hasTerminal) {
        // Both terminals sit side by side, centred below the lanes.
        val centre = layoutRight / 2f
        // Continuing the example: the centre is 494, so #failure starts at 494 − 198 = 296 and
        // #success at 296 + 132 + 132 = 560.
        val failureX = centre - terminalPairInner / 2f
        val successX = failureX + failureWidth + hGap
        nodeByKey["#failure"] = NodeLayout(
            key = "#failure",
            label = GraphSemantics.nodeLabel("#failure"),
            x = failureX,
            y = terminalY,
            width = failureWidth,
            height = nodeHeight,
            terminal = true
        )
        nodeByKey["#success"] = NodeLayout(
            key = "#success",
            label = GraphSemantics.nodeLabel("#success"),
            x = successX,
            y = terminalY,
            width = successWidth,
            height = nodeHeight,
            terminal = true
        )
    }

    // One allocator serves every horizontal port segment: forward entries, right-plane exits and
    // left-plane entries. Each call passes a desired y, the x-span the segment covers, the
    // clampLo–clampHi band and a step.
    val horizontal = SegmentAllocator(portSpacing)
    // The vertical allocator serves gap tracks, bottom exits and top entries, with a step of a
    // third of trackStep.
    val vertical = SegmentAllocator(trackStep / 3f)

    // Forward-adjacent edges run straight across the gap to the next stage.
    val forwardEdges = edges.filter { forwardAdjacent(it, rank) }
    // Entry y per forward edge. The same value is used at both ends, so a forward edge is a
    // straight horizontal segment.
    val forwardEntry = HashMap<Int, Float>()
    forwardEdges.forEachIndexed { index, edge ->
        val src = nodeByKey[edge.source] ?: return@forEachIndexed
        val dst = nodeByKey[edge.target] ?: return@forEachIndexed
        // Offsets are spread by the edge's index among all forward edges in the graph, not per
        // source. With 3 forward edges and a node centre of 60, the desired y values are 48, 60
        // and 72.
        val planeY = src.y + src.height / 2f - (forwardEdges.size - 1) / 2f * portSpacing + index * portSpacing
        forwardEntry[edge.id] = horizontal.allocate(
            planeY, src.x + src.width, dst.x, clampLo, clampHi, portSpacing
        )
    }

    // Edges whose source or target has no node are dropped, for example terminal targets when
    // hasTerminal is false.
    val plans = edges.mapNotNull { edge ->
        val src = nodeByKey[edge.source] ?: return@mapNotNull null
        val dst = nodeByKey[edge.target] ?: return@mapNotNull null
        val rs = rank[edge.source] ?: 0
        val targetIsTerminal = Protocol.isTerminal(edge.target)
        // A terminal target takes rank stageCount, so its gap is the one after the last stage.
        val rt = if (targetIsTerminal) stageCount else rank[edge.target] ?: 0

        val bottomExit = edge.outcome == "error" && edge.target == "#failure"
        val direct = forwardAdjacent(edge, rank)
        val topEntry = targetIsTerminal
        // Any edge to a stage at the same or an earlier rank, including a self-loop, counts as a
        // back edge.
        val backEdge = !targetIsTerminal && rt <= rs
        // Every non-terminal edge that is not forward-adjacent crosses below the row, both
        // skip-forward edges and back edges.
        val across = !targetIsTerminal && !direct

        // RouteParts collects the endpoints and tracks that later passes fill in.
        val plan = RouteParts(edge, src, dst, rs, rt, direct, bottomExit, topEntry, backEdge, across, laneY(edge))

        // Source end: bottom plane for errors into #failure, otherwise the right plane.
        if (bottomExit) {
            // The x of a bottom exit depends on its fan slot, which is assigned in the bottom and
            // top pass.
            plan.fromX = Float.NaN // resolved on the bottom plane below
            plan.fromY = src.y + src.height
        } else if (!direct) {
            // Slot order is the order of edges(), filtered with the same rule as outCount. The
            // edge always finds itself, so the slot is never −1.
            val members = edges.filter {
                it.source == edge.source && !forwardAdjacent(it, rank) &&
                    !(it.outcome == "error" && it.target == "#failure")
            }
            val slot = members.indexOfFirst { it.id == edge.id }
            // Fans the exits around the vertical centre of the right plane, and the allocator then
            // settles each y within the first gap after the source.
            val planeY = src.y + src.height / 2f + portOffset(slot, portSpacing)
            val base = src.x + src.width
            plan.fromX = base
            plan.fromY = horizontal.allocate(
                planeY, base, base + hGap, clampLo, clampHi, portSpacing
            )
        } else {
            plan.fromX = src.x + src.width
            // Falls back to the node centre when the forward pass skipped the edge.
            plan.fromY = forwardEntry[edge.id] ?: (src.y + src.height / 2f)
        }

        // Target end: left plane for stages, top plane for terminals (resolved below).
        if (direct) {
            plan.toX = dst.x
            plan.toY = forwardEntry[edge.id] ?: (dst.y + dst.height / 2f)
        } else if (!targetIsTerminal) {
            // Entries into a stage are fanned on its left plane in the gap before it, mirroring
            // the exits.
            val members = edges.filter {
                it.target == edge.target && !Protocol.isTerminal(it.target) &&
                    !forwardAdjacent(it, rank)
            }
            val slot = members.indexOfFirst { it.id == edge.id }
            val planeY = dst.y + dst.height / 2f + portOffset(slot, portSpacing)
            plan.toX = dst.x
            plan.toY = horizontal.allocate(
                planeY, dst.x - hGap, dst.x, clampLo, clampHi, portSpacing
            )
        } else {
            // Terminal entries come in from the top; their x is assigned in the bottom and top
            // pass.
            plan.toX = Float.NaN
            plan.toY = dst.y
        }
        plan
    }

    // Vertical tracks: terminal-bound edges drop in the gap after their source; edges across the
    // row also rise again in the gap before their target.
    for (plan in plans) {
        // A terminal-bound edge from the right plane drops in the gap after its source, near the
        // gap's left side, from its exit y down to its lane.
        if (plan.topEntry && !plan.bottomExit) {
            val (gapLo, gapHi) = gapBounds(plan.sourceRank + 1)
            plan.trackX = vertical.allocate(
                gapLo + trackStep, min(plan.fromY, plan.lane), max(plan.fromY, plan.lane),
                gapLo + trackStep / 2f, gapHi - trackStep / 2f, trackStep
            )
        } else if (plan.across) {
            // Cross-row edges drop in the gap after their source like terminal-bound ones.
            val (sourceGapLo, sourceGapHi) = gapBounds(plan.sourceRank + 1)
            plan.trackX = vertical.allocate(
                sourceGapLo + trackStep, min(plan.fromY, plan.lane), max(plan.fromY, plan.lane),
                sourceGapLo + trackStep / 2f, sourceGapHi - trackStep / 2f, trackStep
            )
            // They then rise in the gap before their target, preferring its right side. For a back
            // edge into stage 0 this is gap 0 at [32, 164], with a desired x of 146.
            val (targetGapLo, targetGapHi) = gapBounds(plan.targetRank)
            plan.leadX = vertical.allocate(
                targetGapHi - trackStep, min(plan.lane, plan.toY), max(plan.lane, plan.toY),
                targetGapLo + trackStep / 2f, targetGapHi - trackStep / 2f, trackStep
            )
        }
    }

    // Bottom exits and top entries fan out across the node's width.
    for (plan in plans) {
        // Error exits into #failure fan across the bottom of the source, kept one port spacing
        // inside its side edges, and drop straight to their lane.
        if (plan.bottomExit) {
            val members = edges.filter {
                it.outcome == "error" && it.target == "#failure" && it.source == plan.edge.source
            }
            val bottomIndex = members.indexOfFirst { it.id == plan.edge.id }
            plan.fromX = vertical.allocate(
                plan.source.x + plan.source.width / 2f + portOffset(bottomIndex, portSpacing),
                plan.source.y + plan.source.height, plan.lane,
                plan.source.x + portSpacing, plan.source.x + plan.source.width - portSpacing, trackStep
            )
        }
        if (plan.topEntry) {
            // All edges into the same terminal share one fan, in edges() order, whatever plane
            // they leave from.
            val members = edges.filter { it.target == plan.edge.target }
            val slot = members.indexOfFirst { it.id == plan.edge.id }
            plan.toX = vertical.allocate(
                plan.target.x + plan.target.width / 2f + portOffset(slot, portSpacing),
                plan.lane, plan.target.y,
                plan.target.x + portSpacing, plan.target.x + plan.target.width - portSpacing, trackStep
            )
        }
    }

    // labelPoint starts as a placeholder because it needs the finished points, so the route is
    // built, traced, then copied with both filled in.
    val routed = plans.map { plan ->
        val route = EdgeLayout(
            plan.edge, Offset(plan.fromX, plan.fromY), Offset(plan.toX, plan.toY),
            plan.backEdge, plan.topEntry, plan.bottomExit, plan.sourceRank, plan.targetRank,
            plan.across, plan.lane, plan.trackX, plan.leadX, Offset.Zero,
        )
        val points = routePoints(route)
        route.copy(labelPoint = labelPointFor(route, points), points = points)
    }
    // The terminal band is counted only when terminals exist; without it the lanes still are.
    val layoutBottom = pad * 2 + nodeHeight +
        (if (hasTerminal) (laneEdges.size + 1) * laneSpacing + terminalGap + nodeHeight else laneEdges.size * laneSpacing)
    // The height is the terminal bottom plus pad when terminals exist. Otherwise it is the last
    // lane plus pad, which is laneEdges.size × laneSpacing below the row.
    return GraphLayout(nodes = nodeByKey.values.toList(), edges = routed, width = layoutRight, height = layoutBottom)
}

// Labels sit on the widest horizontal run of routed edges, or midway along a direct one.
private fun labelPointFor(edge: EdgeLayout, points: List<Offset>): Offset {
    // With fewer than two points there is no segment to place a label on, so the start point is
    // used.
    if (points.size < 2) return edge.from
    // Direct edges have no lane run, so their label goes at the midpoint of the whole edge.
    if (!edge.bottomExit && !edge.topEntry && !edge.across) {
        return (points.first() + points.last()) / 2f
    }
    var best: Pair<Offset, Offset>? = null
    var bestWidth = -1f
    for (i in 1 until points.size) {
        val a = points[i - 1]
        val b = points[i]
        // The strict comparison keeps the earliest of equally wide horizontal runs. Example: for
        // (0,0), (0,10), (50,10), (50,20) the run from (0,10) to (50,10) wins, and the label sits
        // at (25,10).
        if (a.y == b.y && abs(b.x - a.x) > bestWidth) {
            bestWidth = abs(b.x - a.x)
            best = a to b
        }
    }
    // No horizontal run at all, so the label falls back to the first point.
    if (best == null) return points.first()
    val (a, b) = best
    return Offset((a.x + b.x) / 2f, a.y)
}

/**
 * Turns an edge's endpoints, lane and tracks into the corner points of an orthogonal polyline. The
 * shape depends on the first matching flag: bottom exit, top entry, across, flat direct, or a
 * stepped direct edge.
 */
internal fun routePoints(edge: EdgeLayout): List<Offset> {
    val raw = when {
        // Down from the bottom of the source to its lane, along the lane, then down into the top
        // of #failure.
        edge.bottomExit -> listOf(
            edge.from,
            Offset(edge.from.x, edge.lane),
            Offset(edge.to.x, edge.lane),
            edge.to
        )
        // Right to the gap track, down to the lane, along it, then down into the terminal's top.
        edge.topEntry -> listOf(
            edge.from,
            Offset(edge.trackX, edge.from.y),
            Offset(edge.trackX, edge.lane),
            Offset(edge.to.x, edge.lane),
            edge.to
        )
        // Right to the source-gap track, down to the lane, back or forward along it to the lead
        // track, up to the entry y, then right into the target.
        edge.across -> listOf(
            edge.from,
            Offset(edge.trackX, edge.from.y),
            Offset(edge.trackX, edge.lane),
            Offset(edge.leadX, edge.lane),
            Offset(edge.leadX, edge.to.y),
            edge.to
        )
        // A forward edge whose ends share a y is a single segment.
        edge.from.y == edge.to.y -> listOf(edge.from, edge.to)
        else -> listOf(
            edge.from,
            Offset(edge.trackX, edge.from.y),
            Offset(edge.trackX, edge.to.y),
            edge.to
        )
    }
    // Drop consecutive duplicate points.
    val points = ArrayList<Offset>(raw.size)
    // Duplicates arise when a track coincides with an endpoint. Removing them keeps arrowDirection
    // and labelPointFor free of zero-length segments.
    for (point in raw) {
        val last = points.lastOrNull()
        if (last != null && last.x == point.x && last.y == point.y) continue
        points.add(point)
    }
    return points
}

// Direction of the last non-degenerate segment, or zero if there is none.
internal fun arrowDirection(points: List<Offset>): Offset {
    // Example: for (0,0), (10,0), (10,0) the last step is zero, so the direction is (10,0).
    for (i in points.size - 1 downTo 1) {
        val delta = points[i] - points[i - 1]
        if (delta.x != 0f || delta.y != 0f) return delta
    }
    return Offset.Zero
}

/**
 * Stage order in the list is the only ranking: a stage's rank is its index.
 */
internal fun rankStages(graph: Graph): Map<String, Int> =
    graph.stages.mapIndexed { index, stage -> stage.key to index }.toMap()

/**
 * Draws each routed edge as a 3-unit polyline with an arrowhead, in its outcome colour, at 25%
 * opacity when the route was not taken.
 */
private fun DrawScope.drawEdgePaths(
    layout: GraphLayout,
    colors: GraphColors,
    runState: RunGraphState?,
) {
    layout.edges.forEach { route ->
        val executed = route.isExecuted(runState)
        val color = outcomeColor(route.edge.outcome, colors)
        val alpha = if (executed) 1f else 0.25f
        // Recomputes points for a route that carries none, so a bare EdgeLayout still draws.
        val points = if (route.points.isEmpty()) routePoints(route) else route.points
        if (points.size >= 2) {
            val strokePath = Path().apply {
                moveTo(points.first().x, points.first().y)
                for (i in 1 until points.size) {
                    lineTo(points[i].x, points[i].y)
                }
            }
            // The stroke width is in graph units, so lines thicken and thin with zoom.
            drawPath(strokePath, color = color.copy(alpha = alpha), style = Stroke(width = 3f))
            drawArrowHead(points, color.copy(alpha = alpha))
        }
    }
}

/**
 * Measures and draws each edge's label over a translucent box at its label point. A label whose
 * route was not taken uses the neutral label colour instead of the outcome colour.
 */
private fun DrawScope.drawEdgeLabels(
    layout: GraphLayout,
    colors: GraphColors,
    runState: RunGraphState?,
    textMeasurer: TextMeasurer,
) {
    layout.edges.forEach { route ->
        val executed = route.isExecuted(runState)
        val labelColor = if (executed) outcomeColor(route.edge.outcome, colors) else colors.labelText
        val label = textMeasurer.measure(
            text = route.edge.label,
            style = TextStyle(color = labelColor, fontSize = 11.sp)
        )
        val mid = route.labelPoint
        // Centred horizontally on the label point, with its bottom 2 units above it, so the text
        // sits just over the horizontal run.
        val labelTopLeft = Offset(mid.x - label.size.width / 2f, mid.y - label.size.height - 2f)
        // The background extends 3 units left and right and 1 unit up and down beyond the text.
        drawRect(
            colors.labelBackground.copy(alpha = if (executed) 0.92f else 0.86f),
            topLeft = Offset(labelTopLeft.x - 3f, labelTopLeft.y - 1f),
            size = Size(label.size.width + 6f, label.size.height + 2f)
        )
        drawText(label, topLeft = labelTopLeft)
    }
}

/**
 * Draws a filled triangle at the last point, pointing along the final segment, with wings 12 units
 * long at ±0.5 rad. Example: direction (1,0) puts the wings at about (−10.5, ±5.8) from the tip.
 */
private fun DrawScope.drawArrowHead(points: List<Offset>, color: Color) {
    if (points.size < 2) return
    val to = points.last()
    val direction = arrowDirection(points)
    if (direction.x == 0f && direction.y == 0f) return
    val angle = atan2(direction.y.toDouble(), direction.x.toDouble())
    val length = 12f
    val leftWing = Offset(
        x = to.x - cos(angle - 0.5).toFloat() * length,
        y = to.y - sin(angle - 0.5).toFloat() * length
    )
    val rightWing = Offset(
        x = to.x - cos(angle + 0.5).toFloat() * length,
        y = to.y - sin(angle + 0.5).toFloat() * length
    )
    val path = Path().apply {
        moveTo(to.x, to.y)
        lineTo(leftWing.x, leftWing.y)
        lineTo(rightWing.x, rightWing.y)
        close()
    }
    drawPath(path, color)
}

private fun DrawScope.drawNodes(
    layout: GraphLayout,
    colors: GraphColors,
    runState: RunGraphState?,
    selectedStage: String?,
    stageTypeByKey: Map<String, String?>,
    textMeasurer: TextMeasurer,
) {
    layout.nodes.forEach { node ->
        val executed = runState == null || runState.visitedStages.contains(node.key)
        val isCurrent = node.key == selectedStage
        val kind = graphNodeKind(node.terminal, node.key, stageTypeByKey[node.key])
        // Terminal kinds take precedence over selection, and selection over stage-type fills.
        val fillColor = when {
            kind == GraphNodeKind.TerminalFailure -> colors.terminalErrorFill
            kind == GraphNodeKind.TerminalSuccess -> colors.terminalFill
            isCurrent -> colors.nodeFillActive
            kind == GraphNodeKind.Ntfy -> colors.nodeNtfyFill
            kind == GraphNodeKind.Custom -> colors.nodeCustomFill
            else -> colors.nodeFill
        }
        val alpha = if (executed) 1f else 0.3f
        // Terminal borders keep their outcome colours; only stage nodes get the selected border,
        // which is also drawn 4 units wide.
        val borderColor = when {
            kind == GraphNodeKind.TerminalFailure -> colors.error
            kind == GraphNodeKind.TerminalSuccess -> colors.success
            isCurrent -> colors.nodeBorderActive
            else -> colors.nodeBorder
        }.copy(alpha = alpha)
        val textColor = if (node.terminal) colors.nodeText.copy(alpha = alpha)
        else {
            if (isCurrent) {
                colors.nodeTextActive.copy(alpha = alpha)
            } else {
                colors.nodeText.copy(alpha = alpha)
            }
        }

        val topLeft = Offset(node.x, node.y)
        val size = Size(node.width, node.height)
        drawRoundRect(
            color = fillColor.copy(alpha = alpha),
            topLeft = topLeft,
            size = size,
            cornerRadius = CornerRadius(14f, 14f)
        )
        drawRoundRect(
            color = borderColor,
            topLeft = topLeft,
            size = size,
            cornerRadius = CornerRadius(14f, 14f),
            style = Stroke(width = if (isCurrent && !node.terminal) 4f else 2f)
        )

        // The label is centred in the node box by its measured size.
        val displayText = "[${node.label}]"
        val text = textMeasurer.measure(
            text = displayText,
            style = TextStyle(color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        )
        drawText(
            textLayoutResult = text,
            topLeft = Offset(
                node.x + (node.width - text.size.width) / 2f,
                node.y + (node.height - text.size.height) / 2f
            )
        )
    }
}

/**
 * Error and success use fixed theme colours; any other outcome takes a palette entry chosen by
 * GraphPalette.outcomeColorIndex.
 */
internal fun outcomeColor(outcome: String, colors: GraphColors): Color = when (outcome) {
    "error" -> colors.error
    "success" -> colors.success
    else -> colors.palette[GraphPalette.outcomeColorIndex(outcome)]
}

/**
 * A route counts as taken when no run state is given, or when its source, outcome and target
 * triple is among the run's taken routes.
 */
private fun EdgeLayout.isExecuted(runState: RunGraphState?): Boolean =
    runState == null || runState.takenRoutes.contains(GraphRoute(edge.source, edge.outcome, edge.target))

/**
 * Builds the spoken summary: the stage count, then for each stage its key, its execution status
 * when a run state is present, and where each outcome leads. Outcomes with no target entry in the
 * stage's edges are skipped.
 */
private fun graphDescription(graph: Graph, runState: RunGraphState?): String {
    if (graph.stages.isEmpty()) return "Empty workflow graph"
    val sb = StringBuilder()
    sb.append("Workflow graph with ${graph.stages.size} stages. ")
    graph.stages.forEach { stage ->
        val executed = runState == null || runState.visitedStages.contains(stage.key)
        sb.append("Stage ${stage.key}")
        if (runState != null) sb.append(if (executed) ", executed" else ", not executed")
        sb.append(". ")
        GraphSemantics.outcomes(stage).forEach { outcome ->
            val target = stage.edges[outcome] ?: return@forEach
            val label = GraphSemantics.edgeLabel(stage, outcome)
            val resolved = Protocol.resolveTarget(outcome, target)
            sb.append("Outcome $label goes to ${GraphSemantics.nodeLabel(resolved)}. ")
        }
    }
    sb.append("Stages can be tapped for details.")
    return sb.toString()
}

/**
 * Terminals are described by label only; stages also name their effective type.
 */
private fun nodeDescription(node: NodeLayout, stageType: String?): String = when {
    node.terminal -> "Terminal ${node.label}, tap for details"
    else -> "Stage ${node.label}, ${effectiveStageType(stageType)}, tap for details"
}

/**
 * Example: an 800 dp screen gives 464 dp, while 400 dp would give 232 dp and is raised to 260 dp.
 */
internal fun collapsedGraphHeight(screenHeightDp: Int): Dp = (screenHeightDp * 0.58f).dp.coerceAtLeast(GRAPH_PANEL_MIN_HEIGHT)

/**
 * Example: an 800 dp screen gives 736 dp. No minimum applies here.
 */
internal fun expandedGraphHeight(screenHeightDp: Int): Dp = (screenHeightDp * 0.92f).dp
