/*
 * Serializable template record with a key, name, description, source and scheduled flag.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent fields still decode.
 */
@Serializable
data class Template(
    val key: String = "",
    val name: String = "",
    val description: String = "",
    val source: String = "",
    val scheduled: Boolean = false,
)
