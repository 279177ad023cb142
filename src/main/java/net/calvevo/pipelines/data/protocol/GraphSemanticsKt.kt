@file:JvmName("GraphSemanticsKt")

package net.calvevo.pipelines.data.protocol

/**
 * Edges follow stage order, then outcome order, and ids run 1, 2, 3, so reordering stages
 * renumbers them.
 */
fun Graph.edges(): List<GraphEdge> {
    val out = mutableListOf<GraphEdge>()
    for (stage in stages) {
        for (outcome in GraphSemantics.outcomes(stage)) {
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
