/*
 * Shows one pipeline run and keeps it current. It collects the run detail, session evidence and
 * configured server URL flows from the view model, loads the run and its evidence whenever `runId`
 * changes, and silently reloads the run every second while it is executing. The top bar offers
 * Cancel while the run executes and Retry when it has failed; each action goes through a confirm
 * dialog, reloads the run afterwards and reports a failure in an alert. The body is a tab set
 * whose content is picked by tab position: summary, graph, input, output, evidence, and timeline
 * for any other index. When `covered` is set, only the pane identity is drawn.
 */
package net.calvevo.pipelines.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import net.calvevo.pipelines.data.ErrorMessages
import net.calvevo.pipelines.data.protocol.RunDetail
import net.calvevo.pipelines.data.protocol.RunGraphState
import net.calvevo.pipelines.data.protocol.RunStep
import net.calvevo.pipelines.data.protocol.SessionEvidence
import net.calvevo.pipelines.ui.AppViewModel
import net.calvevo.pipelines.ui.LoadState
import net.calvevo.pipelines.ui.artifactsEmptyMessage
import net.calvevo.pipelines.ui.runArtifactGroups
import net.calvevo.pipelines.ui.components.CodeBlock
import net.calvevo.pipelines.ui.components.DetailTabBody
import net.calvevo.pipelines.ui.components.DetailTabs
import net.calvevo.pipelines.ui.components.ErrorState
import net.calvevo.pipelines.ui.components.LoadingState
import net.calvevo.pipelines.ui.components.PaneIdentity
import net.calvevo.pipelines.ui.components.RunState
import net.calvevo.pipelines.ui.components.RunStatusIcon
import net.calvevo.pipelines.ui.components.StatusChip
import net.calvevo.pipelines.ui.components.collapsibleSection
import net.calvevo.pipelines.ui.components.rememberSectionExpansion
import net.calvevo.pipelines.ui.components.runDetailTabs
import net.calvevo.pipelines.ui.components.runStateOf
import net.calvevo.pipelines.ui.graph.ArtifactGallery
import net.calvevo.pipelines.ui.graph.WorkflowGraph
import net.calvevo.pipelines.ui.theme.pipelinesText

/**
 * Pause between silent reloads of an executing run; each tick issues one `loadRun` request, so
 * lowering it raises request volume proportionally.
 */
private const val POLL_INTERVAL_MILLIS = 1_000L

/**
 * The selected tab index is hoisted to the caller through `selectedSection` and `onSelectSection`,
 * so this screen never changes tabs on its own. `wide` is passed through to every tab body.
 */
