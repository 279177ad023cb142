/*
 * Holds one run step as a JSON record read and written with kotlinx.serialization. Its input and
 * output stay as maps of raw JSON elements, so their shape is not fixed here.
 */
package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so a missing key decodes to null, zero, an empty string or false.
 * The snake_case keys are mapped onto camelCase properties through SerialName.
 */
@Serializable
data class RunStep(
    val control: ControlEvidence? = null,
    /** Stage file changes, null when none. */
    @SerialName("file_changes") val fileChanges: StageFileChanges? = null,
    /** Notifications of this stage, null when none. */
    val notifications: List<NotificationReceipt>? = null,
    /** Stage artifacts, null when none. */
    val artifacts: List<StageArtifact>? = null,
    @SerialName("artifacts_skipped") val artifactsSkipped: Int = 0,
    @SerialName("artifacts_truncated") val artifactsTruncated: Int = 0,
    val sequence: Int = 0,
    val stage: String = "",
    val status: String = "",
    val outcome: String = "",
    val target: String = "",
    val input: Map<String, JsonElement>? = null,
    val output: Map<String, JsonElement>? = null,
    val diagnostic: String = "",
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("agent_active") val agentActive: Boolean = false,
    val transcript: String = "",
    @SerialName("started_at") val startedAt: String = "",
    @SerialName("finished_at") val finishedAt: String = "",
)
