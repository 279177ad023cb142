package net.calvevo.pipelines.ui.screens

import net.calvevo.pipelines.data.protocol.RunSummary

data class RunDayGroup(
    val label: String,
    val runs: List<RunSummary>,
)
