/*
 * Covers the run actions. The tests cancel a running run, meet a cancel that the server refuses,
 * retry a failed run, and check the server's refusal to retry a run that did not fail.
 */
package net.calvevo.pipelines

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import net.calvevo.pipelines.data.protocol.Message
import net.calvevo.pipelines.data.transport.ProtocolException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunActionsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubbedApp()

    /**
     * Limits matches to nodes inside a dialog. "Retry", for one, is both a screen button and the
     * dialog's confirm, and onNode fails when two nodes match.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun cancelStopsARunningRunAndARefusedCancelShowsTheServerMessage() {
        // Set before the run starts, so that the run is still running when the test cancels it.
        stub.server.stepMillis = 60_000
        val first = stub.startRun(3, "slow")
        stub.launch()
        rule.openRun("Translate")
        rule.onNodeWithText("Cancel").performClick()
        inDialog("Cancel run").performClick()
        rule.waitForText("canceled on request")
        // The status is read from the stub server, not from the screen.
        assertEquals("canceled", stub.run(first).status)

        val second = stub.startRun(3, "slower")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Refresh").performClick()
        // Refresh is needed before the list shows a run that was started outside the app.
        rule.waitForText("run $second · ", substring = true)
        rule.onNodeWithText("run $second · ", substring = true).performClick()
        rule.waitForText("Cancel")
        rule.onNodeWithText("Cancel").performClick()
        // Another client cancels it first.
        stub.server.handle(Message(type = "cancel_run", runId = second))
        // The dialog was opened while the run was still running, but the server has already
        // canceled it, so confirming fails with the server's message.
        inDialog("Cancel run").performClick()
        rule.waitForText("Action failed")
        rule.onNodeWithText("run $second is canceled, not running").assertExists()
    }

    @Test
    fun retryOfAFailedRunStartsANewRunAndOtherRetriesAreRefused() {
        // A run of pipeline 2 with this prompt ends failed, which is the state the Retry action
        // needs.
        val failed = stub.awaitEnd(stub.startRun(2, "a TODO left")).id
        stub.launch()
        rule.openRun("Lint check")
        rule.onNodeWithText("Retry").performClick()
        inDialog("Retry").performClick()
        // The retry's new run is expected to take the next id, failed + 1.
        rule.waitUntil(10_000) { runCatching { stub.run(failed + 1) }.isSuccess }
        val retried = stub.run(failed + 1)
        assertEquals(failed, retried.retryOf)
        // The input value is a JSON string, so toString keeps its quotes; trim removes them.
        assertEquals("a TODO left", retried.input!!["prompt"].toString().trim('"'))

        val succeeded = stub.awaitEnd(stub.startRun(3, "fine")).id
        val refusal = assertThrows(ProtocolException::class.java) {
            // Calls the repository directly in runBlocking, bypassing the UI, to get the server's
            // refusal as a ProtocolException.
            runBlocking { stub.app.repository.retryRun(succeeded, "test-refused") }
        }
        assertEquals("only a failed run can be retried; run $succeeded is succeeded", refusal.message)
    }
}
