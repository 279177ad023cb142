package net.calvevo.pipelines.ui.graph

import kotlin.math.abs

/**
 * Hands out the bend positions for one family of routes, keeping every new segment clear of the
 * segments already placed. [allocate] receives a preferred position and the perpendicular span the
 * segment will cover; it returns the first candidate, walking out from the preference in steps of
 * [step], that neither lies outside [min]..[max] nor comes within [eps] of an accepted segment whose
 * span overlaps its own. If the walk exhausts its budget the preference is used rather than the
 * route failing to draw.
 */
internal class SegmentAllocator(private val eps: Float) {
    private val pos = ArrayList<Float>()
    private val lo = ArrayList<Float>()
    private val hi = ArrayList<Float>()

    fun allocate(desired: Float, from: Float, to: Float, min: Float, max: Float, step: Float): Float {
        // Clamping first keeps the walk starting inside the range even when the preference lies
        // outside it.
        val start = desired.coerceIn(min, max)
        val a = minOf(from, to)
        val b = maxOf(from, to)
        // Each round tries above before below, so ties go to the larger position, and 513 rounds
        // bound the search.
        for (k in 0..512) {
            val candidates = if (k == 0) listOf(start) else listOf(start + k * step, start - k * step)
            for (candidate in candidates) {
                if (candidate < min || candidate > max) continue
                if (isFree(candidate, a, b)) {
                    record(candidate, a, b)
                    return candidate
                }
            }
        }
        // The fallback is recorded too, so later segments still steer clear of it.
        record(start, a, b)
        return start
    }

    private fun isFree(candidate: Float, a: Float, b: Float): Boolean {
        for (i in pos.indices) {
            // A clash needs both closeness under eps and overlapping spans, and spans that only
            // touch still overlap.
            if (abs(pos[i] - candidate) < eps && lo[i] <= b && a <= hi[i]) return false
        }
        return true
    }

    private fun record(candidate: Float, a: Float, b: Float) {
        pos.add(candidate)
        lo.add(a)
        hi.add(b)
    }
}
