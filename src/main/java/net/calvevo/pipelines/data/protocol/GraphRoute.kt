/*
 * A source, outcome and target triple, without the id or label that GraphEdge carries.
 */
package net.calvevo.pipelines.data.protocol

data class GraphRoute(
    val source: String,
    val outcome: String,
    val target: String,
)
