/*
 * STAND-IN for the Pipelines server. The real server runs model and tool stages on an execution
 * host and sends notifications; it cannot be had here. This small replacement speaks the same
 * WebSocket protocol (`/connect`, JSON `Message`s) and serves artifact bytes over HTTP
 * (`GET /artifacts/<run>/<name>`), on okhttp's MockWebServer. Its pipelines come from
 * `stubs/pipelines.json`; runs really walk each pipeline's graph, one step at a time in the
 * background, computing every step's output, outcome, target and artifacts from the prompt and the
 * stage. No model is called and no notification is sent: the ntfy stage only records a receipt.
 */
package net.calvevo.pipelines.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import net.calvevo.pipelines.data.protocol.BuildInfo
import net.calvevo.pipelines.data.protocol.ControlEvidence
import net.calvevo.pipelines.data.protocol.DailyUsage
import net.calvevo.pipelines.data.protocol.Graph
import net.calvevo.pipelines.data.protocol.Message
import net.calvevo.pipelines.data.protocol.NotificationReceipt
import net.calvevo.pipelines.data.protocol.PipelineDetail
import net.calvevo.pipelines.data.protocol.PipelineSummary
import net.calvevo.pipelines.data.protocol.PipelineUsage
import net.calvevo.pipelines.data.protocol.PipelinesJson
import net.calvevo.pipelines.data.protocol.Protocol
import net.calvevo.pipelines.data.protocol.RunDetail
import net.calvevo.pipelines.data.protocol.RunStep
import net.calvevo.pipelines.data.protocol.RunSummary
import net.calvevo.pipelines.data.protocol.SessionEvidence
import net.calvevo.pipelines.data.protocol.Stage
import net.calvevo.pipelines.data.protocol.StageArtifact
import net.calvevo.pipelines.data.protocol.UsageStats
import net.calvevo.pipelines.data.protocol.VersionSummary
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

@Serializable
data class StubVersion(
    val version: Int,
    @SerialName("created_at") val createdAt: String = "",
    val source: String = "",
    val graph: Graph = Graph(),
)

@Serializable
data class StubPipeline(
    val id: Long,
    val name: String,
    @SerialName("updated_at") val updatedAt: String = "",
    val versions: List<StubVersion>,
)

/** A refused request: answered as `{"type":"error","error":message}`. */
class Refused(message: String) : Exception(message)

