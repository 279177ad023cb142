package net.calvevo.pipelines.ui.graph

import androidx.compose.ui.graphics.Color

/** Colors for the graph canvas. */
class GraphColors(
    val success: Color,
    val error: Color,
    /** Outcome color palette. */
    val palette: List<Color>,
    val nodeFill: Color,
    val nodeNtfyFill: Color,
    val nodeCustomFill: Color,
    val nodeFillActive: Color,
    val nodeTextActive: Color,
    val nodeBorder: Color,
    val nodeBorderActive: Color,
    val nodeText: Color,
    val terminalFill: Color,
    val terminalErrorFill: Color,
    val labelBackground: Color,
    val labelText: Color,
)
