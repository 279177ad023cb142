package net.calvevo.pipelines.ui.graph

import androidx.compose.ui.graphics.Color
import kotlin.math.pow

/**
 * The node colour for a stage, resolved from its key, its type and whether it is terminal.
 * Terminal outranks type: a terminal stage paints its outcome colour even when it is a
 * model/ntfy stage.
 */
fun graphNodeKind(terminal: Boolean, key: String, type: String): GraphNodeKind = when {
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
