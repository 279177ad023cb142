/*
 * Shows one pipeline version's details and lets the user start a run from it. The screen collects
 * the pipeline detail from the view model and loads it whenever the id or version changes. It then
 * picks one view: an identity placeholder when covered, an error or loading state, or a tabbed
 * body with Summary, Graph and Source tabs. The Start run action in the top bar sets a local flag
 * that opens StartRunDialog. The dialog submits the prompt through the view model and, on success,
 * closes itself and hands the new run id to onOpenRun.
 */
package net.calvevo.pipelines.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.calvevo.pipelines.data.ErrorMessages
import net.calvevo.pipelines.data.protocol.PipelineDetail
import net.calvevo.pipelines.data.protocol.VersionSummary
import net.calvevo.pipelines.ui.AppViewModel
import net.calvevo.pipelines.ui.components.CodeBlock
import net.calvevo.pipelines.ui.components.DetailTabBody
import net.calvevo.pipelines.ui.components.DetailTabs
import net.calvevo.pipelines.ui.components.ErrorState
import net.calvevo.pipelines.ui.components.LoadingState
import net.calvevo.pipelines.ui.components.PaneIdentity
import net.calvevo.pipelines.ui.components.collapsibleSection
import net.calvevo.pipelines.ui.components.pipelineDetailTabs
import net.calvevo.pipelines.ui.components.rememberSectionExpansion
import net.calvevo.pipelines.ui.graph.StageField
import net.calvevo.pipelines.ui.graph.StageFieldRow
import net.calvevo.pipelines.ui.graph.WorkflowGraph
import net.calvevo.pipelines.ui.graph.effectiveStageType
import net.calvevo.pipelines.ui.graph.stageDefinitionFields
import net.calvevo.pipelines.ui.theme.PipelinesTextStyles
import net.calvevo.pipelines.ui.theme.pipelinesText

/**
 * Detail screen for one pipeline version, with a dialog to start a run from it.
 */
