/*
 * Builds timeline entries in the steps' own order, each knowing its position among its stage's
 * visits, which are grouped and sorted by sequence.
 */
package net.calvevo.pipelines.ui.screens

import net.calvevo.pipelines.data.protocol.GraphSemantics
import net.calvevo.pipelines.data.protocol.RunStep
import net.calvevo.pipelines.ui.formatDuration

fun runTimeline(steps: List<RunStep>): RunTimeline {
    if (steps.isEmpty()) return RunTimeline(emptyList(), emptyMap())

    val visitsByStage = steps
        .groupBy { it.stage }
        .mapValues { (_, visits) -> visits.sortedBy { it.sequence } }

    // Zero-based place of each (stage, sequence) in the sorted visits: build sequences 7 and 3 get
    // 1 and 0.
    val indexByStageSequence = HashMap<Pair<String, Int>, Int>()
    visitsByStage.forEach { (stage, visits) ->
        visits.forEachIndexed { index, visit ->
            indexByStageSequence[stage to visit.sequence] = index
        }
    }

    val entries = steps.map { step ->
        val visitIndex = indexByStageSequence[step.stage to step.sequence] ?: 0
        TimelineEntry(
            step = step,
            stageKey = step.stage,
            // Prefer the recorded visit number; fall back to the position within the stage.
            visit = step.control?.visit?.takeIf { it > 0 } ?: (visitIndex + 1),
            visitIndex = visitIndex,
            outcomeLabel = step.outcome.ifBlank { step.status },
            duration = formatDuration(step.startedAt, step.finishedAt),
            description = timelineDescription(step),
        )
    }

    return RunTimeline(entries, visitsByStage)
}

/**
 * Uses the first non-blank diagnostic line, trimmed; else an arrow to the target's node label;
 * else an empty string.
 */
fun timelineDescription(step: RunStep): String {
    step.diagnostic.lineSequence().firstOrNull { it.isNotBlank() }?.let { return it.trim() }
    if (step.target.isNotBlank()) return "→ ${GraphSemantics.nodeLabel(step.target)}"
    return ""
}

/**
 * Null or empty artifacts both count as none.
 */
fun hasArtifacts(step: RunStep): Boolean = !step.artifacts.isNullOrEmpty()
