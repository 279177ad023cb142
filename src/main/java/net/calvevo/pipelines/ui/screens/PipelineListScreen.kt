/*
 * Shows the server's pipelines as a searchable list and reports a tapped row back through onOpen.
 * PipelineListScreen collects the view model's pipelines state, starts a refresh on entry, and
 * filters the loaded summaries by a local query before handing each one to PipelineRow. Loading
 * and error placeholders appear only while no data exists. Once data has loaded, a later error is
 * shown as text under the list instead of replacing it. When covered is true, only a PaneIdentity
 * with a count is drawn.
 */
package net.calvevo.pipelines.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.calvevo.pipelines.data.protocol.PipelineSummary
import net.calvevo.pipelines.ui.AppViewModel
import net.calvevo.pipelines.ui.components.EmptyState
import net.calvevo.pipelines.ui.components.ErrorState
import net.calvevo.pipelines.ui.components.ListRow
import net.calvevo.pipelines.ui.components.LoadingState
import net.calvevo.pipelines.ui.components.PaneIdentity
import net.calvevo.pipelines.ui.theme.pipelinesText

@Composable
fun PipelineListScreen(
    vm: AppViewModel,
    onOpen: (pipelineId: Long, version: Int) -> Unit,
    modifier: Modifier = Modifier,
    selectedId: Long? = null,
    covered: Boolean = false,
) {
    val state by vm.pipelines.collectAsStateWithLifecycle()
    // The query lives only in this composable, so it survives recomposition but resets when the
    // screen leaves composition.
    var query by remember { mutableStateOf("") }
    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // every recomposition or query change.
    LaunchedEffect(Unit) { vm.refreshPipelines() }

    if (covered) {
        // Null data counts as zero, which drops the subtitle; three pipelines give "3 on this
        // server".
        val count = state.data?.size ?: 0
        PaneIdentity(
            title = "Pipelines",
            subtitle = if (count > 0) "$count on this server" else null,
            modifier = modifier.fillMaxSize(),
        )
        // This return comes after the effect above is launched, so a covered pane still triggers a
        // refresh.
        return
    }

    Scaffold(
        modifier = modifier,
        topBar = { TopAppBar(title = { Text("Pipelines") }, actions = { PipelineListActions(vm) }) },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                label = { Text("Search") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Search") },
                singleLine = true,
            )
            when {
                // Loading without data takes priority over an error. Once data exists, neither
                // placeholder shows, so a refresh keeps the old list visible.
                state.loading && state.data == null -> LoadingState("Loading pipelines\u2026")
                // Retry calls the same refresh as the toolbar button and the entry effect.
                state.error != null && state.data == null -> ErrorState(state.error!!, onRetry = vm::refreshPipelines)
                else -> {
                    // This is a case-insensitive substring match, and an empty query keeps every
                    // name; for example, "etl" matches "Nightly ETL".
                    val list = state.data.orEmpty().filter { it.name.contains(query, ignoreCase = true) }
                    // A blank query means the server has none, while a non-blank query means
                    // nothing matched, so the message names the query.
                    if (list.isEmpty()) {
                        EmptyState(
                            if (query.isBlank()) "No pipelines are defined on this server."
                            else "No pipelines match \"$query\".",
                            Modifier.weight(1f),
                        )
                    } else {
                        LazyColumn(
                            // Weight leaves room for a refresh error below the list.
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(vertical = 8.dp),
                        ) {
                            // Keying by id keeps each row's identity when filtering shifts
                            // positions, so ids must be unique within the list.
                            items(list, key = { it.id }) { pipeline ->
                                PipelineRow(pipeline, pipeline.id == selectedId) {
                                    // Both id and version are passed so the opened view can target
                                    // the version shown in the row.
                                    onOpen(pipeline.id, pipeline.version)
                                }
                            }
                        }
                    }
                }
            }
            // A refresh error while older data is still shown appears below the list.
            if (state.error != null && state.data != null) {
                Text(state.error!!, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable
private fun PipelineRow(pipeline: PipelineSummary, selected: Boolean, onClick: () -> Unit) {
    val text = pipelinesText()
    ListRow(selected, onClick, leading = { PipelineIcon() }) {
        Text(pipeline.name, style = text.cardTitle, maxLines = 1,
            overflow = TextOverflow.Ellipsis, softWrap = false)
        // Every line is single-line with an ellipsis, so long names or metadata never make a row
        // taller.
        Text(
            "id ${pipeline.id} \u00b7 v${pipeline.version} \u00b7 ${pipeline.stages} stages",
            style = text.meta, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
        )
        // The update line is left out when the timestamp is blank, so a row has either two or
        // three lines.
        if (pipeline.updatedAt.isNotBlank()) {
            Text("updated ${pipeline.updatedAt}", style = text.meta, maxLines = 1,
                overflow = TextOverflow.Ellipsis, softWrap = false)
        }
    }
}

@Composable
private fun PipelineListActions(vm: AppViewModel) {
    IconButton(onClick = vm::refreshPipelines) { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
}

@Composable
private fun PipelineIcon() {
    // The icon is decorative, so it has no content description; the row's texts carry the meaning.
    Icon(Icons.Default.AccountTree, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}
