/*
 * Serializable pipeline graph; missing stages decode as empty and missing settings as null.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Graph(
    val stages: List<Stage> = emptyList(),
    val settings: Settings? = null,
)
