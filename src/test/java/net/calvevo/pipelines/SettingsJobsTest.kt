/*
 * Drives the Settings screen under Robolectric. StubbedApp saves the settings and launches
 * MainActivity against the in-process server, and the empty compose rule drives whatever that
 * activity shows. The tests wait on text rather than asserting at once, because connecting and the
 * server's reply arrive asynchronously.
 */
package net.calvevo.pipelines

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * Empty because StubbedApp.launch starts the activity through ActivityScenario, not this rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubbedApp()

    /**
     * Matches an editable node whose text contains label, and the field's label text counts toward
     * that match.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true))

    @Test
    fun connectValidatesThenConnectsDisconnectsAndReconnects() {
        // A blank URL makes connectFirst false, so the app starts unconnected and Connect first
        // meets an empty field.
        stub.launch(serverUrl = "")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Connect").performClick()
        rule.waitForText("Enter the Pipelines server URL", substring = true)
        field("Pipelines server URL").performTextReplacement("http://127.0.0.1/connect")
        rule.onNodeWithText("Connect").performClick()
        // Only ws and wss pass ServerUrl.validate, so this http URL is refused.
        rule.waitForText("Unsupported scheme \"http\"", substring = true)

        field("Pipelines server URL").performTextReplacement(stub.url)
        rule.onNodeWithText("Connect").performClick()
        // The build line appears only after the stub server has answered, so this also waits for
        // the connection.
        rule.waitForText("Server build stand-in-0.1 (stubs)")
        rule.onNodeWithText("Connected").assertExists()
        rule.onNodeWithText("Server time", substring = true).assertExists()

        rule.onNodeWithText("Disconnect").performClick()
        rule.waitForText("Not connected")
        rule.onNodeWithText("Reconnect").performClick()
        rule.waitForText("Connected")
    }

    @Test
    fun aSavedUrlConnectsByItselfAtStart() {
        // The saved URL is the stub's, but nothing connects beforehand, so reaching the build line
        // shows the app connected on its own.
        stub.launch(connectFirst = false)
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForText("Server build stand-in-0.1 (stubs)")
    }

    @Test
    fun workspaceMustBeAbsoluteBeforeItIsSaved() {
        stub.launch(workspace = "")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Saved workspace: (none)").assertExists()
        field("workspace").performTextReplacement("relative/dir")
        rule.onNodeWithText("The workspace must be an absolute path", substring = true).assertExists()
        rule.onNodeWithText("Save workspace").assertIsNotEnabled()
        field("workspace").performTextReplacement("/srv/work")
        // Scrolled into view first, because the button can sit below the visible part of the
        // screen.
        rule.onNodeWithText("Save workspace").performScrollTo().performClick()
        rule.onNodeWithText("Saved workspace: /srv/work").assertExists()
    }
}
