/*
 * Checks the graph view's geometry: where layoutGraph puts stages and terminals, and which node a
 * tap hits. It also checks the viewport math for fitting, clamping, zooming and mapping screen
 * points to graph points.
 */
package net.calvevo.pipelines.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import net.calvevo.pipelines.data.protocol.Graph
import net.calvevo.pipelines.data.protocol.Stage
import net.calvevo.pipelines.ui.graph.GraphNodeKind
import net.calvevo.pipelines.ui.graph.clampOffset
import net.calvevo.pipelines.ui.graph.contrastRatio
import net.calvevo.pipelines.ui.graph.fitScale
import net.calvevo.pipelines.ui.graph.graphNodeKind
import net.calvevo.pipelines.ui.graph.hitTest
import net.calvevo.pipelines.ui.graph.layoutGraph
import net.calvevo.pipelines.ui.graph.toGraphPoint
import net.calvevo.pipelines.ui.graph.zoomAbout
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GraphLayoutTest {
    /**
     * a's error and b's success both go to "#", so the layout must add both #failure and #success.
     */
    private val graph = Graph(
        listOf(
            Stage(key = "a", edges = mapOf("success" to "b", "error" to "#")),
            Stage(key = "b", type = "ntfy", edges = mapOf("success" to "#", "retry" to "a")),
        ),
    )

    @Test
    fun stagesLineUpInOneRowWithTerminalsBelowAndTapsHitThem() {
        val layout = layoutGraph(graph, Density(1f))
        val byKey = layout.nodes.associateBy { it.key }
        assertEquals(setOf("a", "b", "#success", "#failure"), byKey.keys)
        assertEquals(164f, byKey.getValue("a").x)
        // At density 1 the stages sit left to right in list order, 264 px apart.
        assertEquals(428f, byKey.getValue("b").x)
        assertTrue(byKey.getValue("#success").y > byKey.getValue("a").y)
        val b = byKey.getValue("b")
        // The bottom-right corner, at x + width and y + height, still hits b.
        assertEquals("b", hitTest(layout, Offset(b.x + b.width, b.y + b.height)))
        assertNull(hitTest(layout, Offset(0f, 0f)))
        assertEquals(0f, layoutGraph(Graph(), Density(1f)).width)
    }

    @Test
    fun viewportMathFitsClampsAndZoomsAboutTheCentroid() {
        // Padding 16 leaves 368 px of width, and 368 / 736 = 0.5. That is smaller than the height
        // ratio (300 - 32) / 200 = 1.34.
        assertEquals(0.5f, fitScale(Size(400f, 300f), Size(736f, 200f), 16f))
        // The fit ratio 0.01 is raised to the floor of 0.3.
        assertEquals(0.3f, fitScale(Size(100f, 100f), Size(10_000f, 10f), 0f))
        // An unmeasured viewport gives scale 1.
        assertEquals(1f, fitScale(Size(0f, 0f), Size(10f, 10f), 16f))
        // x stops at 48 - 600 = -552, keeping 48 px of the 600 px content in view; y 10 is already
        // in range.
        assertEquals(Offset(-552f, 10f), clampOffset(Offset(-900f, 10f), Size(600f, 600f), Size(400f, 400f), 48f))
        val zoomed = zoomAbout(Offset.Zero, 1f, Offset(100f, 0f), 2f)
        // The centroid stays put: 100 - (100 - 0) * 2 = -100.
        assertEquals(Offset(-100f, 0f), zoomed.offset)
        // 2 * 10 = 20 is capped at 3.
        assertEquals(3f, zoomAbout(Offset.Zero, 2f, Offset.Zero, 10f).scale)
        assertEquals(Offset(50f, 50f), toGraphPoint(Offset(200f, 200f), Offset(100f, 100f), 2f))
        // A zero scale gives Offset.Zero instead of dividing by zero.
        assertEquals(Offset.Zero, toGraphPoint(Offset(200f, 200f), Offset(100f, 100f), 0f))
    }

    @Test
    fun nodeKindsAndContrast() {
        // The terminal flag wins over the type, and a blank type counts as a model stage.
        assertEquals(GraphNodeKind.TerminalFailure, graphNodeKind(true, "#failure", "ntfy"))
        assertEquals(GraphNodeKind.TerminalSuccess, graphNodeKind(true, "#success", null))
        assertEquals(GraphNodeKind.Model, graphNodeKind(false, "a", " "))
        assertEquals(GraphNodeKind.Ntfy, graphNodeKind(false, "b", "ntfy"))
        assertEquals(GraphNodeKind.Custom, graphNodeKind(false, "c", "shell"))
        assertEquals(21.0, contrastRatio(Color.White, Color.Black), 0.001)
    }
}
