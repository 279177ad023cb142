package net.calvevo.pipelines.ui.graph

import androidx.compose.ui.geometry.Offset
import net.calvevo.pipelines.data.protocol.GraphEdge

/** One edge's geometry on the graph canvas. */
data class EdgeLayout(
    val edge: GraphEdge,
    val from: Offset,
    val to: Offset,
    val backEdge: Boolean,
    val topEntry: Boolean,
    val bottomExit: Boolean,
    val sourceRank: Int,
    val targetRank: Int,
    val across: Boolean,
    val lane: Float,
    val trackX: Float,
    val leadX: Float,
    // Where the edge's label is drawn.
    val labelPoint: Offset,
    // Polyline the edge is drawn along.
    val points: List<Offset> = emptyList(),
)
