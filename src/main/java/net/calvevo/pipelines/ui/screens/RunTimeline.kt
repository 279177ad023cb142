/*
 * Pairs timeline entries with each stage's visits, as runTimeline builds them.
 */
package net.calvevo.pipelines.ui.screens

import net.calvevo.pipelines.data.protocol.RunStep

data class RunTimeline(
    val entries: List<TimelineEntry>,
    val visitsByStage: Map<String, List<RunStep>>,
)
