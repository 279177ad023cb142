package net.calvevo.pipelines.ui.graph

/** A result section of a stage panel, with its key. */
enum class StageResultSection(val key: String) {
    /**
     * Keys are separate from entry names, so renaming an entry leaves its key unchanged.
     */
    Artifacts("artifacts"),
    Output("output"),
    Input("input"),
}
