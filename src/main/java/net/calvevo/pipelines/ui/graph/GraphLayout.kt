/*
 * Bundles the node and edge layouts with the graph's overall width and height.
 */
package net.calvevo.pipelines.ui.graph

data class GraphLayout(
    val nodes: List<NodeLayout>,
    val edges: List<EdgeLayout>,
    val width: Float,
    val height: Float,
)
