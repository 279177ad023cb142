package net.calvevo.pipelines.ui.graph

import android.util.LruCache

/**
 * Process-lifetime LRU for artifact image bytes, keyed by URL and capped by the total byte size of
 * the cached entries.
 */
internal object ArtifactBytesCache {

    // Memory cap (~16MB across all bytes, not entries).
    private val cache = object : LruCache<String, ByteArray>(MAX_BYTES) {
        // Each entry weighs its byte length, so MAX_BYTES caps total bytes held rather than how
        // many entries are kept.
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }

    fun get(url: String): ByteArray? = cache.get(url)

    fun put(url: String, bytes: ByteArray) {
        cache.put(url, bytes)
    }

    private const val MAX_BYTES = 16 * 1024 * 1024
}
