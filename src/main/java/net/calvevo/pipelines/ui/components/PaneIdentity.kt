/*
 * Draws a title, with an optional subtitle below it, centered in whatever space the caller gives,
 * using styles taken from pipelinesText().
 */
package net.calvevo.pipelines.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.calvevo.pipelines.ui.theme.pipelinesText

@Composable
fun PaneIdentity(
  title: String,
  subtitle: String? = null,
  modifier: Modifier = Modifier,
) {
  val text = pipelinesText()
  // fillMaxSize is applied after the caller's modifier, so the box takes all the space it is
  // allowed and the column sits in its middle.
  Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Column(
      Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      // Long titles stop at three lines and end in an ellipsis.
      Text(
        title,
        style = text.cardTitle,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 3,
      )
      // A null, empty or whitespace-only subtitle is left out entirely, so spacedBy adds no 4 dp
      // gap under the title.
      if (!subtitle.isNullOrBlank()) {
        Text(
          subtitle,
          style = text.meta,
          textAlign = TextAlign.Center,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
        )
      }
    }
  }
}
