package net.calvevo.pipelines.ui.graph

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.calvevo.pipelines.data.protocol.ControlEvidence
import net.calvevo.pipelines.data.protocol.Graph
import net.calvevo.pipelines.data.protocol.GraphSemantics
import net.calvevo.pipelines.data.protocol.Protocol
import net.calvevo.pipelines.data.protocol.RunStep
import net.calvevo.pipelines.data.protocol.Stage
import net.calvevo.pipelines.data.protocol.edges
import net.calvevo.pipelines.ui.AppViewModel
import net.calvevo.pipelines.ui.displayMap
import net.calvevo.pipelines.ui.fileChangeLine
import net.calvevo.pipelines.ui.fileChangesSummary
import net.calvevo.pipelines.ui.formatDuration
import net.calvevo.pipelines.ui.notificationLine
import net.calvevo.pipelines.ui.components.CodeBlock
import net.calvevo.pipelines.ui.components.DetailTabBody
import net.calvevo.pipelines.ui.components.KeyValueRow
import net.calvevo.pipelines.ui.components.PaneIdentity
import net.calvevo.pipelines.ui.components.SectionExpansionState
import net.calvevo.pipelines.ui.components.SectionHeader
import net.calvevo.pipelines.ui.components.rememberSectionExpansion
import net.calvevo.pipelines.ui.screens.runTimeline
import net.calvevo.pipelines.ui.theme.pipelinesText

/** Stable section id for the pane's static (structure) content. */
const val STAGE_DEFINITION_KEY = "definition"

/** Title of the pane's structure section. */
const val STAGE_DEFINITION_TITLE = "Stage definition"

/** The run-step fields promoted out of the evidence section into the pane header. */
val STAGE_HEADLINE_LABELS: Set<String> = setOf("Status", "Outcome", "Target", "Duration", "Visit", "Model target")

/** The stage kind a node renders as; a missing or blank type means `model`. */
fun effectiveStageType(type: String?): String = type?.takeIf { it.isNotBlank() } ?: "model"

/**
 * The static (structure) fields of a stage, in display order. Pure. Omits anything
 * the stage does not configure. The node type is always reported (a blank type
 * means `model`); prompt, templated output, outcomes (with their resolved target
 * and a terminal marker), config values, tools, limits, memory and notification
 * policy are included when present.
 */
fun stageDefinitionFields(stage: Stage): List<StageField> {
    val fields = mutableListOf<StageField>()
    fields += StageField("Type", effectiveStageType(stage.type))
    if (stage.prompt.isNotBlank()) fields += StageField("Prompt", stage.prompt, block = true)
    if (stage.output.isNotBlank()) fields += StageField("Output", stage.output, block = true)
    val routes = GraphSemantics.outcomes(stage).map { outcome ->
        val target = stage.edges[outcome].orEmpty()
        // A missing edge passes an empty target, so Protocol.resolveTarget decides where that
        // outcome leads.
        val resolved = Protocol.resolveTarget(outcome, target)
        "$outcome → ${GraphSemantics.nodeLabel(resolved)}" +
            if (Protocol.isTerminal(resolved)) " (terminal)" else ""
    }
    // Each route is its own line, such as "approve → <label> (terminal)", shown as one block.
    if (routes.isNotEmpty()) fields += StageField("Outcomes", routes.joinToString("\n"), block = true)

    // Config values this stage sets, sorted by key.
    for (key in stage.configs.keys.sorted()) {
        // getValue cannot throw here, because the key comes from the same map's key set.
        val value = stage.configs.getValue(key)
        // Blank config values are left out entirely. Keys without a friendly label are shown as
        // written.
        if (value.isNotBlank()) fields += StageField(configLabel(key), value)
    }

    // Normalized capabilities, shown only when the stage sets them.
    stage.blocks?.get("tools")?.takeIf { it.isNotBlank() }?.let {
        fields += StageField("Tools", it, block = true)
    }
    stage.limits?.let { limits ->
        if (limits.maxVisits > 0) fields += StageField("Max visits", limits.maxVisits.toString())
        limits.on.orEmpty().takeIf { it.isNotEmpty() }?.let {
            fields += StageField("Limit on", it.joinToString(", "))
        }
    }
    // Memory entries keep the map's own iteration order, one "key: value" per line.
    stage.memory?.takeIf { it.isNotEmpty() }?.let { memory ->
        val value = memory.entries.joinToString("\n") { "${it.key}: ${it.value}" }
        fields += StageField("Memory", value, block = true)
    }
    stage.notify?.let { policy ->
        if (policy.on.isNotEmpty()) fields += StageField("Notify on", policy.on.joinToString(", "))
        if (policy.destination.isNotBlank()) fields += StageField("Notify destination", policy.destination)
        policy.artifacts.orEmpty().takeIf { it.isNotEmpty() }?.let {
            fields += StageField("Notify artifacts", it.joinToString(", "))
        }
    }
    return fields
}

