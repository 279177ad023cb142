package net.calvevo.pipelines

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import net.calvevo.pipelines.data.protocol.Message
import net.calvevo.pipelines.data.protocol.RunDetail
import net.calvevo.pipelines.data.transport.ConnectionState
import net.calvevo.pipelines.data.transport.ServerUrl
import net.calvevo.pipelines.stubs.PipelinesStubServer
import net.calvevo.pipelines.ui.AppViewModel
import org.junit.rules.ExternalResource

/**
 * The stand-in server started in-process on a free port, and the app started against it the way
 * a phone starts it: the saved settings point at the server, then MainActivity is launched.
 */
class StubbedApp(private val stepMillis: Long = 40) : ExternalResource() {
    lateinit var server: PipelinesStubServer
    private var scenario: ActivityScenario<MainActivity>? = null

    val url: String get() = "ws://127.0.0.1:${server.port}/connect"
    val app: PipelinesApplication get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = PipelinesStubServer(PipelinesStubServer.load(), stepMillis).apply { start() }
    }

    override fun after() {
        scenario?.close()
        app.client.close()
        // Sockets the client dropped may still be closing on the server's side.
        runCatching { server.shutdown() }
    }

    /**
     * Saves [serverUrl] and [workspace] as the app's settings, then starts MainActivity. The list
     * loads once, as it is first shown, so with [connectFirst] the app's connection is opened and
     * awaited beforehand (the view model then keeps it); without, the app connects by itself.
     */
    fun launch(serverUrl: String = url, workspace: String = "/tmp", connectFirst: Boolean = serverUrl.isNotBlank()): AppViewModel {
        app.getSharedPreferences("pipelines_settings", Context.MODE_PRIVATE).edit()
            .putString("server_url", serverUrl).putString("workspace", workspace).commit()
        if (connectFirst) connect(serverUrl)
        val started = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
        lateinit var vm: AppViewModel
        started.onActivity { vm = ViewModelProvider(it, AppViewModel.factory(app))[AppViewModel::class.java] }
        return vm
    }

    /** Connects the app's repository to [serverUrl] and waits (10 s at most) until it is connected. */
    fun connect(serverUrl: String = url) {
        app.repository.connect(ServerUrl.validate(serverUrl))
        runBlocking { withTimeout(10_000) { app.repository.connectionState.first { it is ConnectionState.Connected } } }
    }

    /** Starts a run on the server itself, as another client would, and returns its id. */
    fun startRun(pipelineId: Long, prompt: String): Long =
        server.handle(
            Message(
                type = "run_pipeline", pipelineId = pipelineId, input = mapOf("prompt" to JsonPrimitive(prompt)),
                requestKey = "test-${System.nanoTime()}", workspace = "/tmp",
            ),
        ).runDetail!!.id

    fun run(id: Long): RunDetail = server.handle(Message(type = "get_run", runId = id)).runDetail!!

    /** Waits (10 s at most) for run [id] to end on the server and returns it. */
    fun awaitEnd(id: Long): RunDetail {
        val deadline = System.currentTimeMillis() + 10_000
        while (run(id).executing && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return run(id)
    }

    /** Presses the system Back button. */
    fun pressBack() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }
}

/** Opens the Runs destination, then the run row [name]. */
fun ComposeTestRule.openRun(name: String) {
    onNodeWithContentDescription("Runs").performClick()
    waitForText(name)
    onNodeWithText(name).performClick()
    waitForText("Summary")
}

/** Opens the pipeline [name] from the list. */
fun ComposeTestRule.openPipeline(name: String) {
    waitForText(name)
    onNodeWithText(name).performClick()
    waitForText("Graph")
}

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

fun ComposeTestRule.waitForDescription(description: String, substring: Boolean = false) =
    waitFor(hasContentDescription(description, substring))
