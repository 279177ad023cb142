package net.calvevo.pipelines.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

private class RunsRoute(private val vm: AppViewModel, private val wide: Boolean, private val runSelection: MutableState<PaneSelection>) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val stableVm = vm
        // Reading the state here recomposes this route whenever the selection changes.
        val selection = runSelection.value
        // Keyed on the state object, so the callback stays stable across recompositions.
        val onSelect = remember(runSelection) {
            { selected: PaneSelection -> runSelection.value = selected; Unit }
        }
        RunsDestination(vm = stableVm, wide = wide, selection = selection, onSelectionChange = onSelect)
    }
}