/** The stand-in server; [stepMillis] is the pause before each step of a run (read at each step). */
class PipelinesStubServer(
    private val pipelines: List<StubPipeline>,
    var stepMillis: Long = 300,
) {
    private val server = MockWebServer()
    private val walker = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-run-walker").apply { isDaemon = true } }
    private val lock = Any()
    private val runs = linkedMapOf<Long, RunDetail>()
    private val runsByKey = mutableMapOf<String, Long>()
    private val artifacts = mutableMapOf<String, Pair<String, ByteArray>>()
    private var nextRunId = 1L

    val port: Int get() = server.port

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                if (path == "/connect") return MockResponse().withWebSocketUpgrade(socketListener)
                val artifact = synchronized(lock) { artifacts[path.removePrefix("/artifacts/")] }
                if (request.method == "GET" && path.startsWith("/artifacts/") && artifact != null) {
                    return MockResponse().setHeader("Content-Type", artifact.first).setBody(Buffer().write(artifact.second))
                }
                return MockResponse().setResponseCode(404).setBody("not found")
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() {
        walker.shutdownNow()
        server.shutdown()
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {}

        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = runCatching { PipelinesJson.decodeFromString(Message.serializer(), text) }.getOrNull()
            val reply = try {
                if (request == null) throw Refused("malformed request")
                handle(request)
            } catch (e: Refused) {
                Message(type = Protocol.ERROR, error = e.message)
            }
            webSocket.send(PipelinesJson.encodeToString(Message.serializer(), reply.copy(id = request?.id)))
        }
    }

    /** Answers one request; throws [Refused] for anything the server would refuse. */
    fun handle(request: Message): Message = when (request.type) {
        Protocol.PING -> Message(type = Protocol.PONG, build = BuildInfo("stand-in-0.1", "stubs"), time = now())
        Protocol.LIST_PIPELINES -> Message(type = Protocol.PIPELINE_LIST, pipelines = pipelines.map { summary(it) })
        Protocol.GET_PIPELINE -> Message(type = Protocol.PIPELINE, detail = detail(request.pipelineId, request.version))
        Protocol.RUN_PIPELINE -> Message(type = Protocol.RUN_STARTED, runDetail = startRun(request))
        Protocol.GET_RUN -> Message(type = Protocol.RUN, runDetail = run(request.runId))
        Protocol.GET_RUN_EVIDENCE -> Message(type = Protocol.RUN_EVIDENCE, evidence = evidence(run(request.runId)))
        Protocol.LIST_RUNS -> synchronized(lock) {
            val all = runs.values.reversed()
            Message(type = Protocol.RUNS, runs = all.map { summary(it) }, usage = usage(all))
        }
        Protocol.CANCEL_RUN -> Message(type = Protocol.RUN, runDetail = cancel(request.runId))
        Protocol.RETRY_RUN -> Message(type = Protocol.RUN, runDetail = retry(request.runId, request.requestKey))
        else -> throw Refused("unknown command \"${request.type}\"")
    }

    private fun pipeline(id: Long) = pipelines.firstOrNull { it.id == id } ?: throw Refused("no pipeline $id")

    private fun version(pipeline: StubPipeline, version: Int): StubVersion =
        if (version == 0) pipeline.versions.maxBy { it.version }
        else pipeline.versions.firstOrNull { it.version == version }
            ?: throw Refused("pipeline ${pipeline.id} has no version $version")

    private fun summary(p: StubPipeline): PipelineSummary {
        val latest = version(p, 0)
        return PipelineSummary(p.id, p.name, latest.version, latest.graph.stages.size, p.updatedAt)
    }

    private fun detail(id: Long, requested: Int): PipelineDetail {
        val p = pipeline(id)
        val v = version(p, requested)
        return PipelineDetail(
            id = p.id, name = p.name, version = v.version, stages = v.graph.stages.size,
            createdAt = p.versions.minOf { it.createdAt }, updatedAt = p.updatedAt,
            latestVersion = version(p, 0).version, versionCreatedAt = v.createdAt,
            contentHash = sha256(v.source), source = v.source, graph = v.graph,
            versions = p.versions.map { VersionSummary(it.version, it.graph.stages.size, it.createdAt) },
        )
    }

    private fun run(id: Long): RunDetail = synchronized(lock) { runs[id] } ?: throw Refused("no run $id")

    private fun startRun(request: Message): RunDetail {
        val p = pipeline(request.pipelineId)
        val v = version(p, request.version)
        val prompt = request.input?.get("prompt")?.jsonPrimitive?.content.orEmpty().trim()
        if (prompt.isEmpty()) throw Refused("the prompt is empty")
        val workspace = request.workspace.orEmpty()
        if (!workspace.startsWith("/")) throw Refused("the workspace must be an absolute path")
        return create(request.requestKey, p, v, prompt, workspace, retryOf = 0)
    }

    /** Creates a run (or returns the one already made for [requestKey]) and starts walking it. */
    private fun create(requestKey: String?, p: StubPipeline, v: StubVersion, prompt: String, workspace: String, retryOf: Long): RunDetail {
        val run = synchronized(lock) {
            requestKey?.let { runsByKey[it] }?.let { return runs.getValue(it) }
            val id = nextRunId++
            val first = v.graph.stages.firstOrNull()?.key.orEmpty()
            RunDetail(
                id = id, pipelineId = p.id, name = p.name, version = v.version, contentHash = sha256(v.source),
                status = "running", executing = true, currentStage = first, createdAt = now(), graph = v.graph,
                retryOf = retryOf, workspace = workspace, input = mapOf("prompt" to JsonPrimitive(prompt)),
            ).also {
                runs[id] = it
                if (requestKey != null) runsByKey[requestKey] = id
            }
        }
        walker.schedule({ step(run.id) }, stepMillis, TimeUnit.MILLISECONDS)
        return run
    }

    private fun cancel(id: Long): RunDetail = synchronized(lock) {
        val run = run(id)
        if (run.status != "running") throw Refused("run $id is ${run.status}, not running")
        run.copy(status = "canceled", executing = false, outcome = "canceled", finishedAt = now(), diagnostic = "canceled on request")
            .also { runs[id] = it }
    }

    private fun retry(id: Long, requestKey: String?): RunDetail {
        // A repeated request key finds its run in create(): the retried run stays failed.
        val run = run(id)
        if (run.status != "failed") throw Refused("only a failed run can be retried; run $id is ${run.status}")
        val p = pipeline(run.pipelineId)
        val prompt = run.input?.get("prompt")?.jsonPrimitive?.content.orEmpty()
        return create(requestKey, p, version(p, run.version), prompt, run.workspace, retryOf = id)
    }

    /** Runs the run's current stage once, records the step and moves on along the stage's edge. */
    private fun step(id: Long) {
        val next = synchronized(lock) {
            val run = runs[id]?.takeIf { it.status == "running" } ?: return
            val stage = run.graph.stages.firstOrNull { it.key == run.currentStage }
            if (stage == null || run.steps.size >= MAX_STEPS) {
                runs[id] = finish(run, "#failure", "the run left its graph at \"${run.currentStage}\"")
                return
            }
            val step = execute(run, stage)
            val resolved = Protocol.resolveTarget(step.outcome, step.target)
            val stepped = run.copy(steps = run.steps + step, completedSteps = run.steps.size + 1, output = step.output)
            runs[id] = if (Protocol.isTerminal(resolved)) finish(stepped, resolved, step.diagnostic) else stepped.copy(currentStage = resolved)
            runs.getValue(id).executing
        }
        if (next) walker.schedule({ step(id) }, stepMillis, TimeUnit.MILLISECONDS)
    }

    private fun finish(run: RunDetail, end: String, diagnostic: String): RunDetail {
        val success = end == Protocol.SUCCESS_END
        return run.copy(
            status = if (success) "succeeded" else "failed", outcome = if (success) "success" else "error",
            executing = false, finishedAt = now(), diagnostic = if (success) "" else diagnostic,
            resultPreview = run.output?.values?.firstOrNull()?.jsonPrimitive?.content,
        )
    }

    /** One visit of [stage]: its outcome, output and artifacts, from the run's prompt and history. */
    private fun execute(run: RunDetail, stage: Stage): RunStep {
        val prompt = run.input?.get("prompt")?.jsonPrimitive?.content.orEmpty()
        val sequence = run.steps.size + 1
        val visit = run.steps.count { it.stage == stage.key } + 1
        val maxVisits = stage.limits?.maxVisits ?: 0
        val type = stage.type?.takeIf { it.isNotBlank() } ?: "model"
        val failOn = stage.configs["fail_on"].orEmpty()
        val wantsRetry = "retry" in stage.edges && prompt.contains("revise", ignoreCase = true)
        // The stage is not run here. The outcome comes from matching the prompt text. A fail_on
        // config found in the prompt gives error. A prompt containing "revise" on a stage with a
        // retry edge gives retry until the visit reaches a positive maxVisits, and anything else
        // succeeds. For example, maxVisits 3 retries on visits 1 and 2 and succeeds on visit 3.
        val (outcome, diagnostic) = when {
            failOn.isNotBlank() && prompt.contains(failOn, ignoreCase = true) ->
                "error" to "${stage.key}: the input contains \"$failOn\""
            wantsRetry && (maxVisits == 0 || visit < maxVisits) -> "retry" to ""
            else -> "success" to ""
        }
        val text = "${stage.key} (visit $visit) on \"$prompt\": ${prompt.split(Regex("\\s+")).size} words"
        val files = mutableListOf<StageArtifact>()
        val notifications = mutableListOf<NotificationReceipt>()
        // Only model and chart stages get an artifact, and both are generated locally. An ntfy
        // stage records a receipt with status "recorded" but sends no notification. Any other type
        // produces neither.
        when (type) {
            "model" -> files += saveArtifact(run.id, "${stage.key}-$visit.txt", "text/plain", text.toByteArray())
            "chart" -> files += saveArtifact(run.id, "${stage.key}.png", "image/png", chart(run.steps.map { it.output.toString().length }))
            "ntfy" -> notifications += NotificationReceipt(
                destination = stage.notify?.destination.orEmpty(), status = "recorded",
                messageId = "stub-${run.id}-$sequence", diagnostic = "stand-in: no message sent",
            )
        }
        val started = run.steps.lastOrNull()?.finishedAt?.takeIf { it.isNotEmpty() } ?: run.createdAt
        return RunStep(
            control = ControlEvidence(visit, maxVisits, maxVisits in 1..visit, stage.configs["model"]),
            notifications = notifications.takeIf { it.isNotEmpty() },
            artifacts = files.takeIf { it.isNotEmpty() },
            sequence = sequence, stage = stage.key, status = if (outcome == "error") "failed" else "succeeded",
            outcome = outcome, target = stage.edges[outcome] ?: "#",
            input = mapOf("prompt" to JsonPrimitive(prompt)) +
                (run.steps.lastOrNull()?.output?.let { mapOf("previous" to (it["text"] ?: JsonPrimitive(""))) } ?: emptyMap()),
            output = mapOf("text" to JsonPrimitive(text)), diagnostic = diagnostic,
            sessionId = if (type == "model") "stub-session-${run.id}-$sequence" else "",
            startedAt = started, finishedAt = now(),
        )
    }

    private fun saveArtifact(runId: Long, name: String, contentType: String, bytes: ByteArray): StageArtifact {
        artifacts["$runId/$name"] = contentType to bytes
        return StageArtifact(name, bytes.size.toLong(), contentType, "/artifacts/$runId/$name")
    }

    private fun evidence(run: RunDetail): List<SessionEvidence> = run.steps.map {
        SessionEvidence(
            sequence = it.sequence, sessionId = it.sessionId, backend = "stand-in", directory = run.workspace,
            data = it.output?.get("text")?.jsonPrimitive?.content, diagnostic = it.diagnostic.ifBlank { null },
        )
    }

    private fun summary(r: RunDetail) = RunSummary(
        r.id, r.pipelineId, r.name, r.version, r.contentHash, r.status, r.executing, r.outcome,
        r.currentStage, r.createdAt, r.finishedAt, r.diagnostic, r.resultPreview, r.completedSteps,
    )

    private fun usage(all: List<RunDetail>): UsageStats {
        fun seconds(r: RunDetail) = Duration.between(OffsetDateTime.parse(r.createdAt), OffsetDateTime.parse(r.finishedAt)).toMillis() / 1000.0
        fun average(rs: List<RunDetail>) = rs.filter { it.finishedAt.isNotEmpty() }.map(::seconds).average().takeIf { !it.isNaN() } ?: 0.0
        fun count(rs: List<RunDetail>, status: String) = rs.count { it.status == status }
        return UsageStats(
            total = all.size, succeeded = count(all, "succeeded"), failed = count(all, "failed"),
            canceled = count(all, "canceled"), active = count(all, "running"), averageSeconds = average(all),
            pipelines = all.groupBy { it.pipelineId }.map { (id, rs) ->
                PipelineUsage(id, rs.first().name, rs.size, count(rs, "succeeded"), count(rs, "failed"),
                    count(rs, "canceled"), 0, count(rs, "running"), average(rs))
            },
            days = all.groupBy { it.createdAt.take(10) }.map { (day, rs) -> DailyUsage(day, rs.size) },
        )
    }

    companion object {
        /** A run that walks this many steps without reaching an end fails. */
        const val MAX_STEPS = 50

        fun load(file: File = File("stubs/pipelines.json")): List<StubPipeline> =
            PipelinesJson.decodeFromString(ListSerializer(StubPipeline.serializer()), file.readText())

        private fun now(): String = OffsetDateTime.now().toString()

        private fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /** A small bar chart of [values] as PNG bytes. */
        private fun chart(values: List<Int>): ByteArray {
            val image = BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = Color.WHITE
            g.fillRect(0, 0, 120, 80)
            g.color = Color(0x00, 0x6B, 0x5B)
            val top = values.maxOrNull()?.coerceAtLeast(1) ?: 1
            values.forEachIndexed { i, v ->
                val h = 70 * v / top
                g.fillRect(5 + i * (110 / values.size.coerceAtLeast(1)), 75 - h, (100 / values.size.coerceAtLeast(1)).coerceAtLeast(2), h)
            }
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}

/** Starts the stand-in on 127.0.0.1 at the port given as the first argument (default 8081). */
fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val server = PipelinesStubServer(PipelinesStubServer.load())
    server.start(args.firstOrNull()?.toInt() ?: 8081)
    println("Pipelines stand-in listening on ws://127.0.0.1:${server.port}/connect")
    Thread.currentThread().join()
}
