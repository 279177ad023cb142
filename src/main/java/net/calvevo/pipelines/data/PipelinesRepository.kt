/*
 * Turns each operation into a single Message request through the shared PipelinesClient and
 * unwraps one field of the response. Missing list fields become empty lists, while a missing run
 * or pipeline detail raises ProtocolException. Pipeline details are kept in a concurrent map keyed
 * by id and version until clearCache runs. Starting a run first checks the settings and every
 * argument locally, so bad input fails before any network call.
 */
package net.calvevo.pipelines.data

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonPrimitive
import net.calvevo.pipelines.data.protocol.Message
import net.calvevo.pipelines.data.protocol.PipelineDetail
import net.calvevo.pipelines.data.protocol.PipelineSummary
import net.calvevo.pipelines.data.protocol.Protocol
import net.calvevo.pipelines.data.protocol.RunDetail
import net.calvevo.pipelines.data.protocol.SessionEvidence
import net.calvevo.pipelines.data.transport.ConnectionState
import net.calvevo.pipelines.data.transport.NotConnectedException
import net.calvevo.pipelines.data.transport.PipelinesClient
import net.calvevo.pipelines.data.transport.ProtocolException
import net.calvevo.pipelines.data.transport.ServerUrl

/**
 * High-level access to the Pipelines server: lists pipelines and runs, fetches details and
 * evidence, and starts, cancels and retries runs.
 */
class PipelinesRepository(
    private val client: PipelinesClient,
    private val settings: SettingsRepository,
) {
    /**
     * Equal id and version pairs compare equal because this is a data class, so they can key the
     * cache.
     */
    private data class CacheKey(val id: Long, val version: Int)

    /**
     * Concurrent getPipeline calls for the same key may both miss and reach the server; the later
     * put simply overwrites an equal entry.
     */
    private val detailCache = ConcurrentHashMap<CacheKey, PipelineDetail>()

    val connectionState: StateFlow<ConnectionState> = client.state

    fun connect(validated: ServerUrl.Validated) = client.connect(validated)

    fun disconnect() = client.disconnect()

    /**
     * Only pipeline details are cached; every other call always goes to the server.
     */
    fun clearCache() {
        detailCache.clear()
    }

    suspend fun ping(): Message = client.call(Message(type = Protocol.PING))

    /**
     * An absent pipelines field yields an empty list, so callers cannot tell it apart from a
     * server with no pipelines.
     */
    suspend fun listPipelines(): List<PipelineSummary> =
        client.call(Message(type = Protocol.LIST_PIPELINES)).pipelines.orEmpty()

    suspend fun getPipeline(id: Long, version: Int): PipelineDetail {
        val cacheKey = CacheKey(id, version)
        // A request for version 0 never hits here. For example, asking for (7, 0) and receiving
        // version 3 stores (7, 3), so a later request for (7, 3) is served locally.
        detailCache[cacheKey]?.let { return it }
        val response = client.call(
            Message(type = Protocol.GET_PIPELINE, pipelineId = id, version = version),
        )
        val detail = response.detail ?: throw ProtocolException("The server returned no pipeline detail.")
        // Only versioned details are cached, under the version they carry, so a request for the
        // latest (version 0) always goes back to the server.
        if (detail.version > 0) detailCache[CacheKey(id, detail.version)] = detail
        return detail
    }

    suspend fun listRuns(): RunHistory {
        val response = client.call(Message(type = Protocol.LIST_RUNS))
        // usage stays null when the server sends none.
        return RunHistory(response.runs.orEmpty(), response.usage)
    }

    suspend fun getRun(id: Long): RunDetail =
        client.call(Message(type = Protocol.GET_RUN, runId = id)).runDetail
            ?: throw ProtocolException("The server returned no run detail.")

    suspend fun getRunEvidence(id: Long): List<SessionEvidence> =
        client.call(Message(type = Protocol.GET_RUN_EVIDENCE, runId = id)).evidence.orEmpty()

    suspend fun fetchArtifactBytes(url: String): ByteArray = client.fetchBytes(url)

    /**
     * Starts a run of [pipelineId] at the given [version] with the trimmed [prompt] as input,
     * identified by the caller-supplied [requestKey].
     */
    suspend fun startRun(pipelineId: Long, version: Int, prompt: String, requestKey: String): RunDetail {
        // Settings are checked before the arguments, so an unconfigured app reports that first.
        requireConfigured()
        if (pipelineId <= 0) throw ProtocolException("Select a pipeline to run.")
        if (version <= 0) throw ProtocolException("An explicit pipeline version is required.")
        // Keys from newRequestKey are 44 characters, well within the 128 limit.
        if (requestKey.isBlank() || requestKey.length > MAX_REQUEST_KEY) {
            throw ProtocolException("A run request key of at most $MAX_REQUEST_KEY characters is required.")
        }
        if (prompt.trim().isEmpty()) {
            throw ProtocolException("Enter a non-empty prompt before starting a run.")
        }
        // requireConfigured has already rejected a blank workspace; this only adds the
        // absolute-path rule, so "data/ws" fails and "/data/ws" passes.
        val workspace = settings.workspace.value
        if (!workspace.startsWith("/")) {
            throw ProtocolException("Set an absolute workspace path that exists on the execution server.")
        }
        // The prompt is sent trimmed, so "  hi " arrives as "hi", and the workspace sent is the
        // same value that was just checked.
        val response = client.call(
            Message(
                type = Protocol.RUN_PIPELINE,
                pipelineId = pipelineId,
                version = version,
                input = mapOf("prompt" to JsonPrimitive(prompt.trim())),
                requestKey = requestKey,
                workspace = workspace,
            ),
        )
        return response.runDetail ?: throw ProtocolException("The server returned no run detail.")
    }

    /** Cancels a run and returns the run detail reported by the server. */
    suspend fun cancelRun(id: Long): RunDetail =
        client.call(Message(type = Protocol.CANCEL_RUN, runId = id)).runDetail
            ?: throw ProtocolException("The server returned no run detail.")

    /** Retries a run, identified by the caller-supplied [requestKey], and returns the server's run detail. */
    suspend fun retryRun(id: Long, requestKey: String): RunDetail =
        client.call(
            Message(
                type = Protocol.RETRY_RUN,
                runId = id,
                requestKey = requestKey,
            ),
        ).runDetail ?: throw ProtocolException("The server returned no run detail.")

    private fun requireConfigured() {
        // A missing URL raises NotConnectedException rather than ProtocolException, so callers can
        // tell the two cases apart.
        if (settings.serverUrl.value.isBlank()) {
            throw NotConnectedException("Set the Pipelines server URL in Settings first.")
        }
        if (settings.workspace.value.isBlank()) {
            throw ProtocolException("Set the workspace path in Settings first.")
        }
    }

    companion object {
        /**
         * Each call yields a fresh random key: "android-" plus a 36-character UUID string.
         */
        fun newRequestKey(): String = "android-" + UUID.randomUUID().toString()
        const val MAX_REQUEST_KEY = 128
    }
}
