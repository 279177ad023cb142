package net.calvevo.pipelines.ui

import net.calvevo.pipelines.data.protocol.StageArtifact

/**
 * One stage visit's recorded artifacts; [visit] is its 1-based position among the
 * run's visits of that stage.
 */
data class ArtifactGroup(
    val stageKey: String,
    val visit: Int,
    val artifacts: List<StageArtifact>,
)
