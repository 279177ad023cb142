package net.calvevo.pipelines.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * App-specific text styles used alongside the Material 3 typography.
 */
data class PipelinesTextStyles(
    val screenTitle: TextStyle,
    val sectionHeader: TextStyle,
    val cardTitle: TextStyle,
    val meta: TextStyle,
    val body: TextStyle,
    val label: TextStyle,
    val mono: TextStyle,
)
