package net.calvevo.pipelines.ui

data class PaneSelection(
    val pane: MasterPane = MasterPane.List,
    val itemId: Long = 0L,
    val itemVersion: Int = 0,
    val sectionIndex: Int = 0,
    /** Key of the selected stage; null when no stage is selected. */
    val stageKey: String? = null,
    val stageVisit: Int = 0,
) {
    /**
     * Matches MAX_PANE_DEPTH: List is 0, Detail is 1 and Stage is 2, the levels popTo takes.
     */
    val depth: Int get() = when (pane) {
        MasterPane.List -> 0
        MasterPane.Detail -> 1
        MasterPane.Stage -> 2
    }
}
