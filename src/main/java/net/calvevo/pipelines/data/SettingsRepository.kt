package net.calvevo.pipelines.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persisted connection settings for a Pipelines server: the base URL
 * and a default workspace. Backed by SharedPreferences and exposed as
 * StateFlows.
 *
 * @param context any context — we keep only the application context.
 */
class SettingsRepository(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("pipelines_settings", Context.MODE_PRIVATE)

    /**
     * Read once at construction; later changes arrive only through the setters below.
     */
    private val _serverUrl = MutableStateFlow(prefs.getString(KEY_SERVER_URL, "") ?: "")
    val serverUrl: StateFlow<String> = _serverUrl.asStateFlow()

    private val _workspace = MutableStateFlow(prefs.getString(KEY_WORKSPACE, "") ?: "")
    val workspace: StateFlow<String> = _workspace.asStateFlow()

    /** set and persist the server base URL, trimmed. */
    fun setServerUrl(value: String) {
        val trimmed = value.trim()
        // The flow updates first, and apply() persists asynchronously, so observers see the value
        // before it reaches disk.
        _serverUrl.value = trimmed
        prefs.edit().putString(KEY_SERVER_URL, trimmed).apply()
    }

    /** set and persist the default workspace, trimmed. */
    fun setWorkspace(value: String) {
        val trimmed = value.trim()
        _workspace.value = trimmed
        prefs.edit().putString(KEY_WORKSPACE, trimmed).apply()
    }

    /**
     * Empty defaults count as unconfigured, and whitespace-only input cannot pass because the
     * setters trim it.
     */
    fun isConfigured(): Boolean =
        _serverUrl.value.isNotBlank() && _workspace.value.isNotBlank()

    private companion object {
        const val KEY_SERVER_URL = "server_url"
        const val KEY_WORKSPACE = "workspace"
    }
}
