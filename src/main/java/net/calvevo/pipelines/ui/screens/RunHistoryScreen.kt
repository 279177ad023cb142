/*
 * Renders a list of pipeline runs grouped by local calendar day, with an optional usage card above
 * the runs and an inline error below them. RunHistoryScreen collects the view model's run state,
 * requests a refresh once on entry, then shows one of four things: a compact identity pane when
 * covered, a full-screen loading or error state while there is no data, or RunHistoryContent.
 * RunHistoryContent filters the runs by pipeline and calls groupRunsByDay, which sorts with
 * runDate and labels with dayLabel. Both helpers parse ISO offset timestamps into the device's
 * default zone. Each row joins the run's status, a progress line and a meta line built from its
 * id, start time and duration.
 */
package net.calvevo.pipelines.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import net.calvevo.pipelines.data.protocol.RunSummary
import net.calvevo.pipelines.data.protocol.UsageStats
import net.calvevo.pipelines.ui.AppViewModel
import net.calvevo.pipelines.ui.formatDuration
import net.calvevo.pipelines.ui.visitCount
import net.calvevo.pipelines.ui.components.ListRow
import net.calvevo.pipelines.ui.components.PaneIdentity
import net.calvevo.pipelines.ui.components.RunState
import net.calvevo.pipelines.ui.components.RunStatusChip
import net.calvevo.pipelines.ui.components.RunStatusIcon
import net.calvevo.pipelines.ui.components.runStateColor
import net.calvevo.pipelines.ui.components.runStateOf
import net.calvevo.pipelines.ui.components.ErrorState
import net.calvevo.pipelines.ui.components.LoadingState
import net.calvevo.pipelines.ui.theme.PipelinesTextStyles
import net.calvevo.pipelines.ui.theme.pipelinesText

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RunHistoryScreen(
    vm: AppViewModel,
    onOpenRun: (Long) -> Unit,
    modifier: Modifier = Modifier,
    filterPipelineId: Long? = null,
    selectedRunId: Long? = null,
    covered: Boolean = false,
) {
    // State exposes loading, data and error together, and data survives a failed reload, so the
    // branches below can tell a first load from a refresh.
    val state by vm.runs.collectAsStateWithLifecycle()
    // Keyed on Unit, so this fires once each time the screen enters composition. Changing
    // filterPipelineId does not refetch, because filtering happens locally.
    LaunchedEffect(Unit) { vm.refreshRuns() }

    // This check comes after the LaunchedEffect, so a covered screen still refreshes. With 3
    // matching runs the subtitle reads "3 recorded". A count of 0 is dropped by takeIf, which
    // leaves the subtitle null.
    if (covered) {
        PaneIdentity(
            title = if (filterPipelineId == null) "Runs" else "Runs for this pipeline",
            subtitle = state.data?.runs?.count { filterPipelineId == null || it.pipelineId == filterPipelineId }
                ?.takeIf { it > 0 }?.let { "$it recorded" },
            modifier = modifier.fillMaxSize(),
        )
        return
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(title = { RunHistoryTitle(filterPipelineId) }, actions = {
                RunHistoryActions(vm)
            })
        },
    ) { padding ->
        when {
            // The spinner takes the whole screen only when nothing is cached. A reload with data
            // present keeps the list on screen.
            state.loading && state.data == null -> LoadingState("Loading runs…", Modifier.padding(padding))
            // An error with cached data falls through to the else branch. That branch shows the
            // stale list and passes the message on as refreshError.
            state.error != null && state.data == null -> ErrorState(state.error!!, vm::refreshRuns, Modifier.padding(padding))
            else -> RunHistoryContent(
                usage = state.data?.usage,
                runs = state.data?.runs ?: emptyList(),
                filterPipelineId = filterPipelineId,
                selectedRunId = selectedRunId,
                refreshError = state.error,
                onOpenRun = onOpenRun,
                modifier = Modifier.padding(padding),
            )
        }
    }
}

