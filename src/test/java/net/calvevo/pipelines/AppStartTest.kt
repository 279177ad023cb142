/*
 * Checks the first screen after launch with no server configured: the title, the three navigation
 * destinations and the not-connected state.
 */
package net.calvevo.pipelines

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsPipelinesWithPillAndBanner() {
        // onNodeWithText fails when more than one node matches, so this check also requires the
        // text to appear exactly once.
        rule.onNodeWithText("Pipelines").assertExists()
        for (destination in listOf("Pipelines", "Runs", "Settings")) {
            rule.onNodeWithContentDescription(destination).assertExists()
        }
        // This is the headline ConnectionBanner shows for the Idle state.
        rule.onNodeWithText("Not connected").assertExists()
        // The banner's Retry, and the not-connected list's own.
        rule.onAllNodesWithText("Retry").assertCountEquals(2)
    }
}
