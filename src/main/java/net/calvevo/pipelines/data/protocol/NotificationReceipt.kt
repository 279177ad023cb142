package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One per-destination notification delivery receipt: destination label,
 * status, and the optional file, message id, attachment URL and diagnostic.
 */
@Serializable
data class NotificationReceipt(
    val destination: String = "",
    val status: String = "",
    val filename: String? = null,
    @SerialName("message_id") val messageId: String? = null,
    @SerialName("attachment_url") val attachmentUrl: String? = null,
    val diagnostic: String? = null,
)
