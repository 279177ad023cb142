/*
 * Serializable snapshot of a host's status, its network addresses and two service states, decoded
 * from snake_case keys.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input take those values; only topic and
 * ntfyUser can be null.
 */
@Serializable
data class SystemStatus(
    val hostname: String = "",
    @SerialName("started_at") val startedAt: String = "",
    val uptime: String = "",
    val addresses: List<NetworkAddress> = emptyList(),
    val server: ServiceStatus = ServiceStatus(),
    val ntfy: ServiceStatus = ServiceStatus(),
    val topic: String? = null,
    @SerialName("ntfy_user") val ntfyUser: String? = null,
    val note: String = "",
)
