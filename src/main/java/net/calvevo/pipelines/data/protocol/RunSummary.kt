/*
 * Describes one pipeline run as kotlinx.serialization decodes it, with snake_case JSON keys mapped
 * to camelCase properties through SerialName.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload without a key still decodes; resultPreview alone is
 * nullable, so it is null when the key is absent or null.
 */
@Serializable
data class RunSummary(
    val id: Long = 0,
    @SerialName("pipeline_id") val pipelineId: Long = 0,
    val name: String = "",
    val version: Int = 0,
    @SerialName("content_hash") val contentHash: String = "",
    val status: String = "",
    val executing: Boolean = false,
    val outcome: String = "",
    @SerialName("current_stage") val currentStage: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("finished_at") val finishedAt: String = "",
    val diagnostic: String = "",
    @SerialName("result_preview") val resultPreview: String? = null,
    @SerialName("completed_steps") val completedSteps: Int = 0,
)
