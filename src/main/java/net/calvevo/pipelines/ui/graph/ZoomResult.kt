/*
 * Pairs an offset with a scale as one immutable value.
 */
package net.calvevo.pipelines.ui.graph

import androidx.compose.ui.geometry.Offset

data class ZoomResult(
    val offset: Offset,
    val scale: Float,
)
