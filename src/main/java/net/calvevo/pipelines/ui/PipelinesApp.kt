/*
 * Hosts the app's three top-level routes in a NavHost, shows a connection banner above them
 * whenever the connection is not Connected, and overlays a floating icon pill that switches
 * routes. The Pipelines and Runs routes each draw a sliding-pane stack whose visible levels come
 * from a saveable PaneSelection: system back steps one level through backFrom, and pane back
 * buttons jump to a level through popTo. The Runs selection is held by PipelinesApp, not by its
 * route, so a pipeline detail can open a run by first setting that selection to the run's detail
 * and then navigating to "runs". Pill taps go through onNavigate, which pops to the Pipelines root
 * before navigating so the NavController back stack stays short.
 */
package net.calvevo.pipelines.ui

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import net.calvevo.pipelines.data.transport.ConnectionState
import net.calvevo.pipelines.ui.components.ConnectionBanner
import net.calvevo.pipelines.ui.components.SlidingPaneStack
import net.calvevo.pipelines.ui.components.clampTabIndex
import net.calvevo.pipelines.ui.components.pipelineDetailTabs
import net.calvevo.pipelines.ui.components.runDetailTabs
import net.calvevo.pipelines.ui.graph.PipelineStagePane
import net.calvevo.pipelines.ui.graph.RunStagePane
import net.calvevo.pipelines.ui.screens.PipelineDetailScreen
import net.calvevo.pipelines.ui.screens.PipelineListScreen
import net.calvevo.pipelines.ui.screens.RunDetailScreen
import net.calvevo.pipelines.ui.screens.RunHistoryScreen
import net.calvevo.pipelines.ui.screens.SettingsScreen

/**
 * Each route string here must match a composable registered in the NavHost and the "pipelines"
 * used as start destination and popUpTo target; list order is the left-to-right order of the pill.
 */
private val destinations = listOf(
    TopDestination("pipelines", "Pipelines", Icons.Filled.AccountTree),
    TopDestination("runs", "Runs", Icons.Filled.History),
    TopDestination("settings", "Settings", Icons.Filled.Settings),
)

/**
 * Bottom clearance reserved under the floating destination pill so screen content can scroll
 * clear of it.
 */
private val DESTINATION_PILL_RESERVE = 88.dp

/**
 * Whether [route] is the selected top-level destination: a direct comparison with the current
 * route. Internal sliding-pane levels live off the NavHost, so none of them match here.
 */
internal fun destinationSelected(currentRoute: String?, route: String): Boolean = currentRoute == route

/**
 * One in-app back step for a sliding-pane stack: the deepest level first, then back to the master
 * list. At the root there is nothing left to pop, so the selection is returned unchanged.
 */
private fun backFrom(selection: PaneSelection): PaneSelection = when (val back = backStep(selection)) {
    is BackResult.Show -> back.selection
    // Because the unchanged value comes back, assigning the result is a no-op; both back handlers
    // that call this are also only enabled at depth 1 or more.
    BackResult.Exit -> selection
}

/**
 * Root of the app: the connection banner above the NavHost, and a floating, fully rounded
 * destination pill bottom-right. Each destination owns its own sliding-pane stack
 * ([PipelineDestination] / [RunsDestination]), so the panes manage an in-app back stack.
 */
