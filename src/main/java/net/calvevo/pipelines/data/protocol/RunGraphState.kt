/*
 * Derives a run's position in its stage graph from its RunDetail: which stages were visited, which
 * routes were taken and which stage is current. from walks the steps in order, recording each
 * step's stage and, when a step has both target and outcome, a route whose target comes from
 * Protocol.resolveTarget.
 */
package net.calvevo.pipelines.data.protocol

data class RunGraphState(
    val visitedStages: Set<String>,
    val takenRoutes: Set<GraphRoute>,
    val currentStage: String?,
    /** Whether the run's graph has stages to draw. */
    val hasGraph: Boolean = false,
) {
    companion object {
        fun from(run: RunDetail): RunGraphState {
            // Linked sets keep first-seen step order and hold repeated stages or routes once.
            val visited = linkedSetOf<String>()
            val takenRoutes = linkedSetOf<GraphRoute>()

            run.steps.forEach { step ->
                visited += step.stage
                // A step lacking either outcome or target contributes only its stage.
                if (step.target.isNotEmpty() && step.outcome.isNotEmpty()) {
                    val resolvedTarget = Protocol.resolveTarget(step.outcome, step.target)
                    takenRoutes += GraphRoute(
                        source = step.stage,
                        outcome = step.outcome,
                        target = resolvedTarget,
                    )
                    // Other targets count as visited only once a step of their own names them.
                    if (Protocol.isTerminal(resolvedTarget)) {
                        visited += resolvedTarget
                    }
                }
            }

            // Falls back to the last step's stage; null when no stage is known at all
            val current = run.currentStage
                .ifEmpty { run.steps.lastOrNull()?.stage.orEmpty() }
                .takeIf { it.isNotEmpty() }
            // hasGraph reflects only the graph's stage list, even when no steps exist.
            return RunGraphState(
                visitedStages = visited,
                takenRoutes = takenRoutes,
                currentStage = current,
                hasGraph = run.graph.stages.isNotEmpty(),
            )
        }
    }
}
