/*
 * Provides the shared row layout for lists. A tap anywhere on the row calls onClick, the leading
 * slot sits at the start, and the caller's lines stack in a column.
 */
package net.calvevo.pipelines.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A tappable list row: a leading icon beside a column of lines; the selected row is tinted. */
@Composable
fun ListRow(
    selected: Boolean,
    onClick: () -> Unit,
    leading: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. background is outside clickable, so the ripple draws over the
    // tint. padding is inside clickable, so the padded area also takes taps.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // weight(1f) lets the column fill the width left after the leading slot. content runs in
        // ColumnScope, so callers can use that scope's modifiers.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), content = content)
    }
}
