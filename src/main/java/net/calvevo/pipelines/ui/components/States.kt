/*
 * Supplies three full-pane placeholders, for loading, error and empty. Each fills its parent with
 * 24.dp padding and centres its content, and the caller's modifier is applied before fillMaxSize.
 */
package net.calvevo.pipelines.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.calvevo.pipelines.ui.theme.pipelinesText

/** A full-pane spinner with what is loading. */
@Composable
fun LoadingState(message: String, modifier: Modifier = Modifier) {
    // spacedBy with CenterVertically both puts 12.dp between the spinner and the message and
    // centres the pair in the pane.
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        // The meta style gives the message the muted onSurfaceVariant color.
        Text(message, style = pipelinesText().meta)
    }
}

/** A full-pane failure with its message and a Retry button. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // TextAlign.Center keeps a wrapped multi-line message centred, and the theme's error color
        // marks it as a failure.
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        // Retry only calls onRetry; reloading is left to the caller.
        Button(onClick = onRetry) { Text("Retry") }
    }
}

/** A full-pane notice that there is nothing to show. */
@Composable
fun EmptyState(message: String, modifier: Modifier = Modifier) {
    // A Box is enough here, since there is a single child to centre.
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(message, style = pipelinesText().meta, textAlign = TextAlign.Center)
    }
}
