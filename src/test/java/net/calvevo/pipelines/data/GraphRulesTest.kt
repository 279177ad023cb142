/*
 * Checks the graph rules in Protocol and RunGraphState: how a bare "#" target resolves to a
 * terminal, the order in which edges are numbered, and how a run's steps become visited stages,
 * taken routes and a current stage.
 */
package net.calvevo.pipelines.data

import net.calvevo.pipelines.data.protocol.Graph
import net.calvevo.pipelines.data.protocol.GraphEdge
import net.calvevo.pipelines.data.protocol.GraphRoute
import net.calvevo.pipelines.data.protocol.Protocol
import net.calvevo.pipelines.data.protocol.RunDetail
import net.calvevo.pipelines.data.protocol.RunGraphState
import net.calvevo.pipelines.data.protocol.RunStep
import net.calvevo.pipelines.data.protocol.Stage
import net.calvevo.pipelines.data.protocol.edges
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GraphRulesTest {
    /**
     * Stage a lists its edges as error, retry, success, and a is the only stage with
     * fallbackError.
     */
    private val graph = Graph(
        listOf(
            Stage(key = "a", edges = mapOf("error" to "#", "retry" to "a", "success" to "b"), fallbackError = true),
            Stage(key = "b", edges = mapOf("success" to "#")),
        ),
    )

    @Test
    fun resolveTargetPrefersANamedTarget() {
        // A bare "#" resolves by outcome: "error" gives #failure, and any other outcome, even an
        // empty one, gives #success. A named target is kept as written.
        assertEquals("#failure", Protocol.resolveTarget("error", "#"))
        assertEquals("#success", Protocol.resolveTarget("", "#"))
        assertEquals("#success", Protocol.resolveTarget("error", "#success"))
        assertEquals("b", Protocol.resolveTarget("error", "b"))
        // Terminal names are matched case-sensitively.
        assertFalse(Protocol.isTerminal("#SUCCESS"))
    }

    @Test
    fun edgesFollowStageThenOutcomeOrder() {
        // Edges go stage by stage and, within a, as success, retry, error rather than listing
        // order, numbered from 1. The error edge of a, the fallbackError stage, is labelled
        // error*.
        assertEquals(
            listOf(
                GraphEdge(1, "a", "success", "b", "success"),
                GraphEdge(2, "a", "retry", "a", "retry"),
                GraphEdge(3, "a", "error", "#failure", "error*"),
                GraphEdge(4, "b", "success", "#success", "success"),
            ),
            graph.edges(),
        )
    }

    @Test
    fun runGraphStateMarksVisitedStagesTakenRoutesAndTerminals() {
        val steps = listOf(
            RunStep(stage = "a", outcome = "retry", target = "a"),
            RunStep(stage = "a", outcome = "success", target = "b"),
            RunStep(stage = "b", outcome = "success", target = "#"),
            RunStep(stage = "b"),
        )
        val state = RunGraphState.from(RunDetail(graph = graph, steps = steps))
        // Repeats collapse in first-seen order, and the resolved terminal of b's success counts as
        // visited.
        assertEquals(listOf("a", "b", "#success"), state.visitedStages.toList())
        assertEquals(
            listOf(GraphRoute("a", "retry", "a"), GraphRoute("a", "success", "b"), GraphRoute("b", "success", "#success")),
            state.takenRoutes.toList(),
        )
        // With no current stage on the detail, it comes from the last step, which has no outcome
        // yet.
        assertEquals("b", state.currentStage)
        assertTrue(state.hasGraph)
        // An explicit currentStage wins over the steps, and no graph is needed for it.
        assertEquals("a", RunGraphState.from(RunDetail(currentStage = "a", steps = steps)).currentStage)
        val empty = RunGraphState.from(RunDetail())
        assertNull(empty.currentStage)
        assertFalse(empty.hasGraph)
    }
}
