package net.calvevo.pipelines.ui

/** The pane a selection resolves to. */
enum class MasterPane { List, Detail, Stage }
