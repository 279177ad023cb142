/*
 * Holds the UI's connection and read state as StateFlows, backed by a PipelinesRepository for
 * server calls and a SettingsRepository for the saved server URL and workspace. The user edits
 * drafts that are checked here. connect() validates and saves the URL, asks the repository to
 * connect, then a coroutine waits for a Connected state and pings the server for its build and
 * time. Reads go through one helper that wraps each repository call in a LoadState holding
 * loading, data and error. Start, cancel and retry report through callbacks, and start and retry
 * reuse a request key per request until a call succeeds. All work runs in viewModelScope, and
 * cancellation is rethrown rather than reported as an error.
 */
package net.calvevo.pipelines.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import net.calvevo.pipelines.PipelinesApplication
import net.calvevo.pipelines.data.ErrorMessages
import net.calvevo.pipelines.data.PipelinesRepository
import net.calvevo.pipelines.data.RunHistory
import net.calvevo.pipelines.data.SettingsRepository
import net.calvevo.pipelines.data.protocol.BuildInfo
import net.calvevo.pipelines.data.protocol.PipelineDetail
import net.calvevo.pipelines.data.protocol.PipelineSummary
import net.calvevo.pipelines.data.protocol.RunDetail
import net.calvevo.pipelines.data.protocol.SessionEvidence
import net.calvevo.pipelines.data.transport.ConnectionState
import net.calvevo.pipelines.data.transport.ServerUrl

