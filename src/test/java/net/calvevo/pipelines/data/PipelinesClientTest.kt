/*
 * Exercises PipelinesClient against a MockWebServer WebSocket. Replies are paired with calls by
 * id, and error replies become ProtocolException. A dropped socket fails the call in flight and is
 * reconnected, and a second connect replaces the first socket. The counters record what the server
 * side saw, so each test can check how many sockets opened and whether the old one closed.
 */
package net.calvevo.pipelines.data

import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.calvevo.pipelines.data.protocol.Message
import net.calvevo.pipelines.data.protocol.PipelinesJson
import net.calvevo.pipelines.data.transport.ConnectionState
import net.calvevo.pipelines.data.transport.NotConnectedException
import net.calvevo.pipelines.data.transport.PipelinesClient
import net.calvevo.pipelines.data.transport.ProtocolException
import net.calvevo.pipelines.data.transport.ServerUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PipelinesClientTest {
    private val server = MockWebServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val client = PipelinesClient(scope = scope, requestTimeoutMillis = 5_000)
    /**
     * Atomic because the server's threads update them: one counts sockets opened, the other close
     * frames received.
     */
    private val connections = AtomicInteger()
    private val closed = AtomicInteger()

    /** Each connection: an error reply to "bad", silence then a dropped socket for "drop", an echo otherwise. */
    private fun serve() {
        // MockWebServer hands out queued responses in order, one per connection. Two upgrades
        // therefore allow the first socket and one more, whether that is a reconnect or a second
        // connect.
        repeat(2) {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { connections.incrementAndGet() }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answering the close frame completes the close handshake on the server side.
                    webSocket.close(1000, null)
                    closed.incrementAndGet()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Each reply echoes the request id, which is how the client pairs the reply
                    // with its call.
                    val request = PipelinesJson.decodeFromString(Message.serializer(), text)
                    when (request.type) {
                        "bad" -> webSocket.send("""{"type":"error","id":"${request.id}","error":"no such thing"}""")
                        "drop" -> webSocket.close(1001, "going away")
                        else -> webSocket.send("""{"type":"pong","id":"${request.id}"}""")
                    }
                }
            }))
        }
        // The port exists only once the server is started, so connect comes after start.
        server.start()
        connect()
    }

    private fun connect() = client.connect(ServerUrl.validate("ws://127.0.0.1:${server.port}/connect"))

    private fun awaitConnected() = runBlocking {
        withTimeout(10_000) { client.state.first { it is ConnectionState.Connected } }
    }

    @After
    fun tearDown() {
        // Closes the client before cancelling its scope, then shuts the server down, ignoring any
        // failure from that shutdown.
        client.close()
        scope.cancel()
        runCatching { server.shutdown() }
    }

    @Test
    fun repliesAreMatchedAndErrorRepliesBecomeProtocolExceptions() {
        // Before serve nothing is connected, so the call fails at once with NotConnectedException.
        assertThrows(NotConnectedException::class.java) { runBlocking { client.call(Message(type = "ping")) } }
        serve()
        awaitConnected()
        assertEquals("pong", runBlocking { client.call(Message(type = "ping")) }.type)
        val refused = assertThrows(ProtocolException::class.java) { runBlocking { client.call(Message(type = "bad")) } }
        // The exception message is the reply's error field.
        assertEquals("no such thing", refused.message)
    }

    @Test
    fun aDroppedSocketFailsTheCallInFlightAndReconnects() {
        serve()
        awaitConnected()
        // The server closes with 1001 and never replies, so the waiting call fails with an
        // IOException.
        assertThrows(IOException::class.java) { runBlocking { client.call(Message(type = "drop")) } }
        val dropped = runBlocking { withTimeout(5_000) { client.state.first { it is ConnectionState.Disconnected } } }
        // retrying is true, marking a drop the client is to recover from by itself.
        assertTrue((dropped as ConnectionState.Disconnected).retrying)
        awaitConnected()
        assertEquals("pong", runBlocking { client.call(Message(type = "ping")) }.type)
        // Two sockets: the first plus the automatic reconnect.
        assertEquals(2, connections.get())
    }

    @Test
    fun connectingAgainClosesTheOldSocketAndKeepsTheNewOne() {
        serve()
        awaitConnected()
        connect()
        awaitConnected()
        // Waits until the server has received the old socket's close.
        runBlocking { withTimeout(5_000) { while (closed.get() == 0) delay(20) } }
        // Time for the old socket's close to reach the client.
        Thread.sleep(500)
        assertEquals("pong", runBlocking { client.call(Message(type = "ping")) }.type)
        // Still two sockets, so closing the old one started no reconnect and left the new one
        // usable.
        assertEquals(2, connections.get())
    }
}
