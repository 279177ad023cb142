/*
 * Decodes build version, commit and dirty flag; missing fields default to empty strings or null.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.Serializable

/**
 * A null dirty means the field was absent, unlike an explicit false.
 */
@Serializable
data class BuildInfo(
    val version: String = "",
    val commit: String = "",
    val dirty: Boolean? = null,
)
