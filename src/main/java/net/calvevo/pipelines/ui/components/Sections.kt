package net.calvevo.pipelines.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.calvevo.pipelines.ui.theme.pipelinesText

/**
 * Tappable band-header for a collapsible section. Label on
 * the left, chevron on the right, full-row tap target for accessibility.
 * Used by the LazyColumn sticky header composer below.
 *
 * Default background is `MaterialTheme.colorScheme.background` so the
 * header sticks cleanly over scrolling rows underneath — pass a different
 * `containerColor` if you want it on a card or other elevated surface.
 */
@Composable
fun SectionHeader(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.background,
) {
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 0f else -90f,
        label = "section-chevron",
    )
    // clearAndSetSemantics drops the Text and Icon semantics, so screen readers hear one merged
    // node.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(containerColor) // opaque so the sticky header doesn't show scrolling rows through it
            .clickable(role = Role.Button, onClick = onToggle)
            .clearAndSetSemantics {
                // For example, "Build, collapsed".
                contentDescription = "$title, ${if (expanded) "expanded" else "collapsed"}"
                role = Role.Button
                // This mirrors the clickable action so accessibility services get a state-specific
                // label. Returning true reports the action as handled.
                onClick(label = if (expanded) "Collapse $title" else "Expand $title") {
                    onToggle()
                    true
                }
            },
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight makes the title take the leftover width, so a long title is ellipsized
            // rather than pushing the chevron off the row.
            Text(
                text = title,
                style = pipelinesText().sectionHeader,
                modifier = Modifier.weight(1f),
                // Single line, clipped with an ellipsis.
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Chevron points right when collapsed, down when expanded.
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.rotate(rotation),
            )
        }
        // The divider sits inside the Column, so it sticks with the header and is part of the tap
        // target.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/**
 * Helper that emits a sticky [SectionHeader] followed (when [expanded])
 * by the [content]. The sticky header's key is [key] prefixed with `section-`.
 */
@OptIn(ExperimentalFoundationApi::class)
@Suppress("LongParameterList")
fun LazyListScope.collapsibleSection(
    title: String,
    key: Any,
    expanded: Boolean,
    onToggle: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    // The header key is built from key's string form, so 1 and "1" give the same key. Each section
    // needs a key distinct from the others and from any content item key, or the lazy list will
    // see duplicate keys.
    stickyHeader(key = "section-$key") {
        SectionHeader(title = title, expanded = expanded, onToggle = onToggle)
    }
    // A collapsed section emits only its header. The content lambda is not run, so its items leave
    // the list entirely.
    if (expanded) {
        content()
    }
}
