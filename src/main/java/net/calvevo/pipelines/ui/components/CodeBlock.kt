/*
 * Draws a labelled code panel: the title sits above a tinted, rounded surface that holds
 * monospaced text on unwrapped lines.
 */
package net.calvevo.pipelines.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.calvevo.pipelines.ui.theme.pipelinesText

/** A titled block of monospaced text that scrolls sideways rather than wrapping. */
@Composable
fun CodeBlock(title: String, content: String, modifier: Modifier = Modifier) {
    val text = pipelinesText()
    // The caller's modifier comes first, so its own size or padding wraps this 4.dp vertical
    // padding. spacedBy puts 4.dp between the title and the panel.
    Column(modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = text.label)
        Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh, shape = RoundedCornerShape(8.dp)) {
            // softWrap = false keeps each line whole, and horizontalScroll lets it run past the
            // panel. fillMaxWidth comes before the scroll, so the visible width is the panel's.
            // The padding comes after the scroll, so the 8.dp margin scrolls with the text.
            Text(
                content,
                style = text.mono,
                softWrap = false,
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
            )
        }
    }
}
