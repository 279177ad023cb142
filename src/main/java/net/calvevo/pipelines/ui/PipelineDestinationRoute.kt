package net.calvevo.pipelines.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

private class PipelineDestinationRoute(private val vm: AppViewModel, private val wide: Boolean, private val runSelection: MutableState<PaneSelection>, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val stableVm = vm
        // Keyed on the state and the controller, so recomposition reuses the same callback.
        val onRun = remember(runSelection, navController) {
            { runId: Long ->
                // A new run opens at its detail pane and keeps no stage or version fields.
                runSelection.value = PaneSelection(pane = MasterPane.Detail, itemId = runId)
                // launchSingleTop stops a second "runs" entry from stacking when it is already on
                // top.
                navController.navigate("runs") { launchSingleTop = true }
                Unit
            }
        }
        PipelineDestination(vm = stableVm, wide = wide, onOpenRun = onRun)
    }
}
