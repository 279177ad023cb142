/*
 * Tests PipelinesRepository through the application's own instance against the stub server. It
 * covers listing pipelines and following a run to its end, the local checks startRun makes before
 * sending anything, and refusals passed on as their server message. It also covers the per-version
 * pipeline cache. Settings are written through app.settings because startRun's checks depend on
 * the saved URL and workspace.
 */
package net.calvevo.pipelines.data

import kotlinx.coroutines.runBlocking
import net.calvevo.pipelines.PipelinesApplication
import net.calvevo.pipelines.StubbedApp
import net.calvevo.pipelines.data.protocol.Protocol
import net.calvevo.pipelines.data.transport.NotConnectedException
import net.calvevo.pipelines.data.transport.ProtocolException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipelinesRepositoryTest {
    @get:Rule
    val stub = StubbedApp()

    private val app: PipelinesApplication get() = stub.app
    private val repository get() = app.repository

    /**
     * Saves the stub's URL and an absolute workspace, then blocks until the repository reports
     * Connected.
     */
    private fun connect() {
        app.settings.setServerUrl(stub.url)
        app.settings.setWorkspace("/tmp")
        stub.connect()
    }

    private fun refusal(block: suspend () -> Unit): String? =
        assertThrows(ProtocolException::class.java) { runBlocking { block() } }.message

    @Test
    fun listsPipelinesAndWalksARunToItsEnd() = runBlocking {
        connect()
        assertEquals(listOf("Draft and review", "Lint check", "Translate"), repository.listPipelines().map { it.name })
        // Pipeline 2 at version 1; the prompt's surrounding spaces are trimmed before it is sent.
        val started = repository.startRun(2, 1, "  ship it  ", PipelinesRepository.newRequestKey())
        assertEquals("ship it", started.input!!["prompt"].toString().trim('"'))
        var run = started
        // Polls every 20 ms until the server reports the run is no longer executing.
        while (run.executing) run = repository.getRun(started.id).also { Thread.sleep(20) }
        assertEquals("succeeded", run.status)
        assertEquals(Protocol.SUCCESS_END, Protocol.resolveTarget(run.steps.last().outcome, run.steps.last().target))
        assertEquals(listOf(1, 2), repository.getRunEvidence(run.id).map { it.sequence })
    }

    @Test
    fun startRunRefusesBeforeAskingTheServer() {
        // With no server URL saved, the call fails as not connected.
        assertThrows(NotConnectedException::class.java) { runBlocking { repository.startRun(1, 1, "p", "k") } }
        app.settings.setServerUrl(stub.url)
        // Once a URL is saved, the checks below fail locally, even though the repository has never
        // connected.
        assertEquals("Set the workspace path in Settings first.", refusal { repository.startRun(1, 1, "p", "k") })
        // A relative workspace passes the is-it-set check, so the later checks are reached one by
        // one in this order.
        app.settings.setWorkspace("relative")
        assertEquals("Select a pipeline to run.", refusal { repository.startRun(0, 1, "p", "k") })
        assertEquals("An explicit pipeline version is required.", refusal { repository.startRun(1, 0, "p", "k") })
        val keyRule = "A run request key of at most 128 characters is required."
        assertEquals(keyRule, refusal { repository.startRun(1, 1, "p", " ") })
        assertEquals(keyRule, refusal { repository.startRun(1, 1, "p", "k".repeat(129)) })
        assertEquals("Enter a non-empty prompt before starting a run.", refusal { repository.startRun(1, 1, " \n", "k") })
        // A 128-character key is within the limit, so only the workspace check, which runs last,
        // refuses it.
        assertEquals(
            "Set an absolute workspace path that exists on the execution server.",
            refusal { repository.startRun(1, 1, "p", "k".repeat(128)) },
        )
    }

    @Test
    fun serverRefusalsArriveAsTheirMessage() {
        connect()
        assertEquals("pipeline 1 has no version 7", refusal { repository.startRun(1, 7, "p", "k") })
        assertEquals("no run 99", refusal { repository.cancelRun(99) })
    }

    @Test
    fun pipelineDetailsAreCachedPerVersionUntilCleared() = runBlocking {
        connect()
        assertEquals(1, repository.getPipeline(1, 1).version)
        // Version 0 asks for the latest, which is 2 here.
        assertEquals(2, repository.getPipeline(1, 0).version)
        repository.disconnect()
        // Served from the cache while disconnected.
        assertEquals(1, repository.getPipeline(1, 1).version)
        // The latest is asked for anew each time; what it returned is kept under its own version.
        assertThrows(NotConnectedException::class.java) { runBlocking { repository.getPipeline(1, 0) } }
        assertEquals(2, repository.getPipeline(1, 2).version)
        repository.clearCache()
        // After clearCache, even a version fetched earlier needs the server again.
        assertThrows(NotConnectedException::class.java) { runBlocking { repository.getPipeline(1, 1) } }
        Unit
    }
}
