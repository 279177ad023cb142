package net.calvevo.pipelines.ui

/**
 * Switches to the side-by-side list+detail layout at/above this width (DP). 600 matches the Material
 * compact breakpoint, so phones (<600dp) render single-pane and
 * tablets, foldables, and desktop windows get a master/detail split.
 */
const val WIDE_LAYOUT_MIN_WIDTH_DP = 600

/** Whether a window [widthDp] wide uses the wide layout. */
fun isWideLayout(widthDp: Int): Boolean = widthDp >= WIDE_LAYOUT_MIN_WIDTH_DP
