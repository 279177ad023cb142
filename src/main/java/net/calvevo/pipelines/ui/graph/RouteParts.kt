/*
 * Bundles one edge with its endpoint layouts, ranks and routing flags, all fixed at construction,
 * plus mutable trail coordinates.
 */
package net.calvevo.pipelines.ui.graph

import net.calvevo.pipelines.data.protocol.GraphEdge

/**
 * An edge plus the resolved geometry its trail needs.
 */
internal class RouteParts(
    val edge: GraphEdge,
    val source: NodeLayout,
    val target: NodeLayout,
    val sourceRank: Int,
    val targetRank: Int,
    val forward: Boolean,
    val bottomExit: Boolean,
    val topEntry: Boolean,
    val backEdge: Boolean,
    val across: Boolean,
    val lane: Float,
) {
    /**
     * These six coordinates read 0f until something assigns them.
     */
    var fromX: Float = 0f
    var fromY: Float = 0f
    var toX: Float = 0f
    var toY: Float = 0f
    var trackX: Float = 0f
    var leadX: Float = 0f
}
