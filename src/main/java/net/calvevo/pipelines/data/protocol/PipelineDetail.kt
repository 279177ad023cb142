/*
 * Holds one pipeline's decoded detail record: identity, version counters, string timestamps,
 * content hash, source text, its graph and per-version summaries, with snake_case wire keys mapped
 * to camelCase properties.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional; a missing
 * key decodes to zero, an empty string or list, or a no-argument Graph.
 */
@Serializable
data class PipelineDetail(
    val id: Long = 0,
    val name: String = "",
    val version: Int = 0,
    val stages: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("latest_version") val latestVersion: Int = 0,
    @SerialName("version_created_at") val versionCreatedAt: String = "",
    @SerialName("content_hash") val contentHash: String = "",
    val source: String = "",
    val graph: Graph = Graph(),
    val versions: List<VersionSummary> = emptyList(),
)
