/*
 * Checks the run screen helpers. runTimeline orders and numbers a run's steps per stage, and
 * runArtifactGroups gathers their artifacts by stage. timelineDescription picks a one-line summary
 * for a step, and groupRunsByDay buckets run summaries into labelled days relative to a given
 * today and zone.
 */
package net.calvevo.pipelines.ui

import java.time.LocalDate
import java.time.ZoneOffset
import net.calvevo.pipelines.data.protocol.ControlEvidence
import net.calvevo.pipelines.data.protocol.RunStep
import net.calvevo.pipelines.data.protocol.RunSummary
import net.calvevo.pipelines.data.protocol.StageArtifact
import net.calvevo.pipelines.ui.screens.groupRunsByDay
import net.calvevo.pipelines.ui.screens.runTimeline
import net.calvevo.pipelines.ui.screens.timelineDescription
import org.junit.Assert.assertEquals
import org.junit.Test

class TimelineAndDaysTest {
    private val art = listOf(StageArtifact("a.txt"))

    @Test
    fun timelineNumbersEachStagesVisitsBySequence() {
        // Steps arrive out of sequence order. Entries keep this input order, while per-stage
        // numbering follows sequence.
        val steps = listOf(
            RunStep(sequence = 3, stage = "a", control = ControlEvidence(visit = 7)),
            RunStep(sequence = 1, stage = "a", artifacts = art),
            RunStep(sequence = 2, stage = "b", outcome = "", status = "running"),
        )
        val timeline = runTimeline(steps)
        assertEquals(listOf(7, 1, 1), timeline.entries.map { it.visit })
        // Stage a's sequence 3 comes after its sequence 1, so it gets index 1. Its explicit
        // control visit of 7 is kept as its visit.
        assertEquals(listOf(1, 0, 0), timeline.entries.map { it.visitIndex })
        assertEquals(listOf(1, 3), timeline.visitsByStage.getValue("a").map { it.sequence })
        // A blank outcome falls back to the status.
        assertEquals("running", timeline.entries[2].outcomeLabel)
        assertEquals(listOf(ArtifactGroup("a", 1, art)), runArtifactGroups(steps))
    }

    @Test
    fun timelineDescriptionPrefersTheFirstDiagnosticLine() {
        // The diagnostic wins over the target, and only its first non-blank line is kept, trimmed.
        assertEquals("bad input", timelineDescription(RunStep(diagnostic = "\n  bad input \nmore", target = "b")))
        assertEquals("→ SUCCESS", timelineDescription(RunStep(target = "#success")))
        assertEquals("", timelineDescription(RunStep()))
    }

    @Test
    fun runsGroupByDayNewestFirstWithUnknownDatesLast() {
        val runs = listOf(
            RunSummary(id = 1, createdAt = "2026-10-20T10:00:00Z"),
            RunSummary(id = 2, createdAt = "garbage"),
            RunSummary(id = 3, createdAt = "2026-10-21T08:00:00Z"),
            RunSummary(id = 4, createdAt = "2026-10-21T09:00:00Z"),
            RunSummary(id = 5, createdAt = "2026-10-19T23:30:00-01:00"),
        )
        val groups = groupRunsByDay(runs, LocalDate.of(2026, 10, 21), ZoneOffset.UTC)
        assertEquals(listOf("Today", "Yesterday", "Unknown date"), groups.map { it.label })
        // Run 5's 23:30 at offset -01:00 is 00:30 UTC the next day, so it joins run 1 in Yesterday
        // and comes after it as the older run.
        assertEquals(listOf(listOf(4L, 3L), listOf(1L, 5L), listOf(2L)), groups.map { g -> g.runs.map { it.id } })
        // A day older than yesterday is labelled with its day, short month name and year.
        assertEquals("20 Oct 2026", groupRunsByDay(runs.take(1), LocalDate.of(2026, 10, 22), ZoneOffset.UTC)[0].label)
    }
}