@Composable
fun RunDetailScreen(
    vm: AppViewModel,
    runId: Long,
    onBack: () -> Unit,
    selectedSection: Int,
    onSelectSection: (Int) -> Unit,
    onOpenStage: (stageName: String, visit: Int) -> Unit,
    modifier: Modifier = Modifier,
    wide: Boolean = false,
    covered: Boolean = false,
) {
    // The flow can still hold the previously shown run while the new one loads, which is why its
    // data is filtered by id before use.
    val state by vm.runDetail.collectAsStateWithLifecycle()
    val evidenceState by vm.evidence.collectAsStateWithLifecycle()
    val configuredServerUrl by vm.configuredServerUrl.collectAsStateWithLifecycle()
    // These flags use `remember` with no key, so they survive recomposition and also a change of
    // `runId` while the screen stays composed.
    var confirmCancel by remember { mutableStateOf(false) }
    var confirmRetry by remember { mutableStateOf(false) }
    var actionError by remember { mutableStateOf<String?>(null) }

    // Keyed on `runId` alone, so it reruns only when a different run is shown. The reset comes
    // first so the evidence tab cannot briefly list the old run's records under the new run.
    LaunchedEffect(runId) {
        // Evidence from a previously shown run is cleared before loading this one.
        vm.resetEvidence()
        // This first load leaves `silent` at its default, unlike the polling and post-action
        // reloads, which pass `silent = true`.
        vm.loadRun(id = runId)
        vm.loadEvidence(id = runId)
    }

    // A run whose id differs from `runId` is treated as absent, so the loading or error branch
    // shows instead of another run's data.
    val run = state.data?.takeIf { it.id == runId }
    // False while the run is still null, so polling never starts before the first load returns
    // data.
    val executing = run?.executing == true
    // Keying on `executing` restarts the effect when the run finishes; the new pass returns at
    // once, and cancelling the old pass ends its endless loop at `delay`.
    LaunchedEffect(runId, executing) {
        // Poll in the background while the run is still executing.
        if (!executing) return@LaunchedEffect
        while (true) {
            // Waiting first avoids a reload immediately after the initial `loadRun` from the
            // effect above.
            delay(POLL_INTERVAL_MILLIS)
            vm.loadRun(id = runId, silent = true)
        }
    }

    // Returning early skips the scaffold and both dialogs. Pending dialog flags stay set and
    // reappear once the pane is uncovered.
    if (covered) {
        // A blank status is passed as null, so the identity shows no status rather than an empty
        // one.
        PaneIdentity(run?.name ?: "Run", run?.status?.takeIf { it.isNotBlank() }, modifier.fillMaxSize())
        return
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(run?.name ?: "Run", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The `== true` check lets `run` be used as non-null inside, and leaves
                        // out the chip for a missing or blank status.
                        if (run?.status?.isNotBlank() == true) {
                            StatusChip(run.status, runStateOf(run.status))
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (executing) {
                        // Offered only while the run executes; the button just raises the confirm
                        // flag and does not call the server.
                        TextButton(onClick = { confirmCancel = true }) { Text("Cancel") }
                    }
                    if (run != null && runStateOf(run.status) == RunState.Failed) {
                        // Shown only when the status maps to `RunState.Failed`, which matches the
                        // retry dialog's wording.
                        TextButton(onClick = { confirmRetry = true }) { Text("Retry") }
                    }
                },
            )
        },
    ) { padding ->
        when {
            // An error replaces the screen only when no matching run is held; if a silent reload
            // fails while data exists, the last data stays on screen.
            run == null && state.error != null -> ErrorState(
                message = state.error!!,
                onRetry = { vm.loadRun(id = runId) },
                modifier = Modifier.padding(padding),
            )

            // Also covers the window where the flow still holds a different run's detail and no
            // error.
            run == null -> LoadingState(
                message = "Loading run…",
                modifier = Modifier.padding(padding),
            )

            else -> DetailTabs(
                tabs = runDetailTabs,
                selectedIndex = selectedSection,
                onSelect = onSelectSection,
                wide = wide,
                modifier = Modifier.padding(padding).fillMaxSize(),
            ) { index, _ ->
                when (index) {
                    // The index is positional within runDetailTabs. Any index above 4 falls
                    // through to the timeline tab.
                    0 -> RunSummaryTab(run, wide, Modifier.fillMaxSize(), configuredServerUrl, vm::fetchArtifactBytes)
                    // Stage taps in the graph tab go straight to `onOpenStage` as a stage key and
                    // a zero-based visit index.
                    1 -> RunGraphTab(run, Modifier.fillMaxSize(), onOpenStage)
                    // A null input map becomes an empty list, which the tab renders as its empty
                    // message.
                    2 -> RunFieldSectionsTab(
                        emptyMessage = "No input",
                        keyPrefix = "input",
                        entries = run.input.orEmpty().entries.map { it.key to it.value },
                        wide = wide,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Same layout as the input tab; the distinct key prefix keeps section keys
                    // apart from the input tab's.
                    3 -> RunFieldSectionsTab(
                        emptyMessage = "No output",
                        keyPrefix = "output",
                        entries = run.output.orEmpty().entries.map { it.key to it.value },
                        wide = wide,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // The tab's reload callback refreshes only the evidence, not the run.
                    4 -> RunEvidenceTab(
                        evidenceState = evidenceState,
                        steps = run.steps,
                        onLoadEvidence = { vm.loadEvidence(id = runId) },
                        wide = wide,
                        modifier = Modifier.fillMaxSize(),
                    )
                    else -> RunTimelineTab(run, wide, Modifier.fillMaxSize(), onOpenStage)
                }
            }
        }
    }

    // Set only by the callbacks of the cancel and retry actions; both the OK button and an outside
    // tap clear it.
    actionError?.let { message ->
        AlertDialog(
            onDismissRequest = { actionError = null },
            confirmButton = { TextButton(onClick = { actionError = null }) { Text("OK") } },
            title = { Text("Action failed") },
            text = { Text(message) },
        )
    }
    // The flag is cleared before the view model call, so the dialog closes at once instead of
    // waiting for the server.
    if (confirmCancel) {
        ConfirmDialog(
            title = "Cancel run $runId?",
            message = "This asks the server to stop the active run.",
            confirmLabel = "Cancel run",
            onConfirm = {
                confirmCancel = false
                vm.cancelRun(id = runId) { result ->
                    result.exceptionOrNull()?.let { error -> actionError = ErrorMessages.describe(error) }
                    // Runs on success and on failure alike, so the status and action buttons
                    // follow whatever the server now reports.
                    vm.loadRun(id = runId, silent = true)
                }
            },
            onDismiss = { confirmCancel = false },
        )
    }
    // Mirrors the cancel flow: close the dialog, call the view model, show any failure, then
    // reload silently.
    if (confirmRetry) {
        ConfirmDialog(
            title = "Retry run $runId?",
            message = "Only failed runs can be retried. The server starts a new run from the same input.",
            confirmLabel = "Retry",
            onConfirm = {
                confirmRetry = false
                vm.retryRun(id = runId) { result ->
                    result.exceptionOrNull()?.let { error -> actionError = ErrorMessages.describe(error) }
                    // As with cancel, the reload always runs, so a newly started or still-failed
                    // state is picked up.
                    vm.loadRun(id = runId, silent = true)
                }
            },
            onDismiss = { confirmRetry = false },
        )
    }
}

/**
 * Confirmation dialog with an explicit confirm and a cancel button.
 */
@Composable
private fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap outside the dialog or the back gesture calls `onDismiss`, the same as the Cancel
    // button, so only the confirm button triggers the action.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = { Text(message) },
    )
}

