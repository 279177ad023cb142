/*
 * Maps any failure to one user-facing string by testing its type, first match wins.
 */
package net.calvevo.pipelines.data

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import net.calvevo.pipelines.data.transport.NotConnectedException
import net.calvevo.pipelines.data.transport.ProtocolException

/**
 * Converts transport/domain failures into recovery-oriented, plain-language messages
 * (what happened, likely cause, what to do next).
 */
object ErrorMessages {

    /**
     * UnknownHostException and SocketTimeoutException are IOException subtypes, so they must
     * precede the IOException branch to get their own text; an unknown type with blank message,
     * e.g. IllegalStateException(""), yields "Unexpected error: IllegalStateException".
     */
    fun describe(t: Throwable): String = when (t) {
        is ProtocolException -> t.message ?: "The server rejected the request."
        is NotConnectedException ->
            "Not connected. Check the server URL, then reconnect."
        is UnknownHostException ->
            "Server not found. Check the host name and that you are on the trusted LAN/VPN."
        is SocketTimeoutException ->
            "The server did not respond in time. Check the connection and retry."
        is IOException ->
            "Network error: ${t.message ?: "connection failed"}. Reconnect and retry."
        else -> t.message?.takeIf { it.isNotBlank() } ?: "Unexpected error: ${t.javaClass.simpleName}"
    }
}
