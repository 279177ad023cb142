/*
 * Closed set of session states with the Pipelines server, where Idle alone carries no data.
 */
package net.calvevo.pipelines.data.transport

import net.calvevo.pipelines.data.protocol.BuildInfo

/** Connection state of the session with the Pipelines server. */
sealed interface ConnectionState {
    data object Idle : ConnectionState

    data class Connecting(val attempt: Int) : ConnectionState

    /**
     * Both fields are nullable, so a Connected state can exist without build or server-time
     * details.
     */
    data class Connected(
        val build: BuildInfo?,
        val serverTime: String?,
    ) : ConnectionState

    data class Disconnected(
        val message: String,
        val retrying: Boolean,
    ) : ConnectionState
}
