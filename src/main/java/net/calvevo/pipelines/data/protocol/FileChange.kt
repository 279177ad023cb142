/*
 * Serializable record of one changed file; every field has a default, so absent keys still decode.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FileChange(
    val path: String = "",
    val kind: String = "",
    val patch: String? = null,
    val binary: Boolean = false,
    val truncated: Boolean = false,
    @SerialName("before_mode") val beforeMode: String? = null,
    @SerialName("after_mode") val afterMode: String? = null,
)
