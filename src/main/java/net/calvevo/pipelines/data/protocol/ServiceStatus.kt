/*
 * Serializable service status record: the serialized key candidate_urls maps to candidateUrls, and
 * any missing field takes its declared default.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceStatus(
    val health: String = "",
    val url: String? = null,
    val port: String? = null,
    @SerialName("candidate_urls") val candidateUrls: List<String>? = null,
)
