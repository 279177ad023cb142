package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One run with its steps. */
@Serializable
data class RunDetail(
    val id: Long = 0, @SerialName("pipeline_id") val pipelineId: Long = 0,
    val name: String = "", val version: Int = 0,
    @SerialName("content_hash") val contentHash: String = "",
    val status: String = "", val executing: Boolean = false, val outcome: String = "",
    @SerialName("current_stage") val currentStage: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("finished_at") val finishedAt: String = "",
    val diagnostic: String = "",
    @SerialName("result_preview") val resultPreview: String? = null,
    @SerialName("completed_steps") val completedSteps: Int = 0,
    val graph: Graph = Graph(),
    /** Non-zero when this run is a retry of an earlier run. */
    @SerialName("retry_of") val retryOf: Long = 0,
    /** The workspace for this run. */
    val workspace: String = "",
    /** Whether tools are allowed for this run. */
    @SerialName("allow_tools") val allowTools: Boolean = false,
    @SerialName("write_paths") val writePaths: List<String> = emptyList(),
    /** The run's inputs. */
    val input: Map<String, JsonElement>? = null,
    /** The run's outputs. */
    val output: Map<String, JsonElement>? = null,
    val steps: List<RunStep> = emptyList(),
    val phase: String? = null,
    @SerialName("is_service_pipeline") val isServicePipeline: Boolean = false,
    @SerialName("render_error") val renderError: String? = null,
    @SerialName("render_warnings") val renderWarnings: List<String> = emptyList(),
)
