/*
 * Renders a status strip for any connection state except Connected. It picks a headline from the
 * state, shows the configured server URL or a hint, and passes Retry taps to the caller.
 */
package net.calvevo.pipelines.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.calvevo.pipelines.data.transport.ConnectionState
import net.calvevo.pipelines.ui.theme.pipelinesText

/**
 * The banner shown above every screen while the connection is not [ConnectionState.Connected]:
 * what the connection is doing, the configured server, and Retry. It pads for the status bar.
 */
@Composable
fun ConnectionBanner(state: ConnectionState, configuredUrl: String, onRetry: () -> Unit) {
    // Connected returns from the composable before anything is emitted, so the banner takes no
    // space. Disconnected with message "timeout" and retrying true reads "Disconnected: timeout ·
    // retrying"; with retrying false the suffix is an empty string.
    val headline = when (state) {
        is ConnectionState.Connected -> return
        is ConnectionState.Idle -> "Not connected"
        is ConnectionState.Connecting -> "Connecting (attempt ${state.attempt})…"
        is ConnectionState.Disconnected ->
            "Disconnected: ${state.message}" + if (state.retrying) " · retrying" else ""
    }
    val text = pipelinesText()
    // The label line sets no color of its own, so it takes onErrorContainer from contentColor.
    // Only pipelinesText's meta style carries a fixed color.
    Surface(color = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer) {
        // The status-bar inset is padding inside the Surface, so the tint also fills the area
        // behind the status bar.
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width the Retry button does not take, which keeps
            // the button at the end.
            Column(Modifier.weight(1f)) {
                Text(headline, style = text.cardTitle)
                // A blank URL, including one of whitespace only, shows the Settings hint instead.
                Text(configuredUrl.ifBlank { "Set the server URL in Settings." }, style = text.label)
            }
            TextButton(onClick = onRetry) { Text("Retry") }
        }
    }
}