/**
 * stickyHeader is an experimental foundation API, hence the opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RunHistoryContent(
    usage: UsageStats?,
    runs: List<RunSummary>,
    filterPipelineId: Long?,
    selectedRunId: Long?,
    refreshError: String?,
    onOpenRun: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The groups are recomputed only when runs or the filter change. "Today" and "Yesterday"
    // therefore reflect the date at the last computation, not the current date.
    val groups = remember(runs, filterPipelineId) {
        val filtered = if (filterPipelineId != null) runs.filter { it.pipelineId == filterPipelineId } else runs
        val zone = ZoneId.systemDefault()
        groupRunsByDay(filtered, LocalDate.now(zone), zone)
    }

    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        // The usage card is the first item. When usage is null it is left out.
        usage?.let { item(key = "usage") { UsageMetrics(it, Modifier.padding(16.dp)) } }
        // The list is empty both when there are no runs and when none match the pipeline filter.
        if (groups.isEmpty()) {
            item(key = "runs-empty") { EmptyRuns(Modifier.padding(16.dp)) }
        } else {
            groups.forEach { group ->
                stickyHeader(key = "day-${group.label}") {
                    DayHeader(group.label)
                }
                // LazyColumn requires keys to be unique across the whole list, so each run id must
                // appear only once in runs.
                items(group.runs, key = { "run-${it.id}" }) { run ->
                    RunRow(
                        run = run,
                        selected = run.id == selectedRunId,
                        onClick = { onOpenRun(run.id) },
                    )
                }
            }
        }
        // The refresh error goes after every run, so the stale list stays readable above it.
        refreshError?.let { item(key = "runs-error") { InlineError(it, Modifier.padding(16.dp)) } }
    }
}

/**
 * Group [runs] by the day each one started, newest day first and newest first
 * inside each day. [today] decides which days are labelled `Today` and
 * `Yesterday`. Runs whose start time is missing or unparseable fall into a
 * trailing `Unknown date` group.
 */
fun groupRunsByDay(runs: List<RunSummary>, today: LocalDate, zone: ZoneId): List<RunDayGroup> {
    // runDate returns null for bad timestamps, and a descending comparison sorts null last, so
    // unknown dates trail. Within one day the raw strings are compared, so a run at "T14:05"
    // precedes one at "T09:30" when both use the same offset.
    val sorted = runs.sortedWith(
        compareByDescending<RunSummary> { runDate(it.createdAt, zone) }
            .thenByDescending { it.createdAt },
    )
    // groupBy keeps the order in which each label first appears, so the groups come out in the
    // sorted order above.
    return sorted.groupBy { dayLabel(it.createdAt, today, zone) }
        .map { (label, group) -> RunDayGroup(label, group) }
}

/** The display label for the day a run began: `Today`, `Yesterday`, or a date. */
fun dayLabel(createdAt: String, today: LocalDate, zone: ZoneId): String {
    // An unparseable or blank timestamp yields the fallback label instead of an exception.
    val date = runDate(createdAt, zone) ?: return "Unknown date"
    // The cases match by LocalDate equality, so the time of day plays no part once the date has
    // been converted.
    return when (date) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> date.format(DAY_FORMAT)
    }
}

/** The local calendar day [createdAt] began on, or null when missing/unparseable. */
private fun runDate(createdAt: String, zone: ZoneId): LocalDate? {
    // A blank string skips parsing entirely. runCatching still catches strings that lack an
    // offset, such as "T10:00" with no "Z", and those return null.
    if (createdAt.isBlank()) return null
    // Converting to the zone can move the day. For example, 23:30Z read in a UTC+2 zone becomes
    // 01:30 on the following local day.
    return runCatching { OffsetDateTime.parse(createdAt).atZoneSameInstant(zone).toLocalDate() }.getOrNull()
}

/**
 * Day of month without padding, short month name and four-digit year. The month text follows the
 * default locale.
 */
private val DAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")
/**
 * The run start leaves out the year, because the day header already gives the full date.
 */
private val START_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM HH:mm")

@Composable
private fun DayHeader(label: String) {
    // The opaque background stops rows that scroll beneath the sticky header from showing through
    // it.
    Text(
        label,
        style = pipelinesText().sectionHeader,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/**
 * FlowRow needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun UsageMetrics(usage: UsageStats, modifier: Modifier = Modifier) {
    val text = pipelinesText()
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                Metric("Total", usage.total.toString(), MaterialTheme.colorScheme.onSurface, text)
                // The average appears only when it is positive. toLong truncates it, so 90.9
                // seconds is formatted as 90.
                if (usage.averageSeconds > 0.0) {
                    Metric("Average", formatDuration(usage.averageSeconds.toLong()), MaterialTheme.colorScheme.onSurfaceVariant, text)
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                usageDetails(usage, text)
            }
        }
    }
}

/**
 * A value stacked above its label, tinted by the colour the caller passes in.
 */
@Composable
private fun Metric(label: String, value: String, color: Color, text: PipelinesTextStyles) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(value, style = text.screenTitle, color = color)
        Text(label, style = text.meta)
    }
}

