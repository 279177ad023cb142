/*
 * Serializable count of runs for one date string; absent keys decode to their defaults.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DailyUsage(
    val date: String = "",
    val runs: Int = 0,
)
