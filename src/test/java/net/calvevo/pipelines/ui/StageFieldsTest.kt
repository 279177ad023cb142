/*
 * Checks how the graph UI turns a stage definition, a terminal node and a recorded run step into
 * lists of StageField rows. Each row is a label and a value, plus flags for block or monospace
 * display. One test feeds a fully configured Stage to stageDefinitionFields and terminalFields.
 * Another splits runStepFields output with headlineFields and evidenceFields, and the last pins
 * the visit label and index helpers. The expected lists fix both the wording and the order of
 * rows, so a change to either in the UI code fails here.
 */
package net.calvevo.pipelines.ui

import kotlinx.serialization.json.JsonPrimitive
import net.calvevo.pipelines.data.protocol.ControlEvidence
import net.calvevo.pipelines.data.protocol.FileChange
import net.calvevo.pipelines.data.protocol.Graph
import net.calvevo.pipelines.data.protocol.NotificationPolicy
import net.calvevo.pipelines.data.protocol.NotificationReceipt
import net.calvevo.pipelines.data.protocol.RunStep
import net.calvevo.pipelines.data.protocol.Stage
import net.calvevo.pipelines.data.protocol.StageFileChanges
import net.calvevo.pipelines.data.protocol.StageLimits
import net.calvevo.pipelines.ui.graph.StageField
import net.calvevo.pipelines.ui.graph.clampVisitIndex
import net.calvevo.pipelines.ui.graph.controlVisitLabel
import net.calvevo.pipelines.ui.graph.evidenceFields
import net.calvevo.pipelines.ui.graph.headlineFields
import net.calvevo.pipelines.ui.graph.runStepFields
import net.calvevo.pipelines.ui.graph.stageDefinitionFields
import net.calvevo.pipelines.ui.graph.terminalFields
import org.junit.Assert.assertEquals
import org.junit.Test

class StageFieldsTest {
    @Test
    fun definitionListsWhatTheStageConfigures() {
        // The stage type is left unset and the "model" config is blank. The expected rows show
        // Type as "model" and have no row for the blank config, while "timeout" gets a capitalised
        // label and "zz" keeps its raw key.
        val stage = Stage(
            key = "review", prompt = "Check it", edges = mapOf("retry" to "draft", "success" to "#"),
            configs = mapOf("timeout" to "60s", "zz" to "1", "model" to " "), blocks = mapOf("tools" to "grep"),
            limits = StageLimits(3, listOf("retry")), memory = mapOf("k" to "v"),
            notify = NotificationPolicy(listOf("success"), "ops", listOf("a.png")),
        )
        // Outcomes are expected with success first even though the edges map lists retry first,
        // and success's "#" target reads as SUCCESS (terminal). Prompt, Outcomes, Tools and Memory
        // are the block rows.
        assertEquals(
            listOf(
                StageField("Type", "model"), StageField("Prompt", "Check it", block = true),
                StageField("Outcomes", "success → SUCCESS (terminal)\nretry → draft", block = true),
                StageField("Timeout", "60s"), StageField("zz", "1"), StageField("Tools", "grep", block = true),
                StageField("Max visits", "3"), StageField("Limit on", "retry"), StageField("Memory", "k: v", block = true),
                StageField("Notify on", "success"), StageField("Notify destination", "ops"), StageField("Notify artifacts", "a.png"),
            ),
            stageDefinitionFields(stage),
        )
        val graph = Graph(listOf(stage, Stage(key = "x", edges = mapOf("error" to "#"))))
        // The failure node lists only routes whose "#" target resolves to failure: x's error edge
        // is shown, while review's success edge, also "#", is not.
        assertEquals(listOf(StageField("Incoming routes", "x · error → FAILURE", block = true)), terminalFields(graph, "#failure"))
        assertEquals(emptyList<StageField>(), terminalFields(Graph(), "#success"))
    }

    @Test
    fun visitFieldsSplitIntoHeadlineSectionsAndEvidence() {
        // The second receipt is empty, and the expected evidence holds a single Notification row,
        // so an empty receipt adds no row.
        val step = RunStep(
            status = "succeeded", outcome = "retry", target = "draft", sessionId = "s1",
            control = ControlEvidence(visit = 2, maxVisits = 3, modelTarget = "small"),
            input = mapOf("prompt" to JsonPrimitive("hi")), output = mapOf("n" to JsonPrimitive(2)),
            fileChanges = StageFileChanges(status = "applied", files = listOf(FileChange("a.kt", "modified", binary = true)), skipped = 2),
            notifications = listOf(NotificationReceipt("ops", "delivered", diagnostic = "slow"), NotificationReceipt()),
            startedAt = "2026-01-01T00:00:00Z", finishedAt = "2026-01-01T00:04:12Z",
        )
        val fields = runStepFields(step)
        // Headline rows are expected in this fixed order, with Duration before Visit and Target
        // last.
        assertEquals(
            listOf("Status", "Outcome", "Duration", "Visit", "Model target", "Target"),
            headlineFields(fields).map { it.label },
        )
        assertEquals("2 / 3", fields.first { it.label == "Visit" }.value)
        // The two timestamps are 00:00:00 and 00:04:12, 252 seconds apart, which is shown as
        // minutes and seconds.
        assertEquals("4m 12s", fields.first { it.label == "Duration" }.value)
        // The file count comes from the files list (1 entry) and the skipped figure from skipped
        // (2). Input is in neither the headline nor the evidence group.
        assertEquals(
            listOf(
                StageField("Session", "s1", mono = true), StageField("File changes", "applied (1 files), 2 skipped"),
                StageField("Changed files", "modified a.kt (binary)", block = true),
                StageField("Notification", "delivered → ops · slow"),
            ),
            evidenceFields(fields),
        )
        assertEquals("prompt: hi", fields.first { it.label == "Input" }.value)
        // A step whose only data is a limit flag, with visit 0 and no status, is expected to
        // produce no rows at all.
        assertEquals(emptyList<StageField>(), runStepFields(RunStep(control = ControlEvidence(limitReached = true))))
    }

    @Test
    fun visitLabelAndIndexRules() {
        // With a maximum set, the label is visit / max and the limit flag adds a note. With max 0,
        // only the visit number is shown.
        assertEquals("3 / 3 (limit reached)", controlVisitLabel(ControlEvidence(3, 3, true)))
        assertEquals("4", controlVisitLabel(ControlEvidence(4)))
        // These expectations fit clamping the first argument into 0 up to the second minus one,
        // with 0 rather than -1 when the second is 0.
        assertEquals(1, clampVisitIndex(3, 2))
        assertEquals(0, clampVisitIndex(3, 0))
    }
}
