/*
 * Hosts the Compose UI: onCreate sets PipelinesApp, in PipelinesTheme, as the content, with an
 * AppViewModel built from the application object.
 */
package net.calvevo.pipelines

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import net.calvevo.pipelines.ui.AppViewModel
import net.calvevo.pipelines.ui.PipelinesApp
import net.calvevo.pipelines.ui.theme.PipelinesTheme

/** The app's single activity: the whole UI is [PipelinesApp] in [PipelinesTheme]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PipelinesTheme {
                // viewModel() scopes the AppViewModel to this activity, so it outlives a rotation.
                // The cast throws ClassCastException unless the running Application is a
                // PipelinesApplication.
                PipelinesApp(viewModel(factory = AppViewModel.factory(application as PipelinesApplication)))
            }
        }
    }
}
