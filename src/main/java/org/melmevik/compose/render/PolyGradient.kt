/*
 * Turns a pixel position into a gradient parameter t and then into a packed ARGB color. Each
 * variant works out t its own way: projection onto an axis sized to the rect, distance from a
 * center, angle around a center, or projection onto a fixed pixel segment. The shared sample
 * clamps t, finds the stop segment that holds it and blends that segment's two colors channel by
 * channel through lerpArgb. When stops are absent, colors are spaced evenly. Linear and Points
 * report linear as true, and they report affine as true when they have at most two colors and no
 * stops.
 */
package org.melmevik.compose.render

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

sealed class PolyGradient {
    abstract val colors: List<PolyColor>

    // Optional explicit stops in `[0, 1]`, one per color.
    abstract val stops: List<Float>?

    // Parameter `[0, 1]` of a pixel. `x/y/w/h` are the node's outer rect
    abstract fun position(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Float

    /**
     * Both flags default to false, and Radial and Sweep keep that default.
     */
    open val affine: Boolean get() = false
    open val linear: Boolean get() = false

    fun colorAt(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Int =
        sample(position(px, py, x, y, w, h))

    fun sample(t: Float): Int {
        val n = colors.size
        // An empty color list yields 0, which has every channel at zero.
        if (n == 0) return 0
        if (n == 1) return colors[0].argb

        val tc = t.coerceIn(0f, 1f)
        val s = stops
        // Find the segment `[i, i + 1]` containing `tc`.
        var i = 0
        // The bound n - 2 keeps i + 1 a valid color index, so t past the last interior stop falls
        // into the final segment. For example, with three colors and no stops the stops are 0, 0.5
        // and 1, so t = 0.75 gives i = 1 and f = 0.5.
        while (i < n - 2 && tc > stop(s, i + 1, n)) i++
        val a = stop(s, i, n)
        val b = stop(s, i + 1, n)
        // A zero-width or reversed segment, such as one from duplicate stops, returns color i
        // without blending.
        val f = if (b > a) ((tc - a) / (b - a)).coerceIn(0f, 1f) else 0f
        return lerpArgb(colors[i].argb, colors[i + 1].argb, f)
    }

    /**
     * Uses the explicit stop when index i exists and otherwise i / (n - 1). A short stops list
     * therefore mixes explicit and even positions. Since n is at least 2 here, the division is
     * never by zero.
     */
    private fun stop(s: List<Float>?, i: Int, n: Int): Float =
        s?.getOrNull(i) ?: (i.toFloat() / (n - 1))

    data class Linear(
        override val colors: List<PolyColor>,
        override val stops: List<Float>? = null,
        // Degrees: 0 = left-to-right, 90 = top-to-bottom, 45 = diagonal.
        val angle: Float = 0f,
    ) : PolyGradient() {
        private val cosA = cos(Math.toRadians(angle.toDouble()))
        private val sinA = sin(Math.toRadians(angle.toDouble()))

        // Exactly affine in screen space: a two-stop ramp along a fixed direction.
        override val affine: Boolean get() = colors.size <= 2 && stops == null
        override val linear: Boolean get() = true

        override fun position(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Float {
            // Axis through the rect centre, length = the rect's extent along it.
            val halfX = (w / 2f * cosA).toFloat()
            val halfY = (h / 2f * sinA).toFloat()
            val ux = halfX * 2f
            val uy = halfY * 2f
            val len2 = ux * ux + uy * uy
            // An axis of zero length maps every pixel to the first color.
            if (len2 <= 0f) return 0f

            val startX = x + w / 2f - (ux / 2f)
            val startY = y + h / 2f - (uy / 2f)
            val relX = px - startX
            val relY = py - startY
            return (relX * ux + relY * uy) / len2
        }
    }

    data class Radial(
        override val colors: List<PolyColor>,
        override val stops: List<Float>? = null,
        val centerX: Float = 0.5f,
        val centerY: Float = 0.5f,
        // Fraction of `min(w, h)` at which `t` reaches 1.
        val radius: Float = 0.5f,
    ) : PolyGradient() {
        override fun position(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Float {
            val r = minOf(w, h) * radius
            // A zero or negative radius maps every pixel to t = 1, which is the last color.
            if (r <= 0f) return 1f
            val cx = x + w * centerX
            val cy = y + h * centerY
            // For example, with w = 200, h = 100 and radius 0.5, r is 50, so a pixel 25 px from
            // the center gets t = 0.5.
            return hypot((px - cx).toDouble(), (py - cy).toDouble()).toFloat() / r
        }
    }

    data class Sweep(
        override val colors: List<PolyColor>,
        override val stops: List<Float>? = null,
        val centerX: Float = 0.5f,
        val centerY: Float = 0.5f,
    ) : PolyGradient() {
        override fun position(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Float {
            val cx = x + w * centerX
            val cy = y + h * centerY
            // Angle from the centre as a fraction of a full turn; start at 3 o'clock, increasing clockwise.
            val theta = atan2((py - cy).toDouble(), (px - cx).toDouble()).toFloat() / (2 * PI).toFloat()
            // atan2 divided by 2π lies in (-0.5, 0.5], so negative values wrap around; for
            // example, -0.25 becomes 0.75.
            return if (theta < 0f) theta + 1f else theta
        }
    }

    /**
     * Two-point gradient from (`x0`, `y0`) to (`x1`, `y1`) in pixels, detached from the element's bounding box;
     * `x/y/w/h` are ignored.
     */
    data class Points(
        override val colors: List<PolyColor>,
        override val stops: List<Float>?,
        val x0: Float,
        val y0: Float,
        val x1: Float,
        val y1: Float,
    ) : PolyGradient() {
        override val affine: Boolean get() = colors.size <= 2 && stops == null
        override val linear: Boolean get() = true

        override fun position(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Float {
            val ux = x1 - x0
            val uy = y1 - y0
            val len2 = ux * ux + uy * uy
            // Coincident points map every pixel to t = 0.
            if (len2 <= 0f) return 0f
            // For example, from (0, 0) to (100, 0), the pixel (25, 40) gets t = 0.25.
            return ((px - x0) * ux + (py - y0) * uy) / len2
        }
    }

    companion object {
        fun horizontal(vararg colors: PolyColor) = Linear(colors.toList(), angle = 0f)
        fun vertical(vararg colors: PolyColor) = Linear(colors.toList(), angle = 90f)
        fun diagonal(vararg colors: PolyColor) = Linear(colors.toList(), angle = 45f)
        fun radial(vararg colors: PolyColor) = Radial(colors.toList())

        fun horizontal(vararg colors: Int) = horizontal(*colors.map { PolyColor(it) }.toTypedArray())
        fun vertical(vararg colors: Int) = vertical(*colors.map { PolyColor(it) }.toTypedArray())

        /** Channel-wise ARGB lerp. Allocation-free. */
        @JvmStatic
        fun lerpArgb(a: Int, b: Int, t: Float): Int {
            // Equal colors return early without entering the loop.
            if (a == b) return a
            var out = 0
            // Shifts 0, 8, 16 and 24 visit the blue, green, red and alpha bytes.
            for (shift in 0..24 step 8) {
                val ca = (a ushr shift) and 0xFF
                val cb = (b ushr shift) and 0xFF
                // For example, ca = 0, cb = 255 and t = 0.5 give 127.5, which rounds to 128. The
                // clamp stops a t outside [0, 1] from spilling into the next byte.
                val c = (ca + ((cb - ca) * t)).roundToInt().coerceIn(0, 255)
                out = out or (c shl shift)
            }
            return out
        }
    }
}
