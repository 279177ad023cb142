package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Summary of one entry in a pipeline's version history. */
@Serializable
data class VersionSummary(
    val version: Int = 0,
    val stages: Int = 0,
    @SerialName("created_at")
    val createdAt: String = "",
)
