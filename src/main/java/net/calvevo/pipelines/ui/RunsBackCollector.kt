package net.calvevo.pipelines.ui

import androidx.activity.BackEventCompat
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects predictive Back progress without applying it.
 */
private object RunsBackCollector : FlowCollector<BackEventCompat> {
    /**
     * Progress never changes the pane state, so the body stays empty.
     */
    override suspend fun emit(value: BackEventCompat) {
        // Progress events are ignored.
    }
}
