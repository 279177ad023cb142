package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A stage's visit budget and the outcomes that count against it. */
@Serializable
data class StageLimits(
    @SerialName("max_visits") val maxVisits: Int = 0,
    val on: List<String>? = null,
)
