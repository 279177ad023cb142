/*
 * Pins the user-facing text that ErrorMessages.describe gives each kind of failure, from server
 * refusals to network faults and unknown exceptions.
 */
package net.calvevo.pipelines.data

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import net.calvevo.pipelines.data.transport.NotConnectedException
import net.calvevo.pipelines.data.transport.ProtocolException
import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorMessagesTest {
    @Test
    fun describeGivesEachFailureItsAdvice() {
        assertEquals("no such run", ErrorMessages.describe(ProtocolException("no such run")))
        assertEquals("Not connected. Check the server URL, then reconnect.", ErrorMessages.describe(NotConnectedException()))
        assertEquals(
            "Server not found. Check the host name and that you are on the trusted LAN/VPN.",
            ErrorMessages.describe(UnknownHostException("h")),
        )
        // SocketTimeoutException is itself an IOException, yet it gets its own advice rather than
        // the generic network text below.
        assertEquals(
            "The server did not respond in time. Check the connection and retry.",
            ErrorMessages.describe(SocketTimeoutException()),
        )
        assertEquals("Network error: reset. Reconnect and retry.", ErrorMessages.describe(IOException("reset")))
        // With no message, the network text falls back to "connection failed".
        assertEquals("Network error: connection failed. Reconnect and retry.", ErrorMessages.describe(IOException()))
        assertEquals("boom", ErrorMessages.describe(IllegalStateException("boom")))
        // A blank message is not shown, and the exception's simple class name is used instead.
        assertEquals("Unexpected error: IllegalStateException", ErrorMessages.describe(IllegalStateException(" ")))
    }
}
