/*
 * Serializable IP address paired with an optional interface name, stored under the serial name
 * "interface".
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NetworkAddress(
    @SerialName("interface") val interfaceName: String? = null,
    val ip: String = "",
)
