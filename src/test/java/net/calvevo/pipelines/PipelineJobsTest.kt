/*
 * Exercises the pipeline screens against the stub server. The tests cover the filtered list, the
 * list's error and retry path, the detail tabs with clipboard copy, opening a stage from the
 * graph, and the start-run dialog. Each test launches through StubbedApp, some with an empty
 * server URL or an empty workspace.
 */
package net.calvevo.pipelines

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipelineJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubbedApp()

    /**
     * Launches the app, then opens the pipeline that the graph, source and start-run tests use.
     */
    private fun openDraftAndReview() {
        stub.launch()
        rule.openPipeline("Draft and review")
    }

    @Test
    fun listShowsRowsAndFiltersByName() {
        stub.launch()
        // Each row shows the id, the version and the stage count of the latest version.
        rule.waitForText("id 1 · v2 · 4 stages")
        rule.onNodeWithText("Lint check").assertExists()
        rule.onNodeWithText("updated 2026-12-05T14:00:00+00:00").assertExists()
        // The search field is the only node with a set-text action. "LINT" still matches "Lint
        // check", so the filter ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("LINT")
        rule.onNodeWithText("Draft and review").assertDoesNotExist()
        rule.onNodeWithText("Lint check").assertExists()
        // Replacement rather than input, so the query becomes "zzz" instead of "LINTzzz".
        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        rule.onNodeWithText("No pipelines match \"zzz\".").assertExists()
    }

    @Test
    fun listWithoutAConnectionShowsTheErrorAndRetries() {
        // An empty server URL leaves the app unconnected from the start.
        stub.launch(serverUrl = "")
        rule.waitForText("Not connected. Check the server URL, then reconnect.")
        // The banner's Retry reconnects to the now saved server; then the list's own Retry reloads.
        stub.app.settings.setServerUrl(stub.url)
        // Index 0 is the banner's button, because the banner comes before the list in the
        // semantics tree.
        rule.onAllNodesWithText("Retry")[0].performClick()
        // A single Retry left means the banner has gone, which happens only in the Connected
        // state.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Retry").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Retry").performClick()
        rule.waitForText("Lint check")
        // A failed refresh keeps the list and shows its message below it.
        stub.app.repository.disconnect()
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitForText("Not connected. Check the server URL, then reconnect.")
        rule.onNodeWithText("Not connected. Check the server URL, then reconnect.").assertIsDisplayed()
        rule.onNodeWithText("Draft and review").assertIsDisplayed()
    }

    @Test
    fun detailShowsSummaryGraphAndSource() {
        openDraftAndReview()
        // "v2 of 2" means the latest of two versions is shown.
        rule.onNodeWithText("id 1 · v2 of 2 · 4 stages").assertExists()
        rule.onNodeWithContentDescription("Versions, collapsed").performClick()
        // Expanding Versions lists the older version; "1 stages" shows that stage counts are not
        // pluralised.
        rule.waitForText("1 stages")
        rule.onNodeWithText("Graph").performClick()
        rule.waitForDescription("Stage review, model, tap for details")
        rule.onNodeWithContentDescription("Terminal SUCCESS, tap for details").assertExists()
        rule.onNodeWithText("Source").performClick()
        // The Source tab lists its stages collapsed, each labelled name · kind.
        rule.waitForDescription("review · model, collapsed")
        rule.onNodeWithContentDescription("review · model, collapsed").performClick()
        // Matched by substring, because the transition line holds more than the outcome and its
        // target.
        rule.onNodeWithText("retry → draft", substring = true).assertExists()
        rule.onNodeWithText("Show raw").performClick()
        // The raw view shows limits with the same keys StageLimits reads, max_visits and on.
        rule.onNodeWithText("limits: {max_visits: 3, on: [retry]}", substring = true).assertExists()
        rule.onNodeWithText("Copy source").performClick()
        val clipboard = stub.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The expected text comes from the stub server's own get_pipeline answer, so the check
        // does not depend on the pipeline's exact wording.
        assertEquals(stub.server.handle(net.calvevo.pipelines.data.protocol.Message(type = "get_pipeline", pipelineId = 1)).detail!!.source,
            clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun tappingAStageOpensItsDefinitionAndBackReturns() {
        openDraftAndReview()
        rule.onNodeWithText("Graph").performClick()
        rule.waitForDescription("Stage review, model, tap for details")
        rule.onNodeWithContentDescription("Stage review, model, tap for details")
            .performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForDescription("Stage definition, expanded")
        // Max visits is a row of the opened stage definition.
        rule.onNodeWithText("Max visits").assertExists()
        // The definition's Back button returns to the graph, not to the list.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForDescription("Stage review, model, tap for details")
    }

    @Test
    fun startRunRefusesWithoutWorkspaceThenOpensTheNewRun() {
        // With an empty workspace, the dialog refuses to start a run.
        stub.launch(workspace = "")
        rule.openPipeline("Draft and review")
        rule.onNodeWithContentDescription("Start run").performClick()
        rule.onNodeWithText("Workspace: (not set — configure it in Settings)").assertExists()
        // The confirm button stays disabled while no workspace is set.
        rule.onNodeWithText("Start run").assertIsNotEnabled()
        rule.onNodeWithText("Cancel").performClick()

        // Changing the setting while the app runs is enough; the reopened dialog shows the new
        // value.
        stub.app.settings.setWorkspace("/tmp")
        rule.onNodeWithContentDescription("Start run").performClick()
        // The note field is the only editable node in the dialog.
        rule.onNode(hasSetTextAction()).performTextInput("a short note")
        rule.onNodeWithText("Start run").performClick()
        // Starting the run opens the new run's detail, whose header begins "run 1 · " and which
        // has a Workspace row.
        rule.waitForText("run 1 · ", substring = true)
        rule.onNodeWithText("Workspace").assertExists()
    }
}