/** Shared view model: connection lifecycle + all read state. */
class AppViewModel(
    private val repository: PipelinesRepository,
    private val settings: SettingsRepository,
) : ViewModel() {

    /** Human-readable failure of the most recent (re)connection attempt, if any. */
    var lastConnectError: String? = null
        /**
         * Written only by awaitConnected; this is a plain property, not a flow, so the UI sees a
         * new value only when it reads it again.
         */
        private set

    // --- connection ---
    val connectionState: StateFlow<ConnectionState> = repository.connectionState
    /**
     * These mirror the saved settings, while the drafts below hold unsaved edits and copy these
     * values only once, at construction.
     */
    val configuredServerUrl: StateFlow<String> = settings.serverUrl
    val configuredWorkspace: StateFlow<String> = settings.workspace

    // --- drafts (editable, validated before use) ---
    private val _serverUrlDraft = MutableStateFlow(settings.serverUrl.value)
    val serverUrlDraft: StateFlow<String> = _serverUrlDraft.asStateFlow()
    private val _workspaceDraft = MutableStateFlow(settings.workspace.value)
    val workspaceDraft: StateFlow<String> = _workspaceDraft.asStateFlow()
    private val _urlError = MutableStateFlow<String?>(null)
    val urlError: StateFlow<String?> = _urlError.asStateFlow()
    private val _workspaceError = MutableStateFlow<String?>(null)
    val workspaceError: StateFlow<String?> = _workspaceError.asStateFlow()

    /**
     * Filled by probe after a connection is confirmed; null until a ping succeeds, and kept as is
     * if a later ping fails.
     */
    private val _serverBuild = MutableStateFlow<BuildInfo?>(null)
    val serverBuild: StateFlow<BuildInfo?> = _serverBuild.asStateFlow()
    private val _serverTime = MutableStateFlow<String?>(null)
    val serverTime: StateFlow<String?> = _serverTime.asStateFlow()

    // --- data state ---
    private val _pipelines = MutableStateFlow(LoadState<List<PipelineSummary>>())
    val pipelines: StateFlow<LoadState<List<PipelineSummary>>> = _pipelines.asStateFlow()

    private val _pipelineDetail = MutableStateFlow(LoadState<PipelineDetail>())
    val pipelineDetail: StateFlow<LoadState<PipelineDetail>> = _pipelineDetail.asStateFlow()

    private val _runs = MutableStateFlow(LoadState<RunHistory>())
    val runs: StateFlow<LoadState<RunHistory>> = _runs.asStateFlow()

    private val _runDetail = MutableStateFlow(LoadState<RunDetail>())
    val runDetail: StateFlow<LoadState<RunDetail>> = _runDetail.asStateFlow()

    private val _evidence = MutableStateFlow(LoadState<List<SessionEvidence>>())
    val evidence: StateFlow<LoadState<List<SessionEvidence>>> = _evidence.asStateFlow()

    // --- idempotency keys: stable per start request/run until an operation succeeds ---
    // so a repeated request sends the same request key.
    private val startKeys = ConcurrentHashMap<Triple<Long, Int, String>, String>()
    /**
     * Keyed by run id, so repeated retries of one run share a key until a retry succeeds.
     */
    private val retryKeys = ConcurrentHashMap<Long, String>()

    init {
        // Auto-reconnects at construction only when a URL is saved and the transport reports Idle;
        // in any other state nothing is started.
        if (settings.serverUrl.value.isNotBlank() &&
            repository.connectionState.value is ConnectionState.Idle
        ) reconnect()
    }

    // --- editing ---
    fun updateServerUrlDraft(value: String) { _serverUrlDraft.value = value; _urlError.value = null }
    fun updateWorkspaceDraft(value: String) {
        _workspaceDraft.value = value
        // Validated on every edit, unlike the URL draft, whose error is only cleared here and set
        // again by connect.
        _workspaceError.value = validateWorkspace(value)
    }

    fun saveWorkspace() {
        val err = validateWorkspace(_workspaceDraft.value)
        _workspaceError.value = err
        // Saves the draft as typed, not trimmed; an invalid draft leaves the saved workspace
        // unchanged and only shows the error.
        if (err == null) settings.setWorkspace(_workspaceDraft.value)
    }

    private fun validateWorkspace(value: String): String? {
        // For example, "  /srv/ws " trims to "/srv/ws" and passes, while "srv/ws" gets the
        // message; a blank value passes too.
        val trimmed = value.trim()
        // Empty is allowed; otherwise it must be an absolute path.
        return if (trimmed.isEmpty() || trimmed.startsWith("/")) null
        else "The workspace must be an absolute path that exists on the execution server."
    }

    // --- connection lifecycle ---
    fun connect() {
        val validation = ServerUrl.validate(_serverUrlDraft.value)
        if (!validation.valid) { _urlError.value = validation.message; return }
        _urlError.value = null
        // The normalised wsUrl from validation replaces both the draft and the saved URL, so the
        // field shows the address actually used; without a wsUrl the typed draft is kept.
        _serverUrlDraft.value = validation.wsUrl ?: _serverUrlDraft.value
        settings.setServerUrl(validation.wsUrl ?: _serverUrlDraft.value)
        repository.connect(validation)
        // Wait for CONNECTED and then verify with a real request.
        awaitConnected()
    }

    fun reconnect() {
        // Uses the saved URL, not the draft, so unsaved edits have no effect here; an invalid
        // saved URL surfaces in urlError and no connection is tried.
        val validation = ServerUrl.validate(settings.serverUrl.value)
        if (!validation.valid) { _urlError.value = validation.message; return }
        repository.connect(validation)
        awaitConnected()
    }

    fun disconnect() = repository.disconnect()

    private fun awaitConnected() {
        viewModelScope.launch {
            // StateFlow gives its current value first, so an already Connected state ends the wait
            // at once; otherwise it waits up to 20 000 ms, and null means the time ran out.
            val connected = withTimeoutOrNull(20_000) {
                connectionState.filterIsInstance<ConnectionState.Connected>().first()
            }
            if (connected != null) {
                lastConnectError = null
                // Connected only proves the transport opened, so a ping confirms the server
                // answers and fills in its build and time.
                probe()
            } else {
                // Prefer the transport's reason over a generic message.
                lastConnectError =
                    (connectionState.value as? ConnectionState.Disconnected)?.message
                        ?: "Could not reach the server. Check the URL and that you are on the trusted LAN/VPN."
            }
        }
    }

    private suspend fun probe() {
        try {
            val pong = repository.ping()
            _serverBuild.value = pong.build
            _serverTime.value = pong.time
        } catch (t: Throwable) {
            // A failed ping changes neither serverBuild, serverTime nor lastConnectError, and the
            // connection stays open.
            if (t is CancellationException) throw t
            // Best effort; the connection itself is kept.
        }
    }

    // --- reads ---
    fun refreshPipelines() = load(_pipelines) { repository.listPipelines() }

    /**
     * Pipeline detail is a single slot, so loading another id and version replaces what the detail
     * screen shows.
     */
    fun loadPipeline(id: Long, version: Int) =
        load(_pipelineDetail) { repository.getPipeline(id, version) }

    fun refreshRuns() = load(_runs) { repository.listRuns() }

    /**
     * Evidence also has one slot; resetEvidence clears it so one run's evidence is not shown for
     * the next.
     */
    fun loadEvidence(id: Long) = load(_evidence) { repository.getRunEvidence(id) }

    /** Fetches a run artifact's raw bytes, or null on failure. */
    suspend fun fetchArtifactBytes(url: String): ByteArray? =
        try {
            repository.fetchArtifactBytes(url)
        } catch (t: Throwable) {
            // Cancellation is rethrown, so a cancelled caller stops instead of seeing a failure.
            if (t is CancellationException) throw t
            // Every other failure becomes null, so callers cannot tell a missing artifact from a
            // transport error.
            null
        }

    /**
     * Returns the slot to a default LoadState, dropping data, error and any loading flag.
     */
    fun resetEvidence() { _evidence.value = LoadState() }

    /** Silent refreshes keep already-loaded run content visible and suppress transient errors. */
    fun loadRun(id: Long, silent: Boolean = false) {
        viewModelScope.launch {
            // A visible load keeps earlier data on screen and clears the old error; a silent one
            // leaves the state untouched until the result arrives.
            if (!silent) _runDetail.value = _runDetail.value.copy(loading = true, error = null)
            try {
                val run = repository.getRun(id)
                // Success replaces the whole state, which also clears an earlier error even on a
                // silent refresh.
                _runDetail.value = LoadState(loading = false, data = run, loaded = true)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                if (!silent) _runDetail.value =
                    _runDetail.value.copy(loading = false, error = ErrorMessages.describe(t))
            }
        }
    }

    // --- lifecycle (results are delivered back to the caller) ---
    fun startRun(
        pipelineId: Long,
        version: Int,
        prompt: String,
        onResult: (Result<RunDetail>) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                // The key is held per pipeline, version and trimmed prompt. A failed or interrupted
                // start keeps it, so pressing Start again with the same request sends the same key
                // and the server can treat it as the same request; a changed request gets its own.
                val request = Triple(pipelineId, version, prompt.trim())
                // For example, startRun(7, 2, " build ") and startRun(7, 2, "build") map to the
                // same Triple and so share one key, while version 3 gets a new one.
                val key = startKeys.getOrPut(request) { PipelinesRepository.newRequestKey() }
                // The prompt goes out untrimmed; only the map key uses the trimmed form.
                val run = repository.startRun(pipelineId, version, prompt, key)
                startKeys.remove(request)  // succeeded — the next Start is a new request
                onResult(Result.success(run))
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                // The key stays in startKeys here, so the next identical Start reuses it.
                onResult(Result.failure(t))
            }
        }
    }

    fun cancelRun(id: Long, onResult: (Result<RunDetail>) -> Unit) {
        viewModelScope.launch {
            try {
                // Cancel sends no request key, so each repeated cancel is a separate call.
                onResult(Result.success(repository.cancelRun(id)))
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                onResult(Result.failure(t))
            }
        }
    }

    fun retryRun(id: Long, onResult: (Result<RunDetail>) -> Unit) {
        viewModelScope.launch {
            try {
                val key = retryKeys.getOrPut(id) { PipelinesRepository.newRequestKey() }
                val run = repository.retryRun(id, key)
                // Removed only after success, so a failed or interrupted retry of the same run
                // sends the same key again.
                retryKeys.remove(id)
                onResult(Result.success(run))
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                onResult(Result.failure(t))
            }
        }
    }

    private fun <T> load(target: MutableStateFlow<LoadState<T>>, block: suspend () -> T) {
        viewModelScope.launch {
            // copy keeps the previous data while loading, so a refresh does not blank the screen.
            target.value = target.value.copy(loading = true, error = null)
            try {
                // block() runs before the assignment, so the slot shows loading until the call
                // returns.
                target.value = LoadState(loading = false, data = block(), loaded = true)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                // On failure the last good data stays next to the error text from
                // ErrorMessages.describe.
                target.value =
                    target.value.copy(loading = false, error = ErrorMessages.describe(t))
            }
        }
    }

    companion object {
        /**
         * Builds the view model from the application's single repository and settings, so every
         * screen using this factory shares them.
         */
        fun factory(app: PipelinesApplication): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { AppViewModel(app.repository, app.settings) }
            }
    }
}
