package net.calvevo.pipelines.ui.graph

/** One labelled value inside the stage detail panel. */
data class StageField(
    val label: String,
    val value: String,
    val mono: Boolean = false,
    val block: Boolean = false,
)
