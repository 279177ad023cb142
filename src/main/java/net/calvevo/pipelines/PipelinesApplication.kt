/*
 * Holds app-wide objects, each built on first access; reading repository also creates the client
 * and settings it is given, so order of first use does not matter.
 */
package net.calvevo.pipelines

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import net.calvevo.pipelines.data.PipelinesRepository
import net.calvevo.pipelines.data.SettingsRepository
import net.calvevo.pipelines.data.transport.PipelinesClient

/**
 * Application-scoped dependency container built from lazily created singletons.
 */
class PipelinesApplication : Application() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of this
     * application-long scope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val settings: SettingsRepository by lazy { SettingsRepository(this) }

    val client: PipelinesClient by lazy {
        PipelinesClient(scope = applicationScope)
    }

    val repository: PipelinesRepository by lazy {
        PipelinesRepository(client, settings)
    }
}
