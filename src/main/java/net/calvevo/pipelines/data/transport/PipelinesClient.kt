package net.calvevo.pipelines.data.transport

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import net.calvevo.pipelines.data.protocol.Message
import net.calvevo.pipelines.data.protocol.PipelinesJson
import net.calvevo.pipelines.data.protocol.Protocol
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * A single long-lived WebSocket to a Pipelines server, with a reconnect state machine.
 *
 * ### Request / response over one socket
 * Every [call] serializes a [Message] with a fresh `id` and registers a [CompletableDeferred] keyed
 * by that id. The WebSocket reader thread completes the matching deferred when a frame arrives.
 * There is exactly one writer ([sendLock]) and frames are matched by id, so calls may be issued
 * from any coroutine.
 *
 * ### Resilience
 * - State is a [ConnectionState]; observers bind [state].
 * - On a drop: in-flight calls are **failed**, state → `Disconnected(message, retrying)`,
 *   and a reconnect loop starts with exponential backoff + jitter (1 s → ×2 → 30 s cap).
 *   A manual [disconnect] fails in-flight calls and settles to `Idle` instead.
 * - Reconnect happens only while the endpoint is set.
 * - Per-request timeout defaults to 30 s.
 */
class PipelinesClient(
    private val json: Json = PipelinesJson,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val requestTimeoutMillis: Long = 30_000,
    clientFactory: () -> OkHttpClient = ::defaultPipelinesHttpClient,
) {
    private val httpClient: OkHttpClient = clientFactory()

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /** Serialises concurrent sends onto the single OkHttp writer. */
    private val sendLock = Mutex()

    /** In-flight requests keyed by message id. */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Message>>()

    private val sequence = AtomicLong(0)

    @Volatile
    private var webSocket: WebSocket? = null

    @Volatile
    private var endpoint: String? = null

    @Volatile
    private var manualClose = false

    private var attempt = 0
    private var reconnectJob: Job? = null

    /** Open the WebSocket against an already [ServerUrl.validate]d URL. */
    fun connect(validated: ServerUrl.Validated) {
        require(validated.httpUrl != null) { "server URL is not valid" }
        endpoint = validated.httpUrl
        manualClose = false
        attempt = 0
        // Drops any pending reconnect so it cannot open a second socket alongside this one.
        reconnectJob?.cancel()
        reconnectJob = null
        // A socket from an earlier connect is closed, so only the new one stays live.
        webSocket?.close(NORMAL_CLOSURE, "client closing")
        webSocket = null
        open()
    }

    /** Disconnect on purpose (not a transient drop). Cancels any reconnect loop. */
    fun disconnect() {
        // Set before closing so the listener's handleClosed settles to Idle instead of scheduling
        // a reconnect.
        manualClose = true
        reconnectJob?.cancel()
        reconnectJob = null
        val socket = webSocket
        webSocket = null
        socket?.close(NORMAL_CLOSURE, "client closing")
        failPending("Disconnected")
        _state.value = ConnectionState.Idle
    }

    /** Close the connection and release the OkHttp resources. */
    fun close() {
        disconnect()
        // After this the client cannot issue new HTTP or WebSocket requests.
        httpClient.dispatcher.executorService.shutdown()
    }

    /**
     * Send [request] and await the matching response frame. Throws [NotConnectedException] when there
     * is no live socket, [IOException] on transport loss, [ProtocolException] on an error reply, and
     * a timeout exception when no reply arrives within the request timeout.
     */
    suspend fun call(request: Message): Message = withContext(ioDispatcher) {
        // The lock is held through the await, not just the send, so at most one call is in flight
        // at a time. Later callers wait for the earlier reply or timeout.
        sendLock.withLock {
            val socket = webSocket ?: throw NotConnectedException()
            // A socket exists from open() onward, but sends are refused until onOpen has reported
            // Connected.
            if (_state.value !is ConnectionState.Connected) throw NotConnectedException()
            // The counter is never reset, so ids stay unique across reconnects for this instance.
            val id = "android-${sequence.incrementAndGet()}"
            val deferred = CompletableDeferred<Message>()
            // Registered before sending so a reply that arrives immediately already finds its
            // waiter.
            pending[id] = deferred
            try {
                val wrapped = request.copy(id = id)
                if (!socket.send(json.encodeToString(Message.serializer(), wrapped))) {
                    throw IOException("websocket send failed")
                }
                val reply = withTimeout(requestTimeoutMillis) { deferred.await() }
                if (reply.type == Protocol.ERROR) {
                    throw ProtocolException(reply.error?.takeIf { it.isNotBlank() } ?: "server error")
                }
                reply
            } finally {
                // Runs on success, error reply, timeout and cancellation alike, so an id never
                // stays in the map after its call returns.
                pending.remove(id)
            }
        }
    }

    /** Fetch an asset URL as bytes. */
    suspend fun fetchBytes(url: String): ByteArray = withContext(ioDispatcher) {
        val request = Request.Builder().url(url).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.body?.bytes() ?: throw IOException("empty response body for $url")
        }
    }

    /** Open (or reopen) the socket against the stored endpoint. */
    private fun open() {
        val url = endpoint ?: return
        attempt += 1
        _state.value = ConnectionState.Connecting(attempt)
        val request = Request.Builder().url(url).build()
        webSocket = httpClient.newWebSocket(request, listener)
    }

    private val listener: WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            attempt = 0
            _state.value = ConnectionState.Connected(null, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that fail to decode are ignored.
            val message = try {
                json.decodeFromString(Message.serializer(), text)
            } catch (e: Exception) {
                return
            }
            val id = message.id
            // Responses without an id (or arriving with no waiter) are dropped quietly.
            (if (id != null) pending.remove(id) else null)?.complete(message)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoes the close so the handshake completes and onClosed follows.
            webSocket.close(NORMAL_CLOSURE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            handleClosed(webSocket, "Connection closed ($code)")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A blank message falls back to the exception class name, and a null message falls
            // back to "connection failed".
            handleClosed(webSocket, t.message?.let { if (it.isBlank()) t.javaClass.simpleName else it } ?: "connection failed")
        }
    }

    /**
     * A live connection ended: fail in-flight calls, then reconnect or settle to Idle. The end of a
     * socket that has since been replaced is ignored, so it cannot drop the live one.
     */
    private fun handleClosed(socket: WebSocket, reason: String) {
        if (webSocket != null && socket !== webSocket) return
        webSocket = null
        failPending(reason)
        if (manualClose) {
            _state.value = ConnectionState.Idle
            return
        }
        scheduleReconnect(reason)
    }

    private fun scheduleReconnect(reason: String) {
        // Only one reconnect loop at a time; a further close during the delay does not restart the
        // backoff.
        if (reconnectJob?.isActive == true) return
        _state.value = ConnectionState.Disconnected(message = reason, retrying = true)
        // Exponential backoff with the shift capped at 6 so the Long never overflows. For example,
        // attempt 1 waits 1000 ms, attempt 2 waits 2000 ms, and attempt 3 waits 4000 ms. Attempt 6
        // gives 32000 ms, which is clamped to 30000 ms.
        val backoffMillis = (
            BASE_BACKOFF_MILLIS shl (attempt - 1).coerceAtMost(6)
            ).coerceAtMost(MAX_BACKOFF_MILLIS)
        // Adds 0 to 399 ms so that many clients do not retry in lockstep.
        val jitter = Random.nextLong(0, 400)
        reconnectJob = scope.launch {
            delay(backoffMillis + jitter)
            // Checked again after the delay because disconnect() or a state change may have
            // happened while waiting.
            if (manualClose || endpoint == null) return@launch
            open()
        }
    }

    private fun failPending(reason: String) {
        // Iterates over a copy of the keys because entries are removed during the loop.
        for (key in pending.keys.toList()) {
            pending.remove(key)?.completeExceptionally(IOException(reason))
        }
    }

    companion object {
        private const val NORMAL_CLOSURE = 1000
        private const val BASE_BACKOFF_MILLIS = 1_000L
        private const val MAX_BACKOFF_MILLIS = 30_000L
    }
}

/**
 * The default HTTP client: a 20 s ping interval and no read timeout (requests use a coroutine
 * timeout instead).
 */
internal fun defaultPipelinesHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()
