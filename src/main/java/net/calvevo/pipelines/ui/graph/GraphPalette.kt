package net.calvevo.pipelines.ui.graph

import androidx.compose.ui.graphics.Color

object GraphPalette {
    /**
     * Outcome color palette. Known outcomes get fixed slots; any other outcome is hashed into
     * the slots that follow them.
     */
    val colors: List<Color> = listOf(
        Color(0xFF8FE0A0),  // blocked
        Color(0xFFF5A3A3),  // rejected
        Color(0xFF8FB4F5),  // skipped
        Color(0xFFF5B37A),  // exhausted
        Color(0xFF7FD4E8),  // retry
        Color(0xFFC0A3F5),  // approved
        Color(0xFFF0E07A),  // fast
        Color(0xFFF5A3D0),  // missing
        Color(0xFFD6B08C),  // done
        Color(0xFFD8C98A),  // fallback
        Color(0xFF9FD8C0),  // fallback
        Color(0xFFD8A8C0),  // fallback
    )

    /**
     * Known outcome → palette INDEX. Any outcome not in this map falls back to a hashed slot in
     * the same palette (positions ≥ KNOWN.size).
     */
    private val KNOWN: Map<String, Int> = linkedMapOf(
        "blocked" to 0,
        "rejected" to 1,
        "skipped" to 2,
        "exhausted" to 3,
        "retry" to 4,
        "approved" to 5,
        "fast" to 6,
        "missing" to 7,
        "done" to 8,
    )

    /**
     * Fallback slots start right after the known ones, which assumes KNOWN uses indices 0 until
     * its size.
     */
    private val FALLBACK_START: Int = KNOWN.size

    /**
     * Stable palette index for an outgoing outcome, a function of (outcome) only, so callers can
     * predict colors without rendering.
     */
    fun outcomeColorIndex(outcome: String): Int {
        // Known outcomes always keep their fixed slot.
        KNOWN[outcome]?.let { return it }
        // With 12 colors and 9 known outcomes, unknown outcomes hash into indices 9 to 11.
        val fallbackRange = colors.size - FALLBACK_START
        // Without spare slots every unknown outcome shares index 0.
        if (fallbackRange <= 0) return 0
        return FALLBACK_START + (kotlin.math.abs(outcome.hashCode()) % fallbackRange)
    }
}
