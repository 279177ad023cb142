/*
 * Serializable notification target; every field has a default, so any of them may be absent when
 * decoding.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationEndpoint(
    val destination: String = "",
    @SerialName("server_url") val serverUrl: String? = null,
    val topic: String = "",
)
