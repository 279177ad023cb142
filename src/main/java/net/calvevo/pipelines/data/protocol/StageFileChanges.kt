package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.Serializable

// Per-stage file-change metadata: the files a stage touched and a status,
// with counts of omitted and skipped entries, an optional scope and an
// optional diagnostic message.
@Serializable
data class StageFileChanges(
    val omitted: Int = 0,
    val scope: String? = null,
    val status: String = "",
    val files: List<FileChange> = emptyList(),
    val skipped: Int = 0,
    val diagnostic: String? = null,
)