/**
 * The runtime-control visit line: the visit of [ControlEvidence.maxVisits] a stage
 * ran on and whether its limit was reached. `maxVisits == 0` renders just the
 * visit ordinal. Pure.
 */
fun controlVisitLabel(control: ControlEvidence): String {
    // With visit 2 and maxVisits 3 this gives "2 / 3". With visit 3 and the limit reached it gives
    // "3 / 3 (limit reached)". With maxVisits 0 and visit 4 it gives "4".
    val visit = if (control.maxVisits > 0) "${control.visit} / ${control.maxVisits}" else control.visit.toString()
    return visit + if (control.limitReached) " (limit reached)" else ""
}

/** The fields promoted into the pane header for the inspected visit. */
fun headlineFields(fields: List<StageField>): List<StageField> = fields.filter { it.label in STAGE_HEADLINE_LABELS }

/** Content-independent run evidence. Input and Output own separate sections. */
fun evidenceFields(fields: List<StageField>): List<StageField> = fields.filter { field ->
    field.label !in STAGE_HEADLINE_LABELS && field.label != "Input" && field.label != "Output"
}

/** The container color shared by the pane, its top bar, tab row and section headers. */
@Composable
fun paneContainerColor(): Color = MaterialTheme.colorScheme.surfaceContainer

/** The definition section starts expanded outside a run context. */
fun definitionStartsExpanded(runContext: Boolean): Boolean = !runContext

/** The fields of one run visit; blank or absent values are omitted. */
fun runStepFields(step: RunStep): List<StageField> {
    val fields = mutableListOf<StageField>()
    // Status, Outcome, Duration, Visit, Model target and Target are moved into the header only
    // because their labels are in STAGE_HEADLINE_LABELS. Renaming a label moves its field into
    // "This run".
    if (step.status.isNotBlank()) fields += StageField("Status", step.status)
    if (step.outcome.isNotBlank()) fields += StageField("Outcome", step.outcome)
    // formatDuration returns null when no duration can be formed, and then the field is left out.
    formatDuration(step.startedAt, step.finishedAt)?.let { fields += StageField("Duration", it) }
    // Runtime-control evidence: the visit ordinal, limit state and model target,
    // shown only when the step carries control evidence.
    step.control?.let {
        // A step whose visit and maxVisits are both 0 gets no Visit line, even when limitReached
        // is set.
        if (it.maxVisits > 0 || it.visit > 0) fields += StageField("Visit", controlVisitLabel(it))
        it.modelTarget?.takeIf { target -> target.isNotBlank() }?.let { target ->
            fields += StageField("Model target", target)
        }
    }
    if (step.target.isNotBlank()) fields += StageField("Target", step.target)
    if (step.sessionId.isNotBlank()) fields += StageField("Session", step.sessionId, mono = true)
    if (step.agentActive) fields += StageField("Agent", "active")
    if (step.diagnostic.isNotBlank()) fields += StageField("Diagnostic", step.diagnostic, block = true)
    if (step.transcript.isNotBlank()) fields += StageField("Transcript", step.transcript, block = true)
    // The "Input" and "Output" labels must stay exact. evidenceFields drops them from "This run",
    // and the body filters them into their own sections by label.
    step.input?.takeIf { it.isNotEmpty() }?.let { fields += StageField("Input", it.displayMap(), block = true) }
    step.output?.takeIf { it.isNotEmpty() }?.let { fields += StageField("Output", it.displayMap(), block = true) }
    // File changes recorded for this stage: a summary plus one line per changed file.
    step.fileChanges?.let {
        val summary = fileChangesSummary(it)
        // The summary and the per-file list are independent. A blank summary can still come with
        // listed files.
        if (summary.isNotBlank()) fields += StageField("File changes", summary)
        if (it.files.isNotEmpty()) {
            fields += StageField("Changed files", it.files.joinToString("\n") { file -> fileChangeLine(file) }, block = true)
        }
    }
    // Notification receipts for this stage, one line each.
    step.notifications.orEmpty().forEach { receipt ->
        if (receipt.status.isNotBlank() || receipt.destination.isNotBlank()) {
            fields += StageField("Notification", notificationLine(receipt))
        }
    }
    return fields
}

