/*
 * One numbered, labelled edge from a source stage's outcome to its target.
 */
package net.calvevo.pipelines.data.protocol

data class GraphEdge(
    val id: Int,
    val source: String,
    val outcome: String,
    val target: String,
    val label: String,
)
