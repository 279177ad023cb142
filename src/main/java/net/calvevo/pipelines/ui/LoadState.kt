package net.calvevo.pipelines.ui

/** Shared load state for a fetched, presentable resource. */
data class LoadState<T>(
    val loading: Boolean = false,
    val data: T? = null,
    val error: String? = null,
    val loaded: Boolean = false,
)
