/*
 * Immutable value holding a tab's key, title and icon; equality compares all three.
 */
package net.calvevo.pipelines.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class DetailTab(val key: String, val title: String, val icon: ImageVector)
