/*
 * One timeline row; visitIndex is the zero-based place in its stage's sorted visits.
 */
package net.calvevo.pipelines.ui.screens

import net.calvevo.pipelines.data.protocol.RunStep

data class TimelineEntry(
    val step: RunStep,
    val stageKey: String,
    val visit: Int,
    val visitIndex: Int,
    val outcomeLabel: String,
    val duration: String?,
    val description: String,
)
