package net.calvevo.pipelines.ui

import androidx.compose.runtime.saveable.Saver

/** Deepest pane level (Stage). */
const val MAX_PANE_DEPTH = 2

/**
 * Saves the pane state across configuration changes and process death as a list of primitive values.
 */
val PaneSelectionSaver: Saver<PaneSelection, List<Any>> =
    Saver(
        save = { encodePaneSelection(it) },
        restore = { decodePaneSelection(it) },
    )

/** Computes the exact pane to show after one Back event. */
fun backStep(selection: PaneSelection): BackResult = when (selection.pane) {
    MasterPane.List -> BackResult.Exit
    // Back from Detail resets every field, so the item id and section are dropped too.
    MasterPane.Detail -> BackResult.Show(PaneSelection(MasterPane.List))
    // Back from Stage keeps item, version and section and clears only the stage fields.
    MasterPane.Stage -> BackResult.Show(
        selection.copy(pane = MasterPane.Detail, stageKey = null, stageVisit = 0),
    )
}

/** Clamps path level navigation to the supported List/Detail/Stage hierarchy. */
fun popTo(selection: PaneSelection, level: Int): PaneSelection = when {
    // Levels at or below 0 reset everything. Levels above 1 leave the selection unchanged.
    level <= 0 -> PaneSelection()
    level == 1 -> selection.copy(pane = MasterPane.Detail, stageKey = null, stageVisit = 0)
    else -> selection
}

/** A missing stage key is stored as an empty string. */
fun encodePaneSelection(selection: PaneSelection): List<Any> =
    listOf(
        selection.pane.name,
        selection.itemId,
        selection.itemVersion,
        selection.sectionIndex,
        selection.stageKey ?: "",
        selection.stageVisit,
    )

/**
 * Needs the six-value order from encodePaneSelection. A wrong type throws ClassCastException. An
 * empty string decodes to a null stage key.
 */
fun decodePaneSelection(encoded: List<Any>): PaneSelection =
    PaneSelection(
        MasterPane.valueOf(encoded[0] as String),
        encoded[1] as Long,
        encoded[2] as Int,
        encoded[3] as Int,
        (encoded[4] as String).ifEmpty { null },
        encoded[5] as Int,
    )
