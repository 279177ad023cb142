/*
 * Tracks which section keys are expanded; toggle assigns a new set, so the shared MutableState
 * sees each change.
 */
package net.calvevo.pipelines.ui.components

import androidx.compose.runtime.MutableState

class SectionExpansionState(private val expanded: MutableState<Set<String>>) {
    fun isExpanded(key: String): Boolean = key in expanded.value

    fun toggle(key: String) {
        expanded.value = if (key in expanded.value) expanded.value - key else expanded.value + key
    }
}
