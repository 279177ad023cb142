/*
 * Holds aggregate run counts by outcome, plus an average duration in seconds under the serialized
 * name average_seconds.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any of them still decodes, with zeros.
 */
@Serializable
data class RunCounts(
    val total: Int = 0,
    val succeeded: Int = 0,
    val failed: Int = 0,
    val canceled: Int = 0,
    val interrupted: Int = 0,
    val active: Int = 0,
    @SerialName("average_seconds") val averageSeconds: Double = 0.0,
)