@Composable
fun PipelinesApp(vm: AppViewModel) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null until the NavHost has a current entry, in which case no pill item matches and none is
    // highlighted.
    val currentRoute = backStackEntry?.destination?.route
    val connectionState by vm.connectionState.collectAsStateWithLifecycle()
    val configuredUrl by vm.configuredServerUrl.collectAsStateWithLifecycle()
    // Read from the current configuration, so it is recomputed on rotation or resize and passed
    // down to both pane stacks.
    val wide = isWideLayout(LocalConfiguration.current.screenWidthDp)

    // The Runs pane selection lives here so a pipeline can open one of its runs on the Runs tab.
    var runSelection by rememberSaveable(stateSaver = PaneSelectionSaver) {
        // Kept outside the NavHost, so it also survives the Runs entry being popped when another
        // tab is chosen; the saver restores it after configuration change or process recreation.
        mutableStateOf(PaneSelection())
    }

    // Tapping the already-selected item does nothing. Example: from Runs, choosing Settings pops
    // Runs and leaves [pipelines, settings]; from Settings, choosing Pipelines pops up to and
    // including the root, then pushes a new pipelines entry.
    val onNavigate = { destination: TopDestination ->
        if (currentRoute != destination.route) {
            navController.navigate(destination.route) {
                // Pop back to the Pipelines root so the back stack never grows; choosing Pipelines
                // itself replaces that root.
                popUpTo("pipelines") { inclusive = destination.route == "pipelines" }
                launchSingleTop = true
            }
        }
    }

    // True for every connection state other than Connected.
    val bannerVisible = connectionState !is ConnectionState.Connected
    // Zero content insets stop the Scaffold from padding for system bars; the pill applies
    // navigation-bar padding itself.
    Scaffold(contentWindowInsets = WindowInsets(0, 0, 0, 0)) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The pill sits outside this Column, on top of it; the bottom reserve keeps the
            // NavHost content ending above it.
            Column(Modifier.fillMaxSize().padding(bottom = DESTINATION_PILL_RESERVE)) {
                ConnectionBanner(connectionState, configuredUrl, vm::reconnect)
                // weight(1f) gives the NavHost whatever height the banner leaves in the Column.
                NavHost(
                    navController = navController,
                    startDestination = "pipelines",
                    modifier =
                        Modifier.weight(1f).then(
                            if (bannerVisible) {
                                // While the banner shows, the status-bar inset is marked consumed
                                // for the routes, so inset-aware padding inside them does not add
                                // that space again below the banner.
                                Modifier.consumeWindowInsets(WindowInsets.statusBars)
                            } else {
                                Modifier
                            },
                        ),
                ) {
                    composable("pipelines") {
                        // The run selection is set before navigating, so Runs composes directly at
                        // the run's detail level. No popUpTo here, so the stack becomes
                        // [pipelines, runs] and system back from the Runs list returns to
                        // Pipelines.
                        PipelineDestination(vm, wide) { runId ->
                            runSelection = PaneSelection(MasterPane.Detail, runId)
                            navController.navigate("runs") { launchSingleTop = true }
                        }
                    }
                    composable("runs") {
                        // Runs only reads the hoisted selection and writes every change back
                        // through this callback.
                        RunsDestination(vm, wide, runSelection) { runSelection = it }
                    }
                    composable("settings") { SettingsScreen(vm) }
                }
            }
            // Floating destination pill: bottom-right, above the navigation bar.
            DestinationPill(
                destinations = destinations,
                currentRoute = currentRoute,
                onSelect = onNavigate,
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(end = 16.dp, bottom = 16.dp),
            )
        }
    }
}

/**
 * The Pipelines destination: a sliding-pane stack of the pipeline list (level 0), the pipeline
 * detail (level 1) and a stage of that pipeline (level 2), with the in-app back handled by
 * [backFrom].
 */
@Composable
private fun PipelineDestination(
    vm: AppViewModel,
    wide: Boolean,
    onOpenRun: (Long) -> Unit,
) {
    // Saved per Pipelines back-stack entry, so it is lost when that entry is popped and recreated
    // from the pill.
    var selection by rememberSaveable(stateSaver = PaneSelectionSaver) {
        mutableStateOf(PaneSelection())
    }
    val depth = selection.depth
    val onBack = { selection = backFrom(selection) }
    // Enabled only at depth 1 or more, so at the list level system back reaches the NavController
    // or the activity. Progress events are drained without animating; onBack runs only after the
    // flow completes, and a cancelled gesture ends the collect with a cancellation so nothing is
    // popped.
    PredictiveBackHandler(depth >= 1) { progress ->
        progress.collect { }
        onBack()
    }
    SlidingPaneStack(
        depth = depth,
        wide = wide,
        onPopTo = { level -> selection = popTo(selection, level) },
        backContentDescription = { level -> if (level == 0) "Back to pipelines" else "Back to pipeline" },
    ) { level, covered, paneModifier ->
        when (level) {
            // The open item is marked only while a detail is shown. A click builds a fresh
            // selection, dropping any open stage and tab index.
            0 -> PipelineListScreen(
                vm,
                { id, version -> selection = PaneSelection(MasterPane.Detail, id, version) },
                paneModifier,
                if (depth >= 1) selection.itemId else null,
                covered,
            )
            // An itemId of 0 is treated as no item, so level 1 draws nothing.
            1 -> if (selection.itemId != 0L) {
                PipelineDetailScreen(
                    vm,
                    selection.itemId,
                    selection.itemVersion,
                    onBack,
                    onOpenRun,
                    clampTabIndex(selection.sectionIndex, pipelineDetailTabs.size),
                    { selection = selection.copy(sectionIndex = it) },
                    { key -> selection = selection.copy(MasterPane.Stage, stageKey = key, stageVisit = 0) },
                    paneModifier,
                    wide,
                    covered,
                )
            }
            // With no stageKey, level 2 renders nothing.
            2 -> selection.stageKey?.let { key ->
                PipelineStagePane(
                    vm,
                    selection.itemId,
                    selection.itemVersion,
                    key,
                    onBack,
                    wide,
                    paneModifier,
                    covered,
                )
            }
            else -> {}
        }
    }
}

