/*
 * Serializable schedule record in which every field is optional and defaults to null when omitted.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Schedule(
    val days: List<String>? = null,
    val times: List<String>? = null,
    val every: String? = null,
    val timezone: String? = null,
)
