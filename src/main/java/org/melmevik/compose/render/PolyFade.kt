package org.melmevik.compose.render

/**
 * A 1-D fade gradient: per-position alpha (and optionally color), linearly
 * interpolated between [stops].
 *
 * [stops] is expected in ascending order; [alphas] (and [colors] if set) have
 * one entry per stop.
 */
class PolyFade(
    val vertical: Boolean,
    val stops: FloatArray,
    val alphas: FloatArray,
    val colors: IntArray? = null,
) {

    init {
        // A non-empty stops array keeps stops[0] and last() valid below.
        require(stops.size == alphas.size && stops.isNotEmpty())
        require(colors == null || colors.size == stops.size)
    }

    // Linear alpha between the bounding stops, clamped to the first and last
    // stop's alpha outside them.
    fun alphaAt(pos: Float): Float {
        if (pos <= stops[0]) return alphas[0]
        for (i in 1 until stops.size) {
            if (pos < stops[i]) {
                // Reaching stop i means pos is at or past stops[i-1], so a repeated stop never
                // divides by zero. With stops 0 and 1, alphas 0 and 1, pos 0.25 gives t 0.25 and
                // alpha 0.25.
                val t = (pos - stops[i - 1]) / (stops[i] - stops[i - 1])
                return alphas[i - 1] + (alphas[i] - alphas[i - 1]) * t
            }
        }
        return alphas.last()
    }

    // Linear ARGB lerp between the bounding stops; without colors the result
    // is 0xFFFFFF.
    fun colorAt(pos: Float): Int {
        val c = colors ?: return 0xFFFFFF
        if (pos <= stops[0]) return c[0]
        for (i in 1 until stops.size) {
            if (pos < stops[i]) {
                val t = (pos - stops[i - 1]) / (stops[i] - stops[i - 1])
                return PolyGradient.lerpArgb(c[i - 1], c[i], t)
            }
        }
        return c.last()
    }

    // Index of the first stop above [pos], or stops.size when [pos] is at or
    // past the last stop.
    fun span(pos: Float): Int {
        // The strict comparison puts a pos lying exactly on a stop into the span after it.
        for (i in stops.indices) if (pos < stops[i]) return i
        return stops.size
    }

    // Whether span [i] is fully opaque: 0 is before the first stop, stops.size
    // after the last, else the span between stops i-1 and i. Always false when
    // colors are set.
    fun opaque(i: Int): Boolean {
        if (colors != null) return false
        // The outer spans use one end alpha for both a and b.
        val a = if (i == 0) alphas[0] else if (i == stops.size) alphas.last() else alphas[i - 1]
        val b = if (i == 0) alphas[0] else if (i == stops.size) alphas.last() else alphas[i]
        return a >= 1f && b >= 1f
    }
}