@Composable
fun PipelineDetailScreen(
    vm: AppViewModel,
    pipelineId: Long,
    version: Int,
    onBack: () -> Unit,
    onOpenRun: (Long) -> Unit,
    selectedSection: Int,
    onSelectSection: (Int) -> Unit,
    onOpenStage: (String) -> Unit,
    modifier: Modifier = Modifier,
    wide: Boolean = false,
    // When another pane covers this one, only the pipeline's identity is shown.
    covered: Boolean = false,
) {
    val state by vm.pipelineDetail.collectAsStateWithLifecycle()
    var showStart by remember { mutableStateOf(false) }

    // Keyed on both pipelineId and version, so changing either one cancels the previous effect and
    // requests a fresh load.
    LaunchedEffect(pipelineId, version) { vm.loadPipeline(pipelineId, version) }
    // The detail state is shared, so it may still hold a different pipeline. Keeping it only when
    // its id matches makes that older result count as not loaded, which shows the loading or error
    // branch instead.
    val detail = state.data?.takeIf { it.id == pipelineId }

    // When covered, only the identity is drawn. The early return skips the Scaffold and the
    // dialog. For version 3 with 5 stages, the subtitle reads "v3 · 5 stages". It stays null until
    // the detail loads.
    if (covered) {
        PaneIdentity(
            title = detail?.name ?: "Pipeline",
            subtitle = detail?.let { "v${version} · ${it.graph.stages.size} stages" },
            modifier = modifier.fillMaxSize(),
        )
        return
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { PipelineDetailTitle(detail) },
                navigationIcon = { PipelineDetailBackButton(onBack) },
                actions = { PipelineDetailActions(vm, pipelineId, version, detail) { showStart = true } },
            )
        },
    ) { inner ->
        when {
            // The error shows only while no matching detail exists. Retry calls the same
            // loadPipeline as the effect above.
            detail == null && state.error != null ->
                ErrorState(state.error!!, { vm.loadPipeline(pipelineId, version) }, Modifier.padding(inner))
            detail == null -> LoadingState("Loading pipeline…", Modifier.padding(inner))
            else -> DetailTabs(
                tabs = pipelineDetailTabs,
                selectedIndex = selectedSection,
                onSelect = onSelectSection,
                wide = wide,
                modifier = Modifier.padding(inner).fillMaxSize(),
            ) { index, tabModifier ->
                when (index) {
                    // Tab index 0 is the summary and 1 is the graph. Every other index, including
                    // ones out of range, falls through to the source tab.
                    0 -> PipelineSummaryTab(detail, wide, tabModifier)
                    1 -> PipelineGraphTab(detail, tabModifier, onOpenStage)
                    else -> PipelineSourceTab(detail, tabModifier)
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold and needs a loaded detail. On success it first
    // clears the flag, then navigates with the new run id.
    if (showStart && detail != null) {
        StartRunDialog(vm, detail, { showStart = false }, { showStart = false; onOpenRun(it) })
    }
}

@Composable
private fun PipelineSummaryTab(detail: PipelineDetail, wide: Boolean, modifier: Modifier) {
    val t = pipelinesText()
    // Uses saveable state, so the Versions section keeps its open or closed state across
    // configuration changes. It starts collapsed.
    var versionsExpanded by rememberSaveable { mutableStateOf(false) }
    DetailTabBody(wide, modifier) { columnModifier ->
        LazyColumn(columnModifier, contentPadding = PaddingValues(vertical = 16.dp)) {
            item(key = "pipeline-summary") { PipelineSummaryHeader(detail, t) }
            collapsibleSection(
                title = "Versions",
                key = "versions",
                expanded = versionsExpanded,
                onToggle = { versionsExpanded = !versionsExpanded },
            ) {
                // An empty version list gets its own notice row, so an expanded section is never
                // blank.
                if (detail.versions.isEmpty()) {
                    item(key = "versions-empty") { NoVersionsNotice(t) }
                } else {
                    // Item keys are built from the version number, so each version must appear
                    // once, because LazyColumn needs distinct keys.
                    items(detail.versions, key = { "version-${it.version}" }) { VersionRow(it) }
                }
            }
        }
    }
}

@Composable
private fun PipelineGraphTab(detail: PipelineDetail, modifier: Modifier, onStageTap: (String) -> Unit) {
    val t = pipelinesText()
    // The graph sits in a one-item LazyColumn so the tab scrolls like the other tabs.
    LazyColumn(modifier, contentPadding = PaddingValues(vertical = 16.dp)) {
        item(key = "pipeline-graph") { PipelineGraphContent(t, detail, onStageTap) }
    }
}

@Composable
private fun PipelineSourceTab(detail: PipelineDetail, modifier: Modifier) {
    val t = pipelinesText()
    val clipboard = LocalClipboardManager.current
    // Raw or fields mode is saveable and starts in fields mode.
    var showRaw by rememberSaveable { mutableStateOf(false) }
    val stages = detail.graph.stages
    // Definition fields per stage, without "Type": the section title already shows it.
    val sections = remember(stages) {
        // Recomputed only when the stages list changes, not on every recomposition.
        stages.map { stage ->
            stage to stageDefinitionFields(stage).filterNot { it.label == "Type" }
        }
    }
    // Expansion state is tracked per section key and built from the same stages list.
    val expansion = rememberSectionExpansion(stages)
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 16.dp)) {
        item(key = "source-actions") { SourceActions(showRaw, { showRaw = !showRaw }, clipboard, detail) }
        // In raw mode, returning from the builder stops early, so neither the empty notice nor the
        // stage sections are emitted.
        if (showRaw) {
            item(key = "source-raw") { SourceRaw(detail) }
            return@LazyColumn
        }
        // The empty check comes after the raw check, so the raw source can still be shown for a
        // version with no stages.
        if (stages.isEmpty()) {
            item(key = "source-empty") { SourceEmpty(t) }
            return@LazyColumn
        }
        // Each stage key forms both the LazyColumn key and the expansion key, so stage keys must
        // be unique. For a stage "build", that key is "source-build" and its body is
        // "source-build-body".
        sections.forEach { (stage, fields) ->
            val key = "source-${stage.key}"
            collapsibleSection(
                title = "${stage.key} · ${effectiveStageType(stage.type)}",
                key = key,
                expanded = expansion.isExpanded(key),
                onToggle = { expansion.toggle(key) },
            ) {
                item(key = "$key-body") { SourceFieldsBody(fields) }
            }
        }
    }
}

/** One row in the Versions section. */
@Composable
private fun VersionRow(v: VersionSummary, modifier: Modifier = Modifier) {
    val t = pipelinesText()
    Card(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("v${v.version}", style = t.cardTitle)
            Text("${v.stages} stages", style = t.meta)
            Text(v.createdAt, style = t.meta)
        }
    }
}

