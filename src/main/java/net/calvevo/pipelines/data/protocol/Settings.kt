/*
 * Serializable settings holding a prompt and schedules, both empty when absent from the input.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val prompt: String = "",
    val schedules: List<Schedule> = emptyList(),
)
