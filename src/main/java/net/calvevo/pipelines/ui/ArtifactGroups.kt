package net.calvevo.pipelines.ui

import net.calvevo.pipelines.data.protocol.RunStep
import net.calvevo.pipelines.ui.screens.runTimeline

/** Groups a run's steps that recorded artifacts by stage visit; empty steps drop out. */
fun runArtifactGroups(steps: List<RunStep>): List<ArtifactGroup> {
    if (steps.isEmpty()) return emptyList()
    val timeline = runTimeline(steps)
    // Keyed by stage and sequence together, so each step is looked up within its own stage's
    // visits.
    val visitBySequence = timeline.entries.associate { (it.stageKey to it.step.sequence) to it.visit }
    return timeline.visitsByStage.flatMap { (stageKey, visits) ->
        visits.mapNotNull { step ->
            val artifacts = step.artifacts?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // Falls back to visit 1 when the timeline has no entry for this stage and sequence.
            ArtifactGroup(stageKey, visitBySequence[stageKey to step.sequence] ?: 1, artifacts)
        }
    }
}

/** Empty-state copy for the artifact viewer. */
fun artifactsEmptyMessage(executing: Boolean): String =
    if (executing) "Artifacts · $ARTIFACT_CAPTURE_PENDING" else "No artifacts recorded for this run."
