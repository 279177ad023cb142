package net.calvevo.pipelines.ui.graph

import androidx.compose.ui.geometry.Offset

/** A node placed in world space, carrying the box geometry shared by drawing and hit-testing. */
data class NodeLayout(
    val key: String,
    val label: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val terminal: Boolean,
) {
    /**
     * The bounds are inclusive, so a point exactly on the right or bottom border still hits.
     */
    fun contains(point: Offset): Boolean =
        point.x >= x && point.x <= x + width && point.y >= y && point.y <= y + height
}
