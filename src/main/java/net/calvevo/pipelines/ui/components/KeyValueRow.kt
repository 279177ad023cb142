/*
 * Lays out one labelled value, with the label in a fixed-width column and the value filling the
 * rest of the row.
 */
package net.calvevo.pipelines.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.calvevo.pipelines.ui.theme.pipelinesText

/** A label and its value on one row; [mono] sets the value in the monospaced style. */
@Composable
fun KeyValueRow(label: String, value: String, mono: Boolean = false) {
    val text = pipelinesText()
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The fixed 112.dp label width lines values up across stacked rows; a longer label wraps
        // within that width.
        Text(label, style = text.meta, modifier = Modifier.width(112.dp))
        // weight(1f) hands the value all the remaining width, where it wraps.
        Text(value, style = if (mono) text.mono else text.body, modifier = Modifier.weight(1f))
    }
}
