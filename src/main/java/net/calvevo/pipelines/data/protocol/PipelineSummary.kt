package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of the pipeline list; [stages] is the stage count of the latest version. */
@Serializable
data class PipelineSummary(
    val id: Long = 0,
    val name: String = "",
    val version: Int = 0,
    val stages: Int = 0,
    @SerialName("updated_at") val updatedAt: String = "",
)