@Composable
private fun StartRunDialog(
    vm: AppViewModel,
    detail: PipelineDetail,
    onDismiss: () -> Unit,
    onStarted: (Long) -> Unit,
) {
    // Prompt, submitting and error live only as long as the dialog does, so closing and reopening
    // it clears them.
    var prompt by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val workspace by vm.configuredWorkspace.collectAsStateWithLifecycle()

    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        confirmButton = {
            Button(
                enabled = !submitting && prompt.isNotBlank() && workspace.isNotBlank(),
                onClick = {
                    submitting = true; error = null
                    vm.startRun(detail.id, detail.version, prompt) { result ->
                        submitting = false
                        // The callback always clears submitting first. Success passes the created
                        // run's id onward, and failure shows a readable message inside the dialog.
                        result.onSuccess { onStarted(it.id) }
                            .onFailure { error = ErrorMessages.describe(it) }
                    }
                },
            ) { StartRunButtonLabel(submitting) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !submitting) { CancelLabel() } },
        title = { Text("Start run: ${detail.name} v${detail.version}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = prompt,
                    onValueChange = { prompt = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { PromptLabel() },
                    enabled = !submitting,
                    minLines = 2,
                )
                // A blank workspace shows a hint instead of an empty value, which also explains
                // why the confirm button is disabled.
                Text(
                    "Workspace: ${workspace.ifBlank { "(not set — configure it in Settings)" }}",
                    style = MaterialTheme.typography.bodySmall,
                )
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

@Composable
private fun PipelineDetailTitle(detail: PipelineDetail?) {
    // Falls back to "Pipeline" until the detail loads. One line keeps long names from growing the
    // top bar.
    Text(detail?.let { "${it.name} v${it.version}" } ?: "Pipeline", maxLines = 1)
}

@Composable
private fun PipelineDetailBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}

/** The top-bar actions: Start run, once the detail has loaded. */
@Composable
private fun PipelineDetailActions(
    vm: AppViewModel,
    pipelineId: Long,
    version: Int,
    detail: PipelineDetail?,
    onStart: () -> Unit,
) {
    // Disabled until the detail loads, matching the dialog's own non-null check.
    IconButton(onClick = onStart, enabled = detail != null) {
        Icon(Icons.Default.PlayArrow, contentDescription = "Start run")
    }
}

@Composable
private fun PipelineSummaryHeader(detail: PipelineDetail, t: PipelinesTextStyles) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(detail.name, style = t.screenTitle)
        // The line reads, for example, "id 7 · v2 of 4 · 3 stages", where 2 is the shown version
        // and 4 is the latest.
        Text("id ${detail.id} \u00b7 v${detail.version} of ${detail.latestVersion} \u00b7 ${detail.graph.stages.size} stages", style = t.meta)
        // The optional timestamp and hash are shown only when they are non-blank.
        if (detail.updatedAt.isNotBlank()) Text("updated ${detail.updatedAt}", style = t.meta)
        if (detail.contentHash.isNotBlank()) Text(detail.contentHash, style = t.mono)
    }
}

@Composable
private fun NoVersionsNotice(t: PipelinesTextStyles) {
    Text("No versions recorded.", style = t.meta, modifier = Modifier.padding(16.dp))
}

@Composable
private fun PipelineGraphContent(t: PipelinesTextStyles, detail: PipelineDetail, onStageTap: (String) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Workflow graph", style = t.sectionHeader)
        if (detail.graph.stages.isEmpty()) {
            Text("This version has no stages.", style = t.meta)
        } else {
            // Stage taps pass the stage's string identifier up to onOpenStage.
            WorkflowGraph(detail.graph, Modifier.fillMaxWidth(), onStageTap = onStageTap)
        }
    }
}

/** Switches between the per-stage fields and the raw source, and copies the source. */
@Composable
private fun SourceActions(showRaw: Boolean, onToggle: () -> Unit, clipboard: ClipboardManager, detail: PipelineDetail) {
    Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onToggle) { Text(if (showRaw) "Show fields" else "Show raw") }
        // Copies the full source text whichever mode is showing.
        TextButton(onClick = { clipboard.setText(AnnotatedString(detail.source)) }) { Text("Copy source") }
    }
}

@Composable
private fun SourceRaw(detail: PipelineDetail) {
    CodeBlock("Source", detail.source, Modifier.padding(horizontal = 16.dp))
}

@Composable
private fun SourceEmpty(t: PipelinesTextStyles) {
    Text("This version defines no stages.", style = t.meta, modifier = Modifier.padding(16.dp))
}

@Composable
private fun SourceFieldsBody(fields: List<StageField>) {
    // Fields are drawn in list order, one StageFieldRow each.
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { fields.forEach { StageFieldRow(it) } }
}

@Composable
private fun StartRunButtonLabel(submitting: Boolean) {
    // The label changes while the request runs, since the button is disabled then.
    Text(if (submitting) "Starting\u2026" else "Start run")
}

@Composable
private fun CancelLabel() {
    Text("Cancel")
}

@Composable
private fun PromptLabel() {
    Text("Prompt")
}
