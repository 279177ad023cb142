package net.calvevo.pipelines.ui.graph

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * This suspends, so it must run inside a coroutine.
 */
internal suspend fun BringIntoViewRequester.bringIntoViewEffect() {
    bringIntoView()
}