/**
 * Summary tab: header rows, then optional phase, service marker, render error and warnings, then
 * the artifact gallery or an empty message.
 */
@Composable
private fun RunSummaryTab(
    run: RunDetail,
    wide: Boolean,
    modifier: Modifier,
    configuredServerUrl: String,
    fetchArtifactBytes: suspend (String) -> ByteArray?,
) {
    val text = pipelinesText()
    val status = runStateOf(run.status)
    // Groups are recomputed only when `run.steps` changes, not on every poll that leaves the steps
    // equal.
    val artifactGroups = remember(run.steps) { runArtifactGroups(run.steps) }
    DetailTabBody(wide = wide, modifier = modifier) { fitted ->
        LazyColumn(
            modifier = fitted,
            contentPadding = PaddingValues(vertical = 16.dp),
        ) {
            // The run's header and key/value rows, then what only the detail adds.
            item(key = "run-summary") { RunSummaryItem(run, text, status) }
            item(key = "run-notes") {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The phase line is skipped when the phase is null or blank.
                    if (run.phase?.isNotBlank() == true) {
                        Text("Phase ${run.phase}", style = text.meta)
                    }
                    // Service runs are marked with the error colour to set them apart.
                    if (run.isServicePipeline) {
                        Text(
                            "Service run",
                            style = text.meta,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // The `== true` check also lets `renderError` be passed as non-null.
                    if (run.renderError?.isNotBlank() == true) {
                        CodeBlock(title = "Pipeline render error", content = run.renderError)
                    }
                    // Each warning goes on its own line of one code block.
                    if (run.renderWarnings.isNotEmpty()) {
                        CodeBlock(title = "Pipeline render warnings", content = run.renderWarnings.joinToString("\n"))
                    }
                }
            }
            item(key = "run-artifacts") {
                // The empty message depends on whether the run is still executing.
                if (artifactGroups.isEmpty()) {
                    Text(artifactsEmptyMessage(run.executing), style = text.meta, modifier = Modifier.padding(16.dp))
                } else {
                    ArtifactGallery(
                        groups = artifactGroups,
                        configuredServerUrl = configuredServerUrl,
                        fetchArtifactBytes = fetchArtifactBytes,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
        }
    }
}

/**
 * Graph tab with three outcomes checked in order: a render error, then a renderable graph, then no
 * graph. Both fallbacks list the timeline rows instead.
 */
@Composable
private fun RunGraphTab(
    run: RunDetail,
    modifier: Modifier,
    onStageTap: (String, Int) -> Unit,
) {
    val text = pipelinesText()
    // Rebuilt when the run id or its steps change, so polling that brings new steps updates the
    // highlighted stages.
    val runState = remember(run.id, run.steps) { RunGraphState.from(run) }
    // Only the two fallback branches use the timeline, but it is computed whenever steps change.
    val timeline = remember(run.steps) { runTimeline(run.steps) }
    LazyColumn(modifier = modifier, contentPadding = PaddingValues(vertical = 16.dp)) {
        item(key = "run-graph") {
            Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Workflow graph", style = text.sectionHeader)
                when {
                    // A render error takes precedence even if a graph state exists, so the map is
                    // never drawn alongside a render error.
                    run.renderError?.isNotBlank() == true -> {
                        CodeBlock("Render error", run.renderError)
                        timeline.entries.forEach { entry -> TimelineRow(entry) { onStageTap(entry.stageKey, entry.visitIndex) } }
                    }
                    runState.hasGraph -> RunWorkflowMap(
                        run = run,
                        graphState = runState,
                        focusedStage = runState.currentStage,
                        onStageTap = onStageTap,
                    )
                    else -> {
                        Text("No render graph for this run.", style = text.meta)
                        timeline.entries.forEach { entry -> TimelineRow(entry) { onStageTap(entry.stageKey, entry.visitIndex) } }
                    }
                }
            }
        }
    }
}

/** The run's graph with its visited stages and taken routes; a tap opens that stage's latest visit. */
@Composable
private fun RunWorkflowMap(
    run: RunDetail,
    graphState: RunGraphState,
    focusedStage: String?,
    onStageTap: (String, Int) -> Unit,
) {
    // The tapped stage's visit index is its step count minus one: a stage with 3 recorded steps
    // opens index 2, and a stage with no steps is clamped from -1 to 0.
    WorkflowGraph(
        graph = run.graph,
        modifier = Modifier.fillMaxWidth(),
        runState = graphState,
        selectedStage = focusedStage,
        onStageTap = { key -> onStageTap(key, (run.steps.count { it.stage == key } - 1).coerceAtLeast(0)) },
    )
}

/**
 * Each entry becomes a collapsible section whose body is the value's JSON text; expansion state is
 * remembered against the entries list.
 */
@Composable
private fun RunFieldSectionsTab(
    emptyMessage: String,
    keyPrefix: String,
    entries: List<Pair<String, JsonElement?>>,
    wide: Boolean,
    modifier: Modifier,
) {
    val text = pipelinesText()
    // Expansion is tracked by section key, so it follows an entry as long as its key stays the
    // same.
    val expansion = rememberSectionExpansion(entries)
    DetailTabBody(wide = wide, modifier = modifier) { fitted ->
        LazyColumn(modifier = fitted, contentPadding = PaddingValues(vertical = 16.dp)) {
            if (entries.isEmpty()) {
                item(key = "$keyPrefix-empty") {
                    Text(emptyMessage, style = text.meta, modifier = Modifier.padding(16.dp))
                }
            } else {
                entries.forEach { (key, value) ->
                    val title = fieldSectionTitle(key, keyPrefix)
                    // Prefixing keeps lazy-list keys unique across the input and output tabs and
                    // from the "-empty" item key.
                    val sectionKey = "$keyPrefix-$key"
                    collapsibleSection(
                        title = title,
                        key = sectionKey,
                        expanded = expansion.isExpanded(sectionKey),
                        onToggle = { expansion.toggle(sectionKey) },
                        content = {
                            item(key = "$sectionKey-body") {
                                // A null value prints as the text "null", so an absent value is
                                // still visible.
                                CodeBlock(title, value.toString())
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Evidence tab: a header row with a Reload button on error, then exactly one of loading, error,
 * empty, or the list of collapsible evidence records.
 */
@Composable
private fun RunEvidenceTab(
    evidenceState: LoadState<List<SessionEvidence>>,
    steps: List<RunStep>,
    onLoadEvidence: () -> Unit,
    wide: Boolean,
    modifier: Modifier,
) {
    val text = pipelinesText()
    // Missing data is treated as an empty list, so the branches below need no null checks.
    val evidence = evidenceState.data.orEmpty()
    val expansion = rememberSectionExpansion(evidence)
    // If two steps share a sequence number, `associateBy` keeps the last one.
    val stepsBySequence = remember(steps) { steps.associateBy { it.sequence } }
    DetailTabBody(wide = wide, modifier = modifier) { fitted ->
        LazyColumn(modifier = fitted, contentPadding = PaddingValues(vertical = 16.dp)) {
            item(key = "evidence-reload") {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Session evidence", style = text.sectionHeader)
                    // Reload appears only after a failed load; a successful or in-flight load
                    // shows no button.
                    if (evidenceState.error != null) {
                        TextButton(onClick = onLoadEvidence) { Text("Reload") }
                    }
                }
            }
            when {
                // First load in progress: say so rather than implying an empty result.
                evidenceState.loading && evidenceState.data == null -> item(key = "evidence-loading") {
                    // Reached only while loading with no data yet; a reload over existing data
                    // keeps showing the list.
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text("Loading evidence…", style = text.meta)
                    }
                }

                // A failure must be visibly distinct from a legitimately empty result.
                evidenceState.error != null -> item(key = "evidence-error") {
                    // Checked before the empty case, so a failed load never reads as "no
                    // evidence".
                    Text(
                        evidenceState.error.orEmpty(),
                        style = text.meta,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    )
                }

                // Needs `loaded`; with no flag set and no data, the `else` branch runs over an
                // empty list and shows nothing.
                evidenceState.loaded && evidence.isEmpty() -> item(key = "evidence-empty") {
                    Text(
                        "This pipeline kept no session evidence.",
                        style = text.meta,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    )
                }

                else -> evidence.forEach { record ->
                    val key = "evidence-${record.sequence}-${record.sessionId}"
                    // The key combines sequence and session id, so several sessions recorded for
                    // one step get separate sections.
                    collapsibleSection(
                        title = evidenceSectionTitle(record, stepsBySequence[record.sequence]),
                        key = key,
                        expanded = expansion.isExpanded(key),
                        onToggle = { expansion.toggle(key) },
                        content = {
                            item(key = "$key-body") {
                                EvidenceDetails(record)
                            }
                        },
                    )
                }
            }
        }
    }
}

/** The title of a field section; a blank key falls back to the prefix. */
fun fieldSectionTitle(key: String, keyPrefix: String): String = key.ifBlank { keyPrefix }

/** A distinguishable per-visit title for a collapsible evidence section. */
fun evidenceSectionTitle(record: SessionEvidence, step: RunStep?): String {
    // Parts are added in order: step number, stage with visit, then backend or session id.
    // Example: sequence 3, stage "build" visit 2, blank backend, session "s1" gives "Evidence -
    // step 3, build visit 2, s1".
    val parts = buildList {
        if (record.sequence > 0) add("step ${record.sequence}")
        step?.let { current ->
            val visit = current.control?.visit?.takeIf { it > 0 }
            // A visit of 0 or less is dropped, and the space is added only after a non-blank
            // stage, so a blank stage with visit 2 yields "visit 2".
            val stage = buildString {
                if (current.stage.isNotBlank()) append(current.stage)
                visit?.let {
                    if (isNotEmpty()) append(' ')
                    append("visit $it")
                }
            }
            // A step with a blank stage and no positive visit adds nothing.
            if (stage.isNotBlank()) add(stage)
        }
        (record.backend.takeIf { it.isNotBlank() } ?: record.sessionId.takeIf { it.isNotBlank() })
            ?.let { add(it) }
    }
    // A record with sequence 0, no matching step, and blank backend and session id is titled just
    // "Evidence".
    return if (parts.isEmpty()) "Evidence" else "Evidence - ${parts.joinToString(", ")}"
}

/**
 * Timeline tab: one clickable row per timeline entry, or an explanatory message when the run has
 * no steps yet.
 */
@Composable
private fun RunTimelineTab(
    run: RunDetail,
    wide: Boolean,
    modifier: Modifier,
    onStageTap: (String, Int) -> Unit,
) {
    val text = pipelinesText()
    // Recomputed only when the steps change; derived from the same steps as the graph tab's
    // fallback rows.
    val timeline = remember(run.steps) { runTimeline(run.steps) }
    DetailTabBody(wide = wide, modifier = modifier) { fitted ->
        LazyColumn(modifier = fitted, contentPadding = PaddingValues(vertical = 16.dp)) {
            if (timeline.entries.isEmpty()) {
                item(key = "timeline-empty") {
                    Text(
                        "No step history — the run has not reached its first stage yet.",
                        style = text.meta,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            } else {
                // Row keys pair the stage key with the step sequence, so rows keep their identity
                // as polling appends steps.
                items(
                    timeline.entries,
                    key = { "timeline-${it.stageKey}-${it.step.sequence}" },
                ) { entry ->
                    TimelineRow(entry) { onStageTap(entry.stageKey, entry.visitIndex) }
                }
            }
        }
    }
}

@Composable
private fun TimelineRow(
    entry: TimelineEntry,
    onClick: () -> Unit,
) {
    val text = pipelinesText()
    // The step's outcome drives the icon, falling back to its status while the outcome is blank.
    val state = runStateOf(entry.step.outcome.ifBlank { entry.step.status })
    // The chip text prefers the entry's own outcome label and otherwise uses the state's generic
    // label.
    val label = entry.outcomeLabel.ifBlank { state.label }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RunStatusIcon(
            state = state,
            contentDescription = "Visit ${entry.visit} ${entry.stageKey}: ${state.label}",
            modifier = Modifier.size(18.dp),
        )
        // The weight lets this column take the remaining width after the icon, so long titles
        // ellipsize inside it.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Inside the inner row the weighted title shrinks first, keeping the chip,
                // attachment icon and duration fully visible.
                Text(
                    "${entry.stageKey} · visit ${entry.visit}",
                    modifier = Modifier.weight(1f),
                    style = text.cardTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                StatusChip(label, state)
                // The paperclip appears only for steps that `hasArtifacts` reports as having
                // recorded artifacts.
                if (hasArtifacts(entry.step)) {
                    Icon(
                        imageVector = Icons.Default.AttachFile,
                        contentDescription = "Visit ${entry.visit} has recorded artifacts",
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // No duration text is drawn when the entry has none.
                if (entry.duration != null) {
                    Text(entry.duration, style = text.meta, maxLines = 1)
                }
            }
            // A blank description adds no second line, so such rows stay one line tall.
            if (entry.description.isNotBlank()) {
                Text(
                    text = entry.description,
                    style = text.meta,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Body of one evidence section: identifying lines only when non-blank, then the diagnostic and
 * data blocks.
 */
@Composable
private fun EvidenceDetails(
    evidence: SessionEvidence,
    modifier: Modifier = Modifier,
) {
    val text = pipelinesText()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (evidence.sessionId.isNotBlank()) {
            Text("session ${evidence.sessionId}", style = text.mono)
        }
        if (evidence.backend.isNotBlank()) {
            Text("backend ${evidence.backend}", style = text.meta)
        }
        if (evidence.directory.isNotBlank()) {
            Text("directory ${evidence.directory}", style = text.meta)
        }
        // Both code blocks are always drawn; a null diagnostic or data shows as an empty block.
        CodeBlock("Diagnostic", evidence.diagnostic.orEmpty())
        CodeBlock("Data", evidence.data.orEmpty())
    }
}
