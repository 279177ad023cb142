package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.Serializable

/**
 * Optional notification policy block: the outcomes in `on` that trigger a
 * notification, the `destination` it goes to, and the `artifacts` to attach.
 */
@Serializable
data class NotificationPolicy(
    val on: List<String> = emptyList(),
    val destination: String = "",
    val artifacts: List<String>? = null,
)
