package net.calvevo.pipelines.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.Input
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.calvevo.pipelines.ui.theme.pipelinesText

/** Widest reading measure for detail sections inside the wide split. */
const val DETAIL_MAX_WIDTH_DP: Int = 840

private const val WIDE_RAIL_WIDTH_DP = 200
private const val SECTION_SWAP_MILLIS = 180

/** Run-detail section set: Summary · Graph · Input · Output · Evidence · Timeline. */
val runDetailTabs: List<DetailTab> =
  listOf(
    DetailTab("summary", "Summary", Icons.Default.Info),
    DetailTab("graph", "Graph", Icons.Default.Hub),
    DetailTab("input", "Input", Icons.AutoMirrored.Filled.Input),
    DetailTab("output", "Output", Icons.AutoMirrored.Filled.Send),
    DetailTab("evidence", "Evidence", Icons.AutoMirrored.Filled.FactCheck),
    DetailTab("steps", "Timeline", Icons.AutoMirrored.Filled.List),
  )

/** Pipeline-detail section set: Summary · Graph · Source. */
val pipelineDetailTabs: List<DetailTab> =
  listOf(
    DetailTab("summary", "Summary", Icons.Default.Info),
    DetailTab("graph", "Graph", Icons.Default.Hub),
    DetailTab("source", "Source", Icons.Default.Code),
  )

/**
 * A Set cannot be stored directly in saved state, so it is saved as an ArrayList of String;
 * restoring drops duplicates.
 */
private val expandedKeysSaver: Saver<Set<String>, ArrayList<String>> =
  Saver(save = { ArrayList(it) }, restore = { it.toSet() })

/** Returns [index] clamped into `0..tabCount-1`; an empty set clamps to `0`. */
fun clampTabIndex(index: Int, tabCount: Int): Int =
  if (tabCount > 0) index.coerceIn(0, tabCount - 1) else 0

/**
 * Selects one full-page section at a time via horizontal tabs on compact and a start-side rail on
 * wide layouts. Nothing is shown for an empty [tabs] list. [selectedIndex] is clamped into range;
 * the caller owns the selection and updates it through [onSelect]. Section state is kept per tab
 * and sections swap with a short crossfade.
 */
@Composable
fun DetailTabs(
  tabs: List<DetailTab>,
  selectedIndex: Int,
  onSelect: (Int) -> Unit,
  wide: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable (index: Int, modifier: Modifier) -> Unit,
) {
  // Must come before clamping, which yields 0 for an empty list and would then index past the end.
  if (tabs.isEmpty()) return
  // A stale index from a longer list would make tabs[index] throw; with 3 tabs, index 5 becomes 2
  // and -1 becomes 0.
  val selected = clampTabIndex(selectedIndex, tabs.size)
  val stateHolder = rememberSaveableStateHolder()
  // Both layouts share this one crossfade and state holder, so switching between wide and compact
  // keeps per-tab state.
  val swap: @Composable (Modifier) -> Unit = { contentModifier ->
    Crossfade(
      targetState = selected,
      modifier = contentModifier,
      animationSpec = tween(durationMillis = SECTION_SWAP_MILLIS),
      label = "section-swap",
    ) { index ->
      // Saved state is keyed by position, so each tab keeps its own saveable state while another
      // is shown; reordering the tab list hands that state to a different tab.
      stateHolder.SaveableStateProvider(index) { content(index, Modifier.fillMaxSize()) }
    }
  }
  if (wide) {
    Row(
      modifier = modifier.fillMaxSize(),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.Start,
    ) {
      Column(
        modifier = Modifier.width(WIDE_RAIL_WIDTH_DP.dp).fillMaxHeight().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // selectableGroup lets accessibility services treat the rail items as one group of tabs;
        // weight gives the list the rail height left after padding.
        Column(
          modifier = Modifier.weight(1f).fillMaxWidth().selectableGroup().padding(vertical = 8.dp),
          verticalArrangement = Arrangement.spacedBy(4.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          tabs.forEachIndexed { index, tab ->
            RailTab(
              tab = tab,
              selected = index == selected,
              onClick = { onSelect(index) },
            )
          }
        }
      }
      VerticalDivider()
      // Takes the width left after the 200dp rail and the divider.
      Box(
        modifier = Modifier.weight(1f).fillMaxHeight(),
        contentAlignment = Alignment.TopStart,
      ) {
        swap(Modifier.fillMaxSize())
      }
    }
  } else {
    Column(
      modifier = modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Zero edge padding puts the first tab flush with the start edge.
      PrimaryScrollableTabRow(selectedTabIndex = selected, edgePadding = 0.dp) {
        tabs.forEachIndexed { index, tab ->
          Tab(
            selected = index == selected,
            onClick = { onSelect(index) },
            text = { Text(text = tab.title) },
          )
        }
      }
      // Weight gives the section the height left below the tab row.
      swap(Modifier.weight(1f).fillMaxWidth())
    }
  }
}

@Composable
private fun RailTab(
  tab: DetailTab,
  selected: Boolean,
  onClick: () -> Unit,
) {
  val text = pipelinesText()
  val contentColor =
    if (selected) {
      MaterialTheme.colorScheme.onSecondaryContainer
    } else {
      MaterialTheme.colorScheme.onSurfaceVariant
    }
  val background = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
  Row(
    modifier =
      Modifier.fillMaxWidth()
        .selectable(selected = selected, role = Role.Tab, onClick = onClick)
        .background(background)
        .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // The title beside the icon already labels the row, so the icon is left undescribed.
    Icon(imageVector = tab.icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = contentColor)
    Text(
      text = tab.title,
      color = contentColor,
      style = text.cardTitle,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}

/**
 * Bounds the active tab width and centers it on wide screens, while filling the available width on
 * compact screens.
 *
 * Provides no internal scrolling or height ownership; it only bounds the width offered to the one
 * non-scrolling tab [content].
 */
@Composable
fun DetailTabBody(
  wide: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable (modifier: Modifier) -> Unit,
) {
  if (wide) {
    Box(
      modifier = modifier.fillMaxSize(),
      contentAlignment = Alignment.TopCenter,
    ) {
      // Width fills up to 840dp; on wider panes TopCenter leaves equal margins on both sides.
      content(Modifier.fillMaxHeight().widthIn(max = DETAIL_MAX_WIDTH_DP.dp).fillMaxWidth())
    }
  } else {
    // The caller's modifier goes to the content here, but to the wrapping Box on wide layouts.
    content(modifier.fillMaxSize())
  }
}

/**
 * Remembers the set of expanded section keys.
 *
 * The set is saved across configuration changes and reset when [inputs] or [initiallyExpanded]
 * change. [initiallyExpanded] seeds the open set.
 */
@Composable
fun rememberSectionExpansion(
  vararg inputs: Any?,
  initiallyExpanded: Set<String> = emptySet(),
): SectionExpansionState {
  val expanded =
    rememberSaveable(*inputs, initiallyExpanded, stateSaver = expandedKeysSaver) {
      mutableStateOf(initiallyExpanded)
    }
  // Keeps one wrapper instance for as long as the same state object is returned.
  return remember(expanded) { SectionExpansionState(expanded) }
}