@Composable
private fun RunRow(run: RunSummary, selected: Boolean, onClick: () -> Unit) {
    val text = pipelinesText()
    // The status is mapped once, and that state drives the icon, the chip and the diagnostic
    // colour.
    val state = runStateOf(run.status)
    ListRow(
        selected = selected,
        onClick = onClick,
        leading = { RunStatusIcon(state, null, Modifier.size(20.dp)) },
        content = {
            // The pipeline name, with its version beside it on the same line.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) lets the name take the leftover width. A long name ellipsizes while
                // the version chip stays visible.
                Text(
                    run.name,
                    style = text.cardTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                VersionChip("v${run.version}")
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RunStatusChip(state)
                if (run.executing) {
                    // The small spinner appears only while the run is executing.
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                }
                Text(progressText(run), style = text.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(metaText(run), style = text.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (run.diagnostic.isNotBlank()) {
                // Diagnostics use the error colour only for failed runs. Other states use the
                // muted variant colour.
                Text(
                    run.diagnostic,
                    style = text.meta,
                    color = if (state == RunState.Failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
    )
}

/**
 * A small monochrome pill showing a pipeline version (`v18`).
 */
@Composable
private fun VersionChip(version: String) {
    // RoundedCornerShape(50) rounds by 50 percent of the height, which gives pill-shaped ends.
    val text = pipelinesText()
    val onVariant = MaterialTheme.colorScheme.onSurfaceVariant
    Text(
        version,
        style = text.label,
        color = onVariant,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

private fun progressText(run: RunSummary): String = buildString {
    append(visitCount(run.completedSteps, "completed"))
    // A blank stage adds nothing, so the line holds only the completed count.
    if (run.currentStage.isNotBlank()) append(" · stage ${run.currentStage}")
}

/**
 * Produces text such as "run 42 · <start> · <duration>". Each optional part is skipped when its
 * helper returns null.
 */
private fun metaText(run: RunSummary): String = buildString {
    append("run ${run.id}")
    formatRunStart(run.createdAt)?.let { append(" · $it") }
    formatDuration(run.createdAt, run.finishedAt)?.let { append(" · $it") }
}

/** Short local start time for the run list, e.g. `21 Oct 14:32`. */
private fun formatRunStart(createdAt: String): String? {
    // Same parsing rules as runDate, but this formats a time. A failure omits the start segment
    // instead of throwing.
    if (createdAt.isBlank()) return null
    return runCatching {
        OffsetDateTime.parse(createdAt).atZoneSameInstant(ZoneId.systemDefault()).format(START_FORMAT)
    }.getOrNull()
}

@Composable
private fun RunHistoryTitle(filterPipelineId: Long?) {
    // The bar shows the raw pipeline id. The covered pane uses generic wording instead.
    Text(if (filterPipelineId == null) "Runs" else "Runs of pipeline $filterPipelineId")
}

@Composable
private fun RunHistoryActions(vm: AppViewModel) {
    // Uses the same refresh call as the error state's retry.
    IconButton(onClick = vm::refreshRuns) { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
}

@Composable
private fun EmptyRuns(modifier: Modifier = Modifier) {
    Text("No runs recorded yet.", style = pipelinesText().meta, modifier = modifier)
}

@Composable
private fun InlineError(message: String, modifier: Modifier = Modifier) {
    Text(message, color = MaterialTheme.colorScheme.error, modifier = modifier)
}

/** The usage figures under the totals: runs by status, then per pipeline and per day. */
@Composable
private fun usageDetails(usage: UsageStats, text: PipelinesTextStyles) {
    // Five status counts, each tinted with the colour that runStateColor gives its state.
    Metric("Succeeded", usage.succeeded.toString(), runStateColor(RunState.Succeeded), text)
    Metric("Failed", usage.failed.toString(), runStateColor(RunState.Failed), text)
    Metric("Canceled", usage.canceled.toString(), runStateColor(RunState.Canceled), text)
    Metric("Interrupted", usage.interrupted.toString(), runStateColor(RunState.Interrupted), text)
    Metric("Active", usage.active.toString(), runStateColor(RunState.Active), text)
    usage.pipelines.forEach { p ->
        val average = if (p.averageSeconds > 0.0) " · avg ${formatDuration(p.averageSeconds.toLong())}" else ""
        Text("${p.name}: ${p.total} runs, ${p.succeeded} succeeded, ${p.failed} failed$average", style = text.meta)
    }
    // Days are listed in the order UsageStats supplies them. No sorting happens here.
    usage.days.forEach { day -> Text("${day.date}: ${day.runs} runs", style = text.meta) }
}
