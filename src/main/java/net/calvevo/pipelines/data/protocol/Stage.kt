/*
 * Defines the serializable settings record for one pipeline stage, with nullable and defaulted
 * fields.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input that omits any field still decodes; fallbackError is read
 * and written under the key "fallback_error".
 */
@Serializable
data class Stage(
    val limits: StageLimits? = null,
    val memory: Map<String, String>? = null,
    val notify: NotificationPolicy? = null,
    val key: String = "",
    val type: String? = null,
    val output: String = "",
    val prompt: String = "",
    val configs: Map<String, String> = emptyMap(),
    val edges: Map<String, String> = emptyMap(),
    @SerialName("fallback_error") val fallbackError: Boolean = false,
    val blocks: Map<String, String>? = null,
)
