package net.calvevo.pipelines.ui.screens

import net.calvevo.pipelines.data.protocol.RunSummary

/**
 * A group of runs that started on the same calendar day. [label] is `Today`,
 * `Yesterday`, or a human date (`21 Oct 2026`). [runs] are ordered newest first.
 */
data class RunDayGroup(
    val label: String,
    val runs: List<RunSummary>,
)