/** End-node detail: the routes that land here. No stage/run metrics. Pure. */
fun terminalFields(graph: Graph, key: String): List<StageField> {
    // Each route reads "source · label → target label", one per edge that ends at this key.
    val incoming = graph.edges().filter { it.target == key }.map { "${it.source} · ${it.label} → ${GraphSemantics.nodeLabel(key)}" }
    // An empty result makes the caller skip the definition section.
    return if (incoming.isEmpty()) emptyList() else listOf(StageField("Incoming routes", incoming.joinToString("\n"), block = true))
}

/**
 * Unlisted config keys fall through to the raw key as the label.
 */
private fun configLabel(key: String): String = when (key) {
    "timeout" -> "Timeout"
    "retries" -> "Retries"
    "model" -> "Model"
    "harness" -> "Harness"
    "provider" -> "Provider"
    "budget_usd" -> "Budget (USD)"
    "budget_tokens" -> "Budget (tokens)"
    else -> key
}

/** Clamp the inspected visit ordinal to the stage's recorded visit count
 *  (0 when there are no visits so the indexing branch stays safe). Pure. */
fun clampVisitIndex(index: Int, visitCount: Int): Int =
    if (visitCount <= 0) 0 else index.coerceIn(0, visitCount - 1)

/** Whether the pane shows the visit selector. A stage revisited in a run has
 *  several recorded visits, so the pane offers tabs to switch between them.
 *  Single-visit stages show no selector. */
fun showVisitTabs(visitCount: Int): Boolean = visitCount > 1

/**
 * The stage detail surface: the node's headline, the selected run visit's
 * artifacts, output, input and evidence (in a run context), and the stage
 * definition. When [covered], only the node identity is rendered.
 */
@Composable
fun StageDetailPane(
    stageKey: String,
    graph: Graph,
    // The recorded visits of this stage within the run. Empty when the stage
    // never ran in the run.
    runSteps: List<RunStep> = emptyList(),
    // The visit the caller asked to inspect, clamped to the recorded visits.
    initialVisitIndex: Int = 0,
    // The configured server origin and the artifact fetch used by the Artifacts section.
    configuredServerUrl: String = "",
    fetchArtifactBytes: suspend (String) -> ByteArray? = { null },
    onBack: () -> Unit,
    wide: Boolean = false,
    modifier: Modifier = Modifier,
    // When true, only the node identity is rendered instead of the detail body.
    covered: Boolean = false,
    // Whether the pane inspects a run visit (run sections shown) or only the
    // stage definition.
    runContext: Boolean = false,
) {
    if (covered) {
        // The covered state needs only the identity, so it returns before the Scaffold and the
        // detail body are composed.
        val stage = graph.stages.firstOrNull { it.key == stageKey }
        PaneIdentity(
            GraphSemantics.nodeLabel(stageKey),
            if (stage != null) effectiveStageType(stage.type) else "terminal",
            modifier.fillMaxSize(),
        )
        return
    }
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(GraphSemantics.nodeLabel(stageKey)) },
                navigationIcon = { PaneBackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = paneContainerColor()),
            )
        },
        containerColor = paneContainerColor(),
    ) { padding ->
        StageDetailBody(
            stageKey,
            graph,
            runSteps,
            initialVisitIndex,
            configuredServerUrl,
            fetchArtifactBytes,
            wide,
            runContext,
            Modifier.padding(padding),
        )
    }
}

