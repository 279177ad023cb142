package net.calvevo.pipelines.ui.graph

import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.pow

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
        return FALLBACK_START + (abs(outcome.hashCode()) % fallbackRange)
    }
}

/**
 * The node colour for a stage, resolved from its key, its type and whether it is terminal.
 * Terminal outranks type: a terminal stage paints its outcome colour even when it is a
 * model/ntfy stage.
 */
fun graphNodeKind(terminal: Boolean, key: String, type: String?): GraphNodeKind = when {
    // Checked before the plain terminal arm, because every other terminal key falls through to
    // success.
    terminal && key == "#failure" -> GraphNodeKind.TerminalFailure
    terminal -> GraphNodeKind.TerminalSuccess
    effectiveStageType(type) == "ntfy" -> GraphNodeKind.Ntfy
    effectiveStageType(type) == "model" -> GraphNodeKind.Model
    else -> GraphNodeKind.Custom
}

/**
 * The WCAG 2.1 relative luminance of an sRGB colour: the three channel luminances
 * linearised from gamma and combined with the Rec.709 weights.
 */
fun relativeLuminance(color: Color): Double {
    fun channel(value: Float): Double {
        val c = value.toDouble()
        // Below the 0.03928 cutoff sRGB is linear, so a channel of 0.02 maps to about 0.00155
        // without the power curve.
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }
    return 0.2126 * channel(color.red) + 0.7152 * channel(color.green) + 0.0722 * channel(color.blue)
}

/**
 * The WCAG 2.1 contrast ratio between two colours, `(lighter + 0.05) / (darker + 0.05)`.
 * 1.0 is no contrast at all; 21.0 is black on white. Symmetric in its arguments.
 */
fun contrastRatio(a: Color, b: Color): Double {
    val la = relativeLuminance(a)
    val lb = relativeLuminance(b)
    val hi = maxOf(la, lb)
    val lo = minOf(la, lb)
    // The 0.05 flare keeps the ratio finite for pure black: white on black gives 1.05 / 0.05 = 21.
    return (hi + 0.05) / (lo + 0.05)
}
