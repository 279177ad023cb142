/*
 * Sets the order of each stage's outcomes, labels nodes and edges, and flags large graphs. The
 * edges extension walks the stages in that order and turns them into a flat list of numbered
 * edges.
 */
package net.calvevo.pipelines.data.protocol

object GraphSemantics {
    /**
     * Success comes first, error last and all other outcomes between them, with ties sorted
     * alphabetically; for example, error, retry, success becomes success, retry, error.
     */
    fun outcomes(stage: Stage): List<String> =
        stage.edges.keys.sortedWith(compareBy({ priority(it) }, { it }))

    private fun priority(outcome: String): Int = when (outcome) {
        "success" -> 0
        "error" -> 2
        else -> 1
    }

    /**
     * True when there are more than 200 stages or more than 500 edges in total.
     */
    fun compactGraph(graph: Graph): Boolean {
        val edgeCount = graph.stages.sumOf { it.edges.size }
        return graph.stages.size > 200 || edgeCount > 500
    }

    fun nodeLabel(key: String): String = when (key) {
        "#success" -> "SUCCESS"
        "#failure" -> "FAILURE"
        else -> key
    }

    fun edgeLabel(stage: Stage, outcome: String): String =
        when {
            // On stages with fallbackError set, the error edge gets an asterisk.
            outcome == "error" && stage.fallbackError -> "error*"
            else -> outcome
        }
}

fun Graph.edges(): List<GraphEdge> {
    val out = mutableListOf<GraphEdge>()
    for (stage in stages) {
        for (outcome in GraphSemantics.outcomes(stage)) {
            // Any outcome whose mapped target is null is skipped and gets no id.
            val target = stage.edges[outcome] ?: continue
            out += GraphEdge(
                id = out.size + 1,
                source = stage.key,
                outcome = outcome,
                target = Protocol.resolveTarget(outcome, target),
                label = GraphSemantics.edgeLabel(stage, outcome),
            )
        }
    }
    return out
}
