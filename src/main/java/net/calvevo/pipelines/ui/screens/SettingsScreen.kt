/*
 * Renders the settings screen. SettingsScreen collects the view model's draft, error and
 * connection flows and passes plain values and callbacks down to the stateless SettingsContent,
 * which lays out the connection and workspace sections. ConnectionStatusCard turns the current
 * ConnectionState into a status block. Text edits go back through the update callbacks, and button
 * presses call connect, disconnect, reconnect or saveWorkspace on the view model. Apart from the
 * scroll position, everything shown comes from those flows.
 */
package net.calvevo.pipelines.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.calvevo.pipelines.data.transport.ConnectionState
import net.calvevo.pipelines.ui.AppViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // delegated read below recomposes the screen when its flow emits.
    val serverUrl by vm.serverUrlDraft.collectAsStateWithLifecycle()
    val workspace by vm.workspaceDraft.collectAsStateWithLifecycle()
    val urlError by vm.urlError.collectAsStateWithLifecycle()
    val state by vm.connectionState.collectAsStateWithLifecycle()
    val build by vm.serverBuild.collectAsStateWithLifecycle()
    val serverTime by vm.serverTime.collectAsStateWithLifecycle()
    val configuredWorkspace by vm.configuredWorkspace.collectAsStateWithLifecycle()
    val workspaceError by vm.workspaceError.collectAsStateWithLifecycle()

    // remember(vm) keeps one bound function reference per callback for a given vm, so
    // recomposition does not hand SettingsContent a new lambda each time. When build is null, both
    // buildVersion and buildCommit become null.
    Scaffold(modifier = modifier, topBar = { TopAppBar(title = { Text("Settings") }) }) { pad ->
        SettingsContent(
            padding = Modifier.padding(pad),
            serverUrl = serverUrl,
            onServerUrlChange = remember(vm) { vm::updateServerUrlDraft },
            urlError = urlError,
            state = state,
            buildVersion = build?.version,
            buildCommit = build?.commit,
            serverTime = serverTime,
            workspace = workspace,
            onWorkspaceChange = remember(vm) { vm::updateWorkspaceDraft },
            workspaceError = workspaceError,
            configuredWorkspace = configuredWorkspace,
            onConnect = remember(vm) { vm::connect },
            onDisconnect = remember(vm) { vm::disconnect },
            onReconnect = remember(vm) { vm::reconnect },
            onSaveWorkspace = remember(vm) { vm::saveWorkspace },
        )
    }
}

/**
 * Takes every value and callback as a parameter, so it can be recomposed or previewed without a
 * view model.
 */
@Composable
private fun SettingsContent(
    padding: Modifier,
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    urlError: String?,
    state: ConnectionState,
    buildVersion: String?,
    buildCommit: String?,
    serverTime: String?,
    workspace: String,
    onWorkspaceChange: (String) -> Unit,
    workspaceError: String?,
    configuredWorkspace: String,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onReconnect: () -> Unit,
    onSaveWorkspace: () -> Unit,
) {
    // Modifier order matters here: the Scaffold inset comes first and verticalScroll follows, so
    // the inner 16.dp padding scrolls along with the content instead of staying fixed.
    Column(
        modifier = padding
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Connection", style = MaterialTheme.typography.titleMedium)
        // A non-null urlError both marks the field as an error and replaces the default hint in
        // the supporting text.
        OutlinedTextField(
            value = serverUrl,
            onValueChange = onServerUrlChange,
            label = { Text("Pipelines server URL") },
            placeholder = { Text("http://192.168.1.20:8787") },
            singleLine = true,
            isError = urlError != null,
            supportingText = {
                Text(
                    urlError
                        ?: "ws:// on a trusted LAN/VPN, or wss:// through a proxy/VPN. No authentication is used.",
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        // Connect is always shown and enabled, whatever the connection state.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = onConnect) { Text("Connect") }
            val connected = state is ConnectionState.Connected
            val connecting = state is ConnectionState.Connecting
            // The second button depends on the state. It is Disconnect while Connected or
            // Connecting, and Reconnect for every other state.
            if (connected || connecting) {
                OutlinedButton(onClick = onDisconnect) { Text("Disconnect") }
            } else {
                OutlinedButton(onClick = onReconnect) { Text("Reconnect") }
            }
        }
        ConnectionStatusCard(state, buildVersion, buildCommit, serverTime)
        // A fixed notice drawn in error-container colours. It does not depend on any state.
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
            Text(
                "No accounts, login, device tokens, or automatic reconnect in this preview. Pipeline ZIP transfer and live mirroring are not supported yet.",
                modifier = Modifier.padding(16.dp),
            )
        }

        Text("Workspace", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = workspace,
            onValueChange = onWorkspaceChange,
            label = { Text("Views and coordinates the workspace") },
            placeholder = { Text("/srv/pipelines/workspace") },
            singleLine = true,
            isError = workspaceError != null,
            supportingText = {
                Text(
                    workspaceError
                        ?: "An absolute directory that already exists on the execution server. For Docker, mount the host directory at the same absolute path with its owner's UID/GID. This is not the phone's storage.",
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // The button stays disabled while workspaceError is non-null. An empty draft with a null
        // error can still be saved.
        Button(onClick = onSaveWorkspace, enabled = workspaceError == null) { Text("Save workspace") }
        // ifBlank shows "(none)" for an empty or whitespace-only saved value, so "   " displays as
        // "(none)".
        Text("Saved workspace: ${configuredWorkspace.ifBlank { "(none)" }}")
    }
}

/**
 * Shows a heading for each of the four ConnectionState cases. Build and time details appear only
 * in the Connected branch.
 */
@Composable
private fun ConnectionStatusCard(
    state: ConnectionState,
    version: String?,
    commit: String?,
    serverTime: String?,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            when (state) {
                is ConnectionState.Idle ->
                    Text("Not connected", style = MaterialTheme.typography.titleMedium)
                is ConnectionState.Connecting ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.padding(end = 12.dp))
                        // state is smart-cast to Connecting here, so its attempt count is read
                        // directly. An attempt of 3 shows "Connecting (attempt 3)…".
                        Text("Connecting (attempt ${state.attempt})…")
                    }
                is ConnectionState.Connected -> {
                    Text(
                        "Connected",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Shown only when version is non-null. A version V with commit C gives "Server
                    // build V (C)", while a null or blank commit gives just "Server build V". A
                    // commit without a version shows nothing.
                    version?.let { Text("Server build $it${if (commit.isNullOrBlank()) "" else " ($commit)"}") }
                    // Server time is shown only in the Connected branch, and only when it is
                    // non-null.
                    serverTime?.let { Text("Server time $it") }
                }
                is ConnectionState.Disconnected -> {
                    Text(
                        "Disconnected",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // state is smart-cast to Disconnected, so its message is shown as given,
                    // beneath the heading.
                    Text(state.message)
                    // The backoff line appears only when the Disconnected state reports that it is
                    // retrying.
                    if (state.retrying) Text("Retrying with backoff…")
                }
            }
        }
    }
}
