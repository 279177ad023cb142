package net.calvevo.pipelines.ui

import java.time.Duration
import java.time.OffsetDateTime
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.calvevo.pipelines.data.protocol.FileChange
import net.calvevo.pipelines.data.protocol.NotificationReceipt
import net.calvevo.pipelines.data.protocol.RunStep
import net.calvevo.pipelines.data.protocol.StageArtifact
import net.calvevo.pipelines.data.protocol.StageFileChanges

/** "capture pending" label for artifacts of a step that is still running. */
const val ARTIFACT_CAPTURE_PENDING = "capture pending"

/** "4m 12s" / "38s" / "1h 5m" between two timestamps, or null when either is unknown. */
fun formatDuration(start: String, end: String): String? {
    if (start.isBlank() || end.isBlank()) return null
    return runCatching {
        // Unparseable timestamps throw inside runCatching and yield null. Seconds are whole
        // seconds, so sub-second remainders drop.
        val seconds = Duration.between(OffsetDateTime.parse(start), OffsetDateTime.parse(end)).seconds
        // An end before its start gives null instead of being clamped to "0s".
        if (seconds < 0) null else formatDuration(seconds)
    }.getOrNull()
}

/** "4m 12s" / "38s" / "1h 5m" for a durationSeconds value. */
fun formatDuration(totalSeconds: Long): String {
    // Negative inputs render as "0s".
    val seconds = totalSeconds.coerceAtLeast(0)
    return when {
        seconds < 60 -> "${seconds}s"
        seconds < 3600 -> "${seconds / 60}m ${seconds % 60}s"
        else -> "${seconds / 3600}h ${(seconds % 3600) / 60}m"
    }
}

/** Renders a string field or scalar blob for presentation. */
fun JsonElement.displayText(): String = when (this) {
    is JsonPrimitive -> content
    is JsonArray -> joinToString(", ") { it.displayText() }
    is JsonObject -> entries.joinToString(", ") { "${it.key}=${it.value.displayText()}" }
}

/** A small string/scalar map, one `key: value` per line; blank when absent. */
fun Map<String, JsonElement>?.displayMap(): String =
    this?.entries?.joinToString("\n") { (key, value) -> "$key: ${value.displayText()}" }.orEmpty()

/** "3 remediation visits" — pluralizes visit counts consistently. */
fun visitCount(count: Int, adjective: String): String =
    "$count $adjective ${if (count == 1) "visit" else "visits"}"

/** One changed-file row: `"kind path[ (binary)][ (truncated)]"`. */
fun fileChangeLine(file: FileChange): String =
    buildString {
        append(file.kind).append(' ').append(file.path)
        if (file.binary) append(" (binary)")
        if (file.truncated) append(" (truncated)")
    }

/** One delivery receipt: `"delivered → #release · rate limited"`. */
fun notificationLine(receipt: NotificationReceipt): String {
    val diagnostic = receipt.diagnostic?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
    return "${receipt.status} → ${receipt.destination}$diagnostic"
}

/** Stage-level file-change summary; empty for an all-blank block. */
fun fileChangesSummary(changes: StageFileChanges): String =
    buildString {
        if (changes.status.isNotBlank()) append(changes.status)
        if (changes.files.isNotEmpty()) {
            // Separators are added only after earlier text, e.g. "applied (3 files), 2 skipped" or
            // just "2 skipped".
            if (isNotEmpty()) append(' ')
            append("(${changes.files.size} files)")
        }
        if (changes.skipped > 0) {
            if (isNotEmpty()) append(", ")
            append("${changes.skipped} skipped")
        }
    }

/** "1.2 MiB" byte formatting for artifact sizes. */
fun humanBytes(size: Long): String {
    if (size < 1024) return "$size B"
    var value = size.toDouble()
    val units = "KMGTPE"
    var i = -1
    // Divides at least once, since sizes under 1024 returned above. Stops at E. For example,
    // 1258291 gives 1.2 MiB.
    do { value /= 1024; i++ } while (value >= 1024 && i < units.length - 1)
    // Locale.US keeps the decimal point a dot whatever the device locale is.
    return String.format(Locale.US, "%.1f %ciB", value, units[i])
}

/** True when the artifact's content type is a displayable image. */
fun isImageContentType(contentType: String): Boolean = contentType.startsWith("image/")

/** Artifacts-section summary line. */
fun artifactsSummary(step: RunStep): String {
    val count = step.artifacts?.size ?: 0
    if (count == 0) {
        // Only the exact status "running" counts as still capturing.
        val reason = if (step.status == "running") ARTIFACT_CAPTURE_PENDING else "not recorded for this visit"
        return "Artifacts · $reason"
    }
    val suffix = if (step.artifactsSkipped > 0 || step.artifactsTruncated > 0) " · partial capture" else ""
    return "Artifacts · $count recorded$suffix"
}

/** Capture-anomaly notes for a step that recorded artifacts. */
fun artifactCaptureNotes(step: RunStep): List<String> {
    val notes = mutableListOf<String>()
    // Skipped and truncated counts produce notes only when at least one artifact was recorded.
    if (!step.artifacts.isNullOrEmpty()) {
        if (step.artifactsSkipped > 0) notes += "${step.artifactsSkipped} files excluded from artifact capture."
        if (step.artifactsTruncated > 0) notes += "${step.artifactsTruncated} files omitted by artifact capture limits."
    }
    return notes
}

/** One artifact row metadata line: `"1.2 MiB · image/png"`. */
fun artifactMetaLine(artifact: StageArtifact): String =
    "${humanBytes(artifact.sizeBytes)} · ${artifact.contentType.ifBlank { "unknown type" }}"
