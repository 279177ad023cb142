package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Control/budget evidence: visit counters, the model target and memory
 * reads. All fields optional.
 */
@Serializable
data class ControlEvidence(
    val visit: Int = 0,
    @SerialName("max_visits") val maxVisits: Int = 0,
    @SerialName("limit_reached") val limitReached: Boolean = false,
    @SerialName("model_target") val modelTarget: String? = null,
    val memory: Map<String, MemoryRead>? = null,
)
