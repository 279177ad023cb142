package net.calvevo.pipelines.ui.components

import androidx.compose.ui.unit.Dp

/**
 * One visible side strip shown beside the active tab.
 *
 * @param level the tab's nesting level.
 * @param start where this strip begins.
 * @param width the strip's width.
 * @param folded how many prior tabs this strip represents.
 */
data class PeekStrip(
  val level: Int,
  val start: Dp,
  val width: Dp,
  val folded: Int = 1,
)
