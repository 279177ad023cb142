/*
 * Renders the summary block for one pipeline run as a padded, full-width column: a title, a status
 * row, a one-line count summary, labelled key-value rows and a diagnostic code block. All values
 * come from the given RunDetail, and the precomputed RunState styles the chip. The composable
 * keeps no state of its own.
 */
package net.calvevo.pipelines.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.calvevo.pipelines.data.protocol.RunDetail
import net.calvevo.pipelines.ui.formatDuration
import net.calvevo.pipelines.ui.visitCount
import net.calvevo.pipelines.ui.components.CodeBlock
import net.calvevo.pipelines.ui.components.KeyValueRow
import net.calvevo.pipelines.ui.components.RunState
import net.calvevo.pipelines.ui.components.StatusChip
import net.calvevo.pipelines.ui.theme.PipelinesTextStyles

@Composable
internal fun RunSummaryItem(run: RunDetail, text: PipelinesTextStyles, state: RunState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(run.name, style = text.screenTitle)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // When run.status is blank or only whitespace, the chip label falls back to the label
            // of the passed-in state.
            StatusChip(
                label = run.status.ifBlank { state.label },
                state = state,
            )
            // The outcome and executing markers appear only when present, so the row may hold just
            // the chip.
            if (run.outcome.isNotBlank()) {
                Text("outcome ${run.outcome}", style = text.meta)
            }
            if (run.executing) {
                Text("executing", style = text.meta)
            }
        }
        Text(
            buildString {
                append("run ${run.id}")
                // The recorded count is the length of run.steps, while the completed count below
                // is read directly from run.completedSteps.
                append(" · ${visitCount(run.steps.size, "recorded")}")
                append(" · ${visitCount(run.completedSteps, "completed")}")
            },
            style = text.meta,
        )

        KeyValueRow("Pipeline", "id ${run.pipelineId} · v${run.version}")
        KeyValueRow("Stage", run.currentStage)
        KeyValueRow("Workspace", run.workspace)
        KeyValueRow("Content hash", run.contentHash, mono = true)
        KeyValueRow("Started", run.createdAt)
        KeyValueRow("Finished", run.finishedAt)
        // formatDuration can return null, and an empty string is passed instead.
        KeyValueRow(
            "Duration",
            formatDuration(run.createdAt, run.finishedAt) ?: "",
        )
        // A retryOf of zero or less becomes an empty value; 42 becomes "run 42".
        KeyValueRow("Retry of", run.retryOf.takeIf { it > 0 }?.let { "run $it" } ?: "")
        CodeBlock(title = "Diagnostic", content = run.diagnostic, modifier = Modifier.padding(top = 8.dp))
    }
}
