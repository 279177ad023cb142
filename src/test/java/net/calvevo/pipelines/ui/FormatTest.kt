/*
 * Pins the display helpers: durations, byte sizes, JSON flattening, visit counts, artifact
 * summaries, run-state names and evidence section titles.
 */
package net.calvevo.pipelines.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.calvevo.pipelines.data.protocol.ControlEvidence
import net.calvevo.pipelines.data.protocol.RunStep
import net.calvevo.pipelines.data.protocol.SessionEvidence
import net.calvevo.pipelines.data.protocol.StageArtifact
import net.calvevo.pipelines.ui.components.RunState
import net.calvevo.pipelines.ui.components.runStateOf
import net.calvevo.pipelines.ui.screens.evidenceSectionTitle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormatTest {
    @Test
    fun durations() {
        assertEquals("38s", formatDuration(38))
        // 252 s is 4 min 12 s.
        assertEquals("4m 12s", formatDuration(252))
        // 3,930 s is 1 h 5 min 30 s; past an hour the seconds are dropped.
        assertEquals("1h 5m", formatDuration(3_930))
        // Negative durations show as 0s.
        assertEquals("0s", formatDuration(-5))
        // Offsets are honoured: the +01:00 start lies one minute before the UTC end, which is the
        // second argument.
        assertEquals("1m 0s", formatDuration("2026-01-01T00:00:00+01:00", "2025-12-31T23:01:00Z"))
        // An end before the start, or a start that is empty or unparsable, gives null.
        assertNull(formatDuration("2026-01-01T00:01:00Z", "2026-01-01T00:00:00Z"))
        assertNull(formatDuration("", "2026-01-01T00:00:00Z"))
        assertNull(formatDuration("yesterday", "2026-01-01T00:00:00Z"))
    }

    @Test
    fun sizesJsonAndCounts() {
        assertEquals("1023 B", humanBytes(1023))
        // Binary units: 1,258,291 / 1,048,576 ≈ 1.2.
        assertEquals("1.2 MiB", humanBytes(1_258_291))
        val json = JsonObject(mapOf("a" to JsonArray(listOf(JsonPrimitive(1), JsonPrimitive("x")))))
        // Arrays are flattened to comma-separated values, and strings lose their quotes.
        assertEquals("a=1, x", json.displayText())
        assertEquals("k: v\nn: 2", mapOf("k" to JsonPrimitive("v"), "n" to JsonPrimitive(2)).displayMap())
        assertEquals("", null.displayMap())
        assertEquals("1 completed visit", visitCount(1, "completed"))
        assertEquals("0 completed visits", visitCount(0, "completed"))
    }

    @Test
    fun artifactSummariesAndNotes() {
        val png = StageArtifact("c.png", 2048, "image/png")
        // With nothing captured, the text depends on the status: running still expects capture,
        // while done means none was recorded.
        assertEquals("Artifacts · capture pending", artifactsSummary(RunStep(status = "running")))
        assertEquals("Artifacts · not recorded for this visit", artifactsSummary(RunStep(status = "done")))
        val partial = RunStep(artifacts = listOf(png), artifactsSkipped = 1, artifactsTruncated = 2)
        assertEquals("Artifacts · 1 recorded · partial capture", artifactsSummary(partial))
        assertEquals(
            listOf("1 files excluded from artifact capture.", "2 files omitted by artifact capture limits."),
            artifactCaptureNotes(partial),
        )
        // Notes appear only alongside recorded artifacts.
        assertEquals(emptyList<String>(), artifactCaptureNotes(RunStep(artifactsSkipped = 1)))
        assertEquals("2.0 KiB · image/png", artifactMetaLine(png))
        assertEquals("0 B · unknown type", artifactMetaLine(StageArtifact()))
        assertEquals("No artifacts recorded for this run.", artifactsEmptyMessage(false))
    }

    @Test
    fun statusVocabularyAndEvidenceTitles() {
        // Status text is trimmed and matched without case, and both the success and cancelled
        // spellings map to their states.
        assertEquals(RunState.Failed, runStateOf(" Error "))
        assertEquals(RunState.Succeeded, runStateOf("success"))
        assertEquals(RunState.Canceled, runStateOf("cancelled"))
        assertEquals(RunState.Unknown, runStateOf(""))
        val step = RunStep(stage = "build", control = ControlEvidence(visit = 2))
        // The title runs step number, stage with its visit, then session. A zero step number and a
        // blank stage leave only the visit, and a third evidence field replaces the session in the
        // title.
        assertEquals("Evidence - step 3, build visit 2, s1", evidenceSectionTitle(SessionEvidence(3, "s1"), step))
        assertEquals("Evidence - visit 2, claude", evidenceSectionTitle(SessionEvidence(0, "s1", "claude"), step.copy(stage = "")))
        assertEquals("Evidence", evidenceSectionTitle(SessionEvidence(), null))
    }
}
