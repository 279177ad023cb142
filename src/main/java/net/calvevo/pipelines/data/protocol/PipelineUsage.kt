package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One pipeline's run outcome tally.
 */
@Serializable
data class PipelineUsage(
    @SerialName("pipeline_id") val pipelineId: Long = 0,
    val name: String = "",
    val total: Int = 0,
    val succeeded: Int = 0,
    val failed: Int = 0,
    val canceled: Int = 0,
    val interrupted: Int = 0,
    val active: Int = 0,
    /** Average duration, in seconds. */
    @SerialName("average_seconds") val averageSeconds: Double = 0.0,
)