/**
 * The Runs destination: a sliding-pane stack of the run history (level 0), the run detail
 * (level 1) and a stage visit of that run (level 2). The selection is owned by [PipelinesApp].
 */
@Composable
private fun RunsDestination(
    vm: AppViewModel,
    wide: Boolean,
    selection: PaneSelection,
    onSelectionChange: (PaneSelection) -> Unit,
) {
    val depth = selection.depth
    // Rebuilt on each recomposition, so it always steps back from the selection passed in most
    // recently.
    val onBack = { onSelectionChange(backFrom(selection)) }
    PredictiveBackHandler(depth >= 1) { progress ->
        progress.collect { }
        onBack()
    }
    SlidingPaneStack(
        depth = depth,
        wide = wide,
        onPopTo = { level -> onSelectionChange(popTo(selection, level)) },
        backContentDescription = { level -> if (level == 0) "Back to runs" else "Back to run" },
    ) { level, covered, paneModifier ->
        when (level) {
            0 -> RunHistoryScreen(
                vm,
                { runId -> onSelectionChange(PaneSelection(MasterPane.Detail, runId)) },
                paneModifier,
                selectedRunId = if (depth >= 1) selection.itemId else null,
                covered = covered,
            )
            // An itemId of 0 means no run is chosen, so the detail level stays empty.
            1 -> if (selection.itemId != 0L) {
                RunDetailScreen(
                    vm,
                    selection.itemId,
                    onBack,
                    clampTabIndex(selection.sectionIndex, runDetailTabs.size),
                    { onSelectionChange(selection.copy(sectionIndex = it)) },
                    { key, visit ->
                        onSelectionChange(selection.copy(MasterPane.Stage, stageKey = key, stageVisit = visit))
                    },
                    paneModifier,
                    wide,
                    covered,
                )
            }
            // The run stage pane receives the stage visit recorded when the stage was opened from
            // the run detail.
            2 -> selection.stageKey?.let { key ->
                RunStagePane(
                    vm,
                    selection.itemId,
                    key,
                    selection.stageVisit,
                    onBack,
                    wide,
                    paneModifier,
                    covered,
                )
            }
            else -> {}
        }
    }
}

/**
 * The floating, fully rounded destination pill: a surface with a soft [shadowElevation] float and
 * 48dp circular targets, the selected one filled with the
 * [secondaryContainer][MaterialTheme.colorScheme.secondaryContainer] active indicator. Icon-only —
 * each destination carries its name as the icon's content description.
 */
@Composable
private fun DestinationPill(
    destinations: List<TopDestination>,
    currentRoute: String?,
    onSelect: (TopDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    // RoundedCornerShape(50) rounds each corner by 50 percent of the size, giving fully round
    // ends; the shadow elevation produces the float.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            destinations.forEach { destination ->
                val selected = destinationSelected(currentRoute, destination.route)
                // Modifier order matters: clipping before background makes the selected fill a
                // circle, and clipping before selectable keeps the press ripple inside it.
                Box(
                    modifier =
                        Modifier
                            .size(48.dp) // touch-target minimum
                            .clip(CircleShape)
                            .background(
                                if (selected) {
                                    MaterialTheme.colorScheme.secondaryContainer
                                } else {
                                    Color.Transparent
                                },
                            )
                            .selectable(
                                selected = selected,
                                role = Role.Tab,
                                onClick = { onSelect(destination) },
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label doubles as the accessible name, since the pill shows no text.
                    Icon(
                        imageVector = destination.icon,
                        contentDescription = destination.label,
                        tint =
                            if (selected) {
                                MaterialTheme.colorScheme.onSecondaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                    )
                }
            }
        }
    }
}
