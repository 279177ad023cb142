/*
 * Bundles a route string, display label and vector icon into one immutable value.
 */
package net.calvevo.pipelines.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class TopDestination(val route: String, val label: String, val icon: ImageVector)
