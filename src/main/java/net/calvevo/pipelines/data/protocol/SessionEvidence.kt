/*
 * Serializable session evidence record; every field has a default, so JSON missing any key still
 * decodes.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In JSON, sessionId is read and written under the key session_id.
 */
@Serializable
data class SessionEvidence(
    val sequence: Int = 0,
    @SerialName("session_id") val sessionId: String = "",
    val backend: String = "",
    val directory: String = "",
    val data: String? = null,
    val diagnostic: String? = null,
)
