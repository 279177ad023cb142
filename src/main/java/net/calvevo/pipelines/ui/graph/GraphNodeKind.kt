package net.calvevo.pipelines.ui.graph

/** What kind of "node" we're drawing on the graph. */
enum class GraphNodeKind {
    /**
     * Success and failure terminals are separate kinds so each can be drawn differently.
     */
    TerminalSuccess,
    TerminalFailure,
    Model,
    Ntfy,
    Custom,
}
