package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// One downloadable file attached to a stage: its name, size, content type
// and the url it can be fetched from.
@Serializable
data class StageArtifact(
    val name: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0L,
    @SerialName("content_type") val contentType: String = "",
    val url: String = "",
)
