/*
 * Serializable record of a source and a sequence, each taking its default when absent.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MemoryRead(
    val source: String = "",
    val sequence: Int = 0,
)
