/*
 * Checks the navigation and layout rules of the pane UI: backStep and popTo across the list,
 * detail and stage levels, and the saver round trip. It also covers tab clamping, the wide-layout
 * threshold and how peek strips share their budget.
 */
package net.calvevo.pipelines.ui

import androidx.compose.ui.unit.dp
import net.calvevo.pipelines.ui.components.PeekStrip
import net.calvevo.pipelines.ui.components.clampTabIndex
import net.calvevo.pipelines.ui.components.paneWidthDp
import net.calvevo.pipelines.ui.components.peekBudgetDp
import net.calvevo.pipelines.ui.components.peekStripsDp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PaneRulesTest {
    private val stage = PaneSelection(MasterPane.Stage, itemId = 4, itemVersion = 2, sectionIndex = 1, stageKey = "s", stageVisit = 1)

    @Test
    fun backStepsOneLevelAndPopToClampsTheLevel() {
        // Leaving the stage pane clears stageKey and stageVisit but keeps the item and section.
        // From detail, backStep returns the default selection, and from there it exits.
        assertEquals(BackResult.Show(stage.copy(pane = MasterPane.Detail, stageKey = null, stageVisit = 0)), backStep(stage))
        assertEquals(BackResult.Show(PaneSelection()), backStep(stage.copy(pane = MasterPane.Detail)))
        assertEquals(BackResult.Exit, backStep(PaneSelection()))
        // Levels are clamped: -1 gives the default selection, and 2, the stage's own level, leaves
        // it unchanged.
        assertEquals(PaneSelection(), popTo(stage, -1))
        assertEquals(stage.copy(pane = MasterPane.Detail, stageKey = null, stageVisit = 0), popTo(stage, 1))
        assertEquals(stage, popTo(stage, 2))
    }

    @Test
    fun selectionSurvivesTheSaverRoundTrip() {
        assertEquals(stage, decodePaneSelection(encodePaneSelection(stage)))
        assertEquals(PaneSelection(), decodePaneSelection(encodePaneSelection(PaneSelection())))
    }

    @Test
    fun tabIndexAndLayoutWidthRules() {
        // Indices are clamped into 0..count-1, and to 0 when there are no tabs.
        assertEquals(2, clampTabIndex(5, 3))
        assertEquals(0, clampTabIndex(-1, 3))
        assertEquals(0, clampTabIndex(2, 0))
        // 600 is the first wide width.
        assertTrue(isWideLayout(600))
        assertFalse(isWideLayout(599))
    }

    @Test
    fun peekStripsShareTheBudgetAndFoldTheEarliestPanes() {
        assertEquals(224.dp, peekBudgetDp(600.dp))
        assertEquals(160.dp, peekBudgetDp(480.dp))
        assertEquals(0.dp, peekBudgetDp(300.dp))
        assertEquals(0.dp, paneWidthDp(400.dp, 500.dp))
        // No budget means no strips.
        assertEquals(emptyList<PeekStrip>(), peekStripsDp(2, 0.dp, 0.dp, 56.dp))
        // Two panes split 224 dp into two 112 dp strips.
        assertEquals(
            listOf(PeekStrip(0, 0.dp, 112.dp), PeekStrip(1, 112.dp, 112.dp)),
            peekStripsDp(2, 224.dp, 24.dp, 56.dp),
        )
        // Three panes come out as two strips, and the first, at index 1, carries folded = 2 for
        // the two earliest panes.
        assertEquals(
            listOf(PeekStrip(1, 0.dp, 112.dp, folded = 2), PeekStrip(2, 112.dp, 112.dp)),
            peekStripsDp(3, 224.dp, 0.dp, 56.dp),
        )
    }
}
