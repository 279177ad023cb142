package net.calvevo.pipelines.data.protocol

import kotlinx.serialization.json.Json

/**
 * Tolerant decoding: unknown keys are ignored, null or unknown enum values take their defaults,
 * and nulls and defaults are left out when encoding.
 */
val PipelinesJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
    isLenient = true
    encodeDefaults = false
}
