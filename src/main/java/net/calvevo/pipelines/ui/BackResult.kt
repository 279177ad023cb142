package net.calvevo.pipelines.ui

/** What the back affordance resolved to. */
sealed interface BackResult {
    /** Show this pane selection. */
    data class Show(val selection: PaneSelection) : BackResult

    /** Nothing left to go back to; exit. */
    data object Exit : BackResult
}
