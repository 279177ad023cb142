package net.calvevo.pipelines.data.protocol

object Protocol {
    // client -> daemon
    const val SUBMIT = "submit"
    const val VALIDATE = "validate"
    const val CANCEL_RUN = "cancel_run"
    const val RETRY_RUN = "retry_run"
    const val GET_PIPELINE = "get_pipeline"
    const val GET_RUN = "get_run"
    const val GET_RUN_EVIDENCE = "get_run_evidence"
    const val LIST_RUNS = "list_runs"
    const val LIST_PIPELINES = "list_pipelines"
    const val PING = "ping"

    const val GET_STATUS = "get_status"

    /** Request the pipeline templates on offer */
    const val LIST_TEMPLATES = "list_templates"

    /** Submit an authored pipeline for immediate execution */
    const val RUN_PIPELINE = "run_pipeline"

    // daemon -> client
    /** Daemon's answer to GET_STATUS */
    const val STATUS = "status"

    /** Daemon's answer to LIST_TEMPLATES */
    const val TEMPLATES = "templates"

    const val PONG = "pong"

    const val SUBMITTED = "submitted"

    const val ERROR = "error"

    const val RUN_STARTED = "run_started"

    const val VALIDATED = "validated"

    const val PIPELINE = "pipeline"

    const val RUN = "run"

    const val RUNS = "runs"

    const val RUN_EVIDENCE = "run_evidence"

    const val PIPELINE_LIST = "pipelines"


    // pipeline outcome end-frame names
    const val SUCCESS_END = "#success"
    const val FAILURE_END = "#failure"

    /**
     * Exact, case-sensitive match against the two end-frame names.
     */
    fun isTerminal(target: String): Boolean = target == SUCCESS_END || target == FAILURE_END

    /**
     * Maps a report outcome to the terminal end-frame name, preferring an
     * explicitly named target.
     *
     * @param outcome `"error"` for failure, anything else for success.
     * @param target The frame's `target` field; `"#"` means "use the
     * default end-frame for the outcome".
     */
    fun resolveTarget(outcome: String, target: String): String = when {
        // Any target other than "#" wins over the outcome, so an "error" outcome with target
        // "#success" still resolves to "#success", and the result need not pass isTerminal.
        target != "#" -> target
        // Only the exact string "error" means failure; any other outcome, including an empty one,
        // resolves to SUCCESS_END.
        outcome == "error" -> FAILURE_END
        else -> SUCCESS_END
    }
}