@Composable
private fun StageDetailBody(
    stageKey: String,
    graph: Graph,
    runSteps: List<RunStep>,
    initialVisitIndex: Int,
    configuredServerUrl: String,
    fetchArtifactBytes: suspend (String) -> ByteArray?,
    wide: Boolean,
    runContext: Boolean,
    modifier: Modifier = Modifier,
) {
    val text = pipelinesText()
    val stage = graph.stages.firstOrNull { it.key == stageKey }
    // The definition is recomputed when the stage, the graph or the key changes. A key with no
    // stage falls back to the routes that end at it.
    val definition = remember(stage, graph, stageKey) {
        if (stage != null) stageDefinitionFields(stage) else terminalFields(graph, stageKey)
    }
    // Any key with no matching stage is labelled "terminal", and so is every key while the graph
    // is still empty.
    val typeLabel = stage?.let { effectiveStageType(it.type) } ?: "terminal"

    // Selected visit, saved across recomposition and reset per stage.
    var visitIndex by rememberSaveable(stageKey) { mutableIntStateOf(clampVisitIndex(initialVisitIndex, runSteps.size)) }
    // The saved index is clamped again on every composition because the visit list can shrink
    // after it was saved; with a saved 3 and two recorded visits the pane shows index 1. With no
    // visits it is 0, and getOrNull then yields null.
    val selectedVisit = clampVisitIndex(visitIndex, runSteps.size)
    val selectedStep = runSteps.getOrNull(selectedVisit)
    // The run fields are rebuilt only when the selected step changes. The Input and Output filters
    // below are keyed on that same list instance.
    val runFields = remember(selectedStep) { selectedStep?.let { runStepFields(it) }.orEmpty() }
    val headline = headlineFields(runFields)
    val inputFields = remember(runFields) { runFields.filter { it.label == "Input" } }
    val outputFields = remember(runFields) { runFields.filter { it.label == "Output" } }
    val evidenceOnly = evidenceFields(runFields)
    // Section expansion, keyed by stage.
    val expansion = rememberSectionExpansion(
        stageKey,
        initiallyExpanded = setOf(STAGE_DEFINITION_KEY).takeIf { definitionStartsExpanded(runContext) } ?: setOf(),
    )

    DetailTabBody(wide, modifier) { bodyModifier ->
        Column(
            bodyModifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Header: node label and type, then the selected visit's headline fields.
            Text(
                GraphSemantics.nodeLabel(stageKey),
                style = text.screenTitle,
                modifier = Modifier.semantics { heading() },
            )
            StageTypeChip(typeLabel)
            // Visit selector: a stage the run re-entered has several recorded
            // visits; pick which one the body shows. Single-visit stages show
            // no selector.
            if (showVisitTabs(runSteps.size)) {
                // selectedTabIndex uses the clamped index, so it always lies within the tabs built
                // below.
                PrimaryScrollableTabRow(
                    selectedTabIndex = selectedVisit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    containerColor = paneContainerColor(),
                    edgePadding = 0.dp,
                ) {
                    runSteps.forEachIndexed { index, _ ->
                        Tab(
                            selected = index == selectedVisit,
                            onClick = { visitIndex = index },
                            text = {
                                Text(
                                    "Visit ${index + 1}",
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            },
                        )
                    }
                }
            }
            // Headline run fields for the selected visit.
            headline.forEach { StageFieldRow(it) }
            // The fallback line appears only for a key with no matching stage, no selected visit,
            // no headline and no incoming routes, for example a key missing from an empty Graph().
            if (headline.isEmpty() && selectedStep == null && stage == null && definition.isEmpty()) {
                Text("No details recorded for this node.", style = text.meta)
            }

            if (runContext && selectedStep != null) {
                // Sections render in the order of STAGE_RESULT_SECTIONS, not in the order of the
                // when branches.
                STAGE_RESULT_SECTIONS.forEach { section ->
                    when (section) {
                        // Artifacts gets a section whenever a step is selected. Output and Input
                        // get one only when the step recorded a non-empty map.
                        StageResultSection.Artifacts -> StageSection(expansion, section.key) {
                            ArtifactsSection(selectedStep, configuredServerUrl, fetchArtifactBytes)
                        }
                        StageResultSection.Output -> outputFields.takeIf(List<StageField>::isNotEmpty)
                            ?.let { fields -> StageSection(expansion, section.key) { fields.forEach { StageFieldRow(it) } } }
                        StageResultSection.Input -> inputFields.takeIf(List<StageField>::isNotEmpty)
                            ?.let { fields -> StageSection(expansion, section.key) { fields.forEach { StageFieldRow(it) } } }
                    }
                }
                if (evidenceOnly.isNotEmpty()) {
                    // The evidence section has the fixed key "run", so its expansion is tracked
                    // apart from the result sections.
                    StageSection(expansion, "run", "This run") { evidenceOnly.forEach { StageFieldRow(it) } }
                }
            }

            // Static node structure follows the run sections.
            if (definition.isNotEmpty()) {
                // The definition comes after the run sections. A terminal with no incoming routes
                // has an empty definition, so it gets no section at all.
                StageSection(expansion, STAGE_DEFINITION_KEY, STAGE_DEFINITION_TITLE) {
                    definition.forEach { StageFieldRow(it) }
                }
            }
        }
    }
}

/** A collapsible section: a header toggling [key] in [expansion], and [content] while expanded. */
@Composable
private fun StageSection(
    expansion: SectionExpansionState,
    key: String,
    title: String = key.capitalized(),
    content: @Composable () -> Unit,
) {
    val expanded = expansion.isExpanded(key)
    SectionHeader(title, expanded, { expansion.toggle(key) }, containerColor = paneContainerColor())
    if (expanded) {
        content()
    }
}

/**
 * The run-scoped stage-detail host: resolves the run's graph and the stage's
 * recorded visits from [AppViewModel.runDetail] and renders [StageDetailPane]
 * in a run context.
 */
@Composable
fun RunStagePane(
    vm: AppViewModel,
    runId: Long,
    stageKey: String,
    visitIndex: Int,
    onBack: () -> Unit,
    wide: Boolean,
    modifier: Modifier = Modifier,
    covered: Boolean = false,
) {
    val run by vm.runDetail.collectAsStateWithLifecycle()
    val configuredServerUrl by vm.configuredServerUrl.collectAsStateWithLifecycle()
    // A detail loaded for a different run is ignored. The pane then gets no visits and an empty
    // Graph, so it renders the key as a terminal with nothing recorded.
    val detail = run.data?.takeIf { it.id == runId }
    val steps = detail?.steps.orEmpty()
    // The timeline is rebuilt only when the steps list changes. A stage absent from visitsByStage
    // gets an empty visit list.
    val timeline = remember(steps) { runTimeline(steps) }
    val graph = detail?.graph ?: Graph()
    StageDetailPane(
        stageKey = stageKey,
        graph = graph,
        runSteps = timeline.visitsByStage[stageKey].orEmpty(),
        initialVisitIndex = visitIndex,
        configuredServerUrl = configuredServerUrl,
        fetchArtifactBytes = vm::fetchArtifactBytes,
        onBack = onBack,
        wide = wide,
        modifier = modifier,
        covered = covered,
        runContext = true,
    )
}

/**
 * The pipeline-scoped, definition-only stage host, sibling to [RunStagePane]:
 * resolves the exact (pipeline, version) from [AppViewModel.pipelineDetail] and
 * passes no run evidence.
 */
@Composable
fun PipelineStagePane(
    vm: AppViewModel,
    pipelineId: Long,
    version: Int,
    stageKey: String,
    onBack: () -> Unit,
    wide: Boolean,
    modifier: Modifier = Modifier,
    covered: Boolean = false,
) {
    val detailState by vm.pipelineDetail.collectAsStateWithLifecycle()
    // The pipeline id and the version must both match. A detail for another version of the same
    // pipeline is treated like no detail.
    val detail = detailState.data?.takeIf { it.id == pipelineId && it.version == version }
    StageDetailPane(
        stageKey = stageKey,
        graph = detail?.graph ?: Graph(),
        onBack = onBack,
        wide = wide,
        modifier = modifier,
        covered = covered,
        runContext = false,
    )
}

/** One labelled field: a code block for block values, otherwise a key/value row. */
@Composable
fun StageFieldRow(field: StageField) {
    // Block fields render as a titled code block. Other fields render as a key/value row,
    // monospaced when mono is set.
    if (field.block) {
        CodeBlock(field.label, field.value)
    } else {
        KeyValueRow(field.label, field.value, mono = field.mono)
    }
}

/** A small secondary-container chip showing the stage's node type. */
@Composable
fun StageTypeChip(label: String) {
    // A 50 percent corner radius turns the chip into a pill.
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Upper-cases the first character, leaving the rest as is. */
private fun String.capitalized(): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

/**
 * This order decides the order in which the run sections appear in the pane.
 */
val STAGE_RESULT_SECTIONS: List<StageResultSection> = listOf(
    StageResultSection.Artifacts,
    StageResultSection.Output,
    StageResultSection.Input,
)

/** The pane's Back arrow in its top bar. */
@Composable
fun PaneBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}
