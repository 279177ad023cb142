/*
 * Checks the run screens: the Runs history with usage totals, a running run updating through all
 * its tabs, a jump from a timeline row to a stage visit, and the artifacts section with image
 * previews and copied links. Runs are started on the stub server before launch, and most are
 * awaited to their end.
 */
package net.calvevo.pipelines

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubbedApp()

    /**
     * The tabs sit in a scrollable row, so performScrollTo brings an off-screen tab into view
     * before the click.
     */
    private fun tab(title: String) = rule.onNodeWithText(title).performScrollTo().performClick()

    @Test
    fun historyShowsUsageGroupsByDayRefreshesAndOpensARun() {
        stub.awaitEnd(stub.startRun(3, "bonjour"))
        stub.awaitEnd(stub.startRun(2, "fix the TODO"))
        stub.launch()
        rule.onNodeWithContentDescription("Runs").performClick()
        // Runs made during this test fall under the Today group.
        rule.waitForText("Today")
        rule.onNodeWithText("Total").assertExists()
        // Matched by substring, as the total line has a prefix; counts say "runs" even for 1.
        rule.onNodeWithText(": 2 runs", substring = true).assertExists()
        rule.onNodeWithText("Translate: 1 runs, 1 succeeded, 0 failed", substring = true).assertExists()
        rule.onNodeWithText("Lint check: 1 runs, 0 succeeded, 1 failed", substring = true).assertExists()

        // This run ends before Refresh, so the total goes from 2 to 3 runs.
        stub.awaitEnd(stub.startRun(3, "hola"))
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitForText(": 3 runs", substring = true)
        // Index 0 is the first "Translate" node, and opening it shows run 3. Its header uses the
        // singular "1 recorded visit".
        rule.onAllNodesWithText("Translate")[0].performClick()
        rule.waitForText("run 3 · 1 recorded visit · 1 completed visit")
    }

    @Test
    fun runDetailPollsUntilTheEndAndShowsEachTab() {
        // Short steps let the test see the run executing and still reach its end within 20 s.
        stub.server.stepMillis = 400
        val id = stub.startRun(1, "revise it")
        stub.launch()
        rule.openRun("Draft and review")
        rule.waitForText("executing")
        // The screen moves on to succeeded with no Refresh tap, so it updates by itself.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("succeeded")).fetchSemanticsNodes().isNotEmpty() }
        // This input leads to eight visits in all, and every one of them completed.
        rule.onNodeWithText("run $id · 8 recorded visits · 8 completed visits").assertExists()

        rule.onNodeWithText("Graph").performClick()
        rule.waitForDescription("Stage notify, ntfy, tap for details")
        rule.onNodeWithText("Input").performClick()
        rule.waitForDescription("prompt, collapsed")
        rule.onNodeWithContentDescription("prompt, collapsed").performClick()
        // Input values are shown as JSON, so the string keeps its quotes.
        rule.onNodeWithText("\"revise it\"").assertExists()
        rule.onNodeWithText("Output").performClick()
        rule.waitForDescription("text, collapsed")
        tab("Timeline")
        // "draft · visit 2" shows that the draft stage ran more than once.
        rule.waitForText("draft · visit 2")
    }

    @Test
    fun timelineRowOpensThatVisitOfTheStage() {
        stub.awaitEnd(stub.startRun(1, "revise it"))
        stub.launch()
        rule.openRun("Draft and review")
        tab("Evidence")
        // The Evidence tab lists the first step collapsed.
        rule.waitForDescription("Evidence - step 1, draft visit 1, stand-in, collapsed")
        tab("Timeline")
        rule.waitForText("review · visit 1")
        rule.onNodeWithText("review · visit 1").performClick()
        // Tapping the timeline row opens the review stage at visit 1 of 3, with its retry outcome;
        // "Visit 3" selects the last visit.
        rule.waitForText("Visit 3")
        rule.onNodeWithText("1 / 3").assertExists()
        rule.onNodeWithText("retry").assertExists()
        rule.onNodeWithText("Visit 3").performClick()
        // Visit 3 reaches the max_visits of 3 that PipelineJobsTest finds in the raw source, hence
        // "(limit reached)".
        rule.waitForText("3 / 3 (limit reached)")
    }

    @Test
    fun artifactsLoadImagesAndOfferLinksForFiles() {
        val id = stub.awaitEnd(stub.startRun(1, "plain")).id
        stub.launch()
        rule.openRun("Draft and review")
        // The artifacts sit far down a lazy list; scrolling to the item's key brings it into
        // composition.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("run-artifacts")
        rule.onNodeWithText("draft-1.txt").assertExists()
        // [0] is the first artifact's button, which the assertion expects to be draft-1.txt.
        rule.onAllNodesWithContentDescription("Copy link")[0].performClick()
        val clipboard = stub.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The link is built from the stub server's HTTP port, the run id and the file name.
        assertEquals("http://127.0.0.1:${stub.server.port}/artifacts/$id/draft-1.txt", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The image loads over HTTP into its thumbnail, and opens full size.
        rule.waitForDescription("Preview of chart.png")
        // performScrollTo comes before the click, because the thumbnail may lie off screen.
        rule.onNodeWithContentDescription("Preview of chart.png").performScrollTo().performClick()
        // The full-size view uses the bare file name as its description.
        rule.waitForDescription("chart.png")
    }
}
