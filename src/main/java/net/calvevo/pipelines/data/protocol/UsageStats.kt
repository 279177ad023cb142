/*
 * Holds aggregate run counts, an average duration in seconds, and per-pipeline and per-day usage
 * lists.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to zero or empty, and averageSeconds maps to the average_seconds key.
 */
@Serializable
data class UsageStats(
    val total: Int = 0,
    val succeeded: Int = 0,
    val failed: Int = 0,
    val canceled: Int = 0,
    val interrupted: Int = 0,
    val active: Int = 0,
    @SerialName("average_seconds") val averageSeconds: Double = 0.0,
    val pipelines: List<PipelineUsage> = emptyList(),
    val days: List<DailyUsage> = emptyList(),
)
