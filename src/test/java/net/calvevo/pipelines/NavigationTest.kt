/*
 * Tests back navigation through the pipeline and stage levels. One test uses system back on the
 * default screen size, and the other uses the back strips shown on a wide screen. Both tests first
 * open the review stage of Draft and review.
 */
package net.calvevo.pipelines

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val stub = StubbedApp()

    /**
     * Shared setup that ends on the expanded stage definition. Each wait keeps the next step from
     * running before the UI has caught up.
     */
    private fun openReviewStage() {
        stub.launch()
        rule.openPipeline("Draft and review")
        rule.onNodeWithText("Graph").performClick()
        rule.waitForDescription("Stage review, model, tap for details")
        // Invokes the node's OnClick semantics action directly, rather than sending a touch
        // gesture.
        rule.onNodeWithContentDescription("Stage review, model, tap for details")
            .performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForDescription("Stage definition, expanded")
    }

    @Test
    fun systemBackStepsOneLevelAtATime() {
        openReviewStage()
        // The first back closes only the stage definition; the graph stays on screen.
        stub.pressBack()
        rule.waitForDescription("Stage review, model, tap for details")
        rule.onNodeWithContentDescription("Stage definition, expanded").assertDoesNotExist()
        stub.pressBack()
        rule.waitForText("Lint check")
        // The second back leaves the pipeline: the list is shown and the detail's Graph tab is
        // gone.
        rule.onNodeWithText("Graph").assertDoesNotExist()
    }

    /**
     * The 800dp by 600dp qualifier selects the wide layout.
     */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun wideLayoutKeepsPeekStripsThatPopBack() {
        openReviewStage()
        // Both strips are present while the stage is open. "Back to pipeline" pops one level, and
        // "Back to pipelines" pops the rest.
        rule.onNodeWithContentDescription("Back to pipelines").assertExists()
        rule.onNodeWithContentDescription("Back to pipeline").performClick()
        rule.waitForDescription("Stage review, model, tap for details")
        rule.onNodeWithContentDescription("Stage definition, expanded").assertDoesNotExist()
        rule.onNodeWithContentDescription("Back to pipelines").performClick()
        rule.waitForText("Lint check")
        rule.onNodeWithContentDescription("Back to pipelines").assertDoesNotExist()
    }
}
