package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Generic flat message envelope.
 *
 * Supports both request and response shapes in a single class (flat envelope);
 * every field is optional and [type] defaults to an empty string.
 */
@Serializable
data class Message(
    @SerialName("default_harness")
    val defaultHarness: String? = null,

    val build: BuildInfo? = null,

    @SerialName("default_model")
    val defaultModel: String? = null,

    val evidence: List<SessionEvidence>? = null,
    val usage: UsageStats? = null,
    val status: SystemStatus? = null,
    val graph: Graph? = null,

    @SerialName("expected_version")
    val expectedVersion: Int = 0,

    val templates: List<Template>? = null,

    @SerialName("create_only")
    val createOnly: Boolean = false,

    @SerialName("notification_endpoints")
    val notificationEndpoints: List<NotificationEndpoint>? = null,

    val type: String = "",

    val id: String? = null,

    val time: String? = null,

    val error: String? = null,

    val name: String? = null,
    val source: String? = null,
    val version: Int = 0,
    val pipelines: List<PipelineSummary>? = null,

    @SerialName("pipeline_id")
    val pipelineId: Long = 0,

    val detail: PipelineDetail? = null,

    @SerialName("run_id")
    val runId: Long = 0,

    @SerialName("run_detail")
    val runDetail: RunDetail? = null,

    val runs: List<RunSummary>? = null,

    val input: Map<String, JsonElement>? = null,

    @SerialName("allow_tools")
    val allowTools: Boolean = false,

    @SerialName("write_paths")
    val writePaths: List<String>? = null,

    @SerialName("request_key")
    val requestKey: String? = null,

    val workspace: String? = null,
)
