package net.calvevo.pipelines

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric, as a phone would, and saves what it shows to
 * target/screens/start.png. Not part of the test command; the README gives its own command.
 * With -Dpipelines.server=ws://… it first points the saved server URL (and a workspace) there,
 * so the app connects by itself and lists that server's pipelines.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        System.getProperty("pipelines.server")?.let { url ->
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("pipelines_settings", Context.MODE_PRIVATE).edit()
                .putString("server_url", url)
                .putString("workspace", System.getProperty("pipelines.workspace", "/tmp"))
                .commit()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Settles once the list shows; without a server the not-connected start is shown.
            runCatching {
                rule.waitUntil(15_000) { rule.onAllNodes(hasText(" stages", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            }
            rule.waitForIdle()
            val dir = File("target/screens").apply { mkdirs() }
            File(dir, "start.png").outputStream().use {
                rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }
}
