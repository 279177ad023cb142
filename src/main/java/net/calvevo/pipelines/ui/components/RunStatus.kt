/*
 * Turns raw run-status text into a RunState value and draws it as a tinted icon or a pill-shaped
 * chip. runStateOf normalizes the text first. runStateColor and runStateIcon each map a state to
 * its look, and their when expressions have no else branch, so a new RunState value needs a branch
 * in both. StatusChip computes the color once and passes it down to RunStatusIcon, so the icon,
 * text and background always match.
 */
package net.calvevo.pipelines.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.calvevo.pipelines.ui.theme.pipelinesText

/**
 * Trimming and lowercasing come first, so " Cancelled " becomes "cancelled" and maps to Canceled;
 * several spellings map to one state, and any unmatched text such as "pending" falls to Unknown.
 */
internal fun runStateOf(status: String): RunState =
    when (status.trim().lowercase()) {
        "active" -> RunState.Active
        "success", "completed", "done", "succeeded" -> RunState.Succeeded
        "failed", "error" -> RunState.Failed
        "interrupted" -> RunState.Interrupted
        "canceled", "cancelled" -> RunState.Canceled
        "queued" -> RunState.Queued
        "running" -> RunState.Running
        else -> RunState.Unknown
    }

/**
 * The colors are read from MaterialTheme, so this only works inside a composition. Failed and
 * Interrupted share the error color, and Canceled and Unknown share a muted one, so those pairs
 * differ only by icon and label.
 */
@Composable
internal fun runStateColor(state: RunState): Color =
    when (state) {
        RunState.Running, RunState.Active -> MaterialTheme.colorScheme.primary
        RunState.Queued -> MaterialTheme.colorScheme.secondary
        RunState.Succeeded -> MaterialTheme.colorScheme.tertiary
        RunState.Failed, RunState.Interrupted -> MaterialTheme.colorScheme.error
        RunState.Canceled, RunState.Unknown -> MaterialTheme.colorScheme.onSurfaceVariant
    }

internal fun runStateIcon(state: RunState): ImageVector =
    when (state) {
        RunState.Running -> Icons.AutoMirrored.Filled.DirectionsRun
        RunState.Active -> Icons.Default.Bolt
        RunState.Queued -> Icons.Default.Schedule
        RunState.Succeeded -> Icons.Default.CheckCircle
        RunState.Failed -> Icons.Default.Error
        RunState.Interrupted -> Icons.Default.PauseCircle
        RunState.Canceled -> Icons.Default.Cancel
        RunState.Unknown -> Icons.AutoMirrored.Filled.HelpOutline
    }

/** Icon-only run state. */
@Composable
fun RunStatusIcon(
    state: RunState,
    contentDescription: String? = state.label,
    modifier: Modifier = Modifier,
    tint: Color = runStateColor(state),
) {
    // By default the description is the state's label and the tint is its theme color; callers may
    // pass null to make the icon decorative.
    Icon(
        imageVector = runStateIcon(state),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/** Icon plus a readable label, on a translucent tint of the state's color. */
@Composable
fun StatusChip(
    label: String,
    state: RunState,
    modifier: Modifier = Modifier,
) {
    // This one color tints the background, the icon and the text alike.
    val tint = runStateColor(state)
    // The clip comes before the background so the fill gets 50% rounded pill ends, and the padding
    // comes after it so the spacing sits inside the 0.16-alpha fill.
    Row(
        modifier =
            modifier
                .clip(RoundedCornerShape(percent = 50))
                .background(tint.copy(alpha = 0.16f))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The icon is shrunk to 14dp to sit beside the label text, and the caller's label serves
        // as its description.
        RunStatusIcon(
            state = state,
            contentDescription = label,
            modifier = Modifier.size(14.dp),
            tint = tint,
        )
        Text(
            text = label,
            style = pipelinesText().label,
            color = tint,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * A shortcut for when the chip should show the state's own label.
 */
@Composable
fun RunStatusChip(
    state: RunState,
    modifier: Modifier = Modifier,
) = StatusChip(label = state.label, state = state, modifier = modifier)
