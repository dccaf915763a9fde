package org.melmevik.compose.render

import kotlin.jvm.JvmField
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Base [PolyRenderer] with the shared tessellation state and helpers.
 */
public abstract class PolyTessellator : PolyRenderer {

    @Suppress("EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE")
    class State(
        @JvmField var sx: Float, @JvmField var sy: Float,
        @JvmField var tx: Float, @JvmField var ty: Float,
        @JvmField var alpha: Float,
        @JvmField var clip: FloatArray?,
        @JvmField var rclip: RClip?,
        @JvmField var mask: Mask? = null,
        @JvmField var glyphScale: Float = 1f,
        @JvmField var rot: FloatArray? = null,
        @JvmField var hole: RClip? = null,
    ) {
        /**
         * Shallow copy: clip, rot, rclip, mask and hole stay shared with the original.
         */
        fun copy(): State = State(sx, sy, tx, ty, alpha, clip, rclip, mask, glyphScale, rot, hole)
    }

    /** State recorded for a layer opened by a save. */
    private class Layer(
        val depth: Int,
        val alpha: Float,
        var start: Int,
        val box: Int,
    ) { var mark: Any? = null }

    /** A [PolyFade] mask, chained to the enclosing one. */
    protected class Mask(
        val fade: PolyFade,
        val parent: Mask?,
    )

    /** Growable vertex list: position, texture coordinate and color per vertex. */
    private class Poly {
        var x = FloatArray(8)
        var y = FloatArray(8)
        var u = FloatArray(8)
        var v = FloatArray(8)
        var c = IntArray(8)
        var size = 0

        fun add(px: Float, py: Float, pu: Float, pv: Float, pc: Int) {
            // Doubles all five arrays together so they keep the same length; c.size is the shared
            // capacity.
            if (size == c.size) {
                val n = size * 2
                x = x.copyOf(n); y = y.copyOf(n); u = u.copyOf(n); v = v.copyOf(n); c = c.copyOf(n)
            }
            x[size] = px; y[size] = py; u[size] = pu; v[size] = pv; c[size] = pc
            size++
        }

        fun addFrom(p: Poly, i: Int) = add(p.x[i], p.y[i], p.u[i], p.v[i], p.c[i])
    }

    protected class RClip(
        val edge: FloatArray,
        val inner: FloatArray,
        val outer: FloatArray,
        val parent: RClip?,
        val safe: FloatArray,
        val box: FloatArray,
        val rrect: Boolean = true,
    ) {
        /** Reciprocal length of each side of the closed [edge] polygon. */
        val invLen = FloatArray(edge.size / 2) { i ->
            val n = edge.size / 2
            // The wrapped index closes the polygon from the last point to the first; the floor
            // keeps repeated points from dividing by zero.
            1f / max(hypot(edge[(i + 1) % n * 2] - edge[i * 2], edge[(i + 1) % n * 2 + 1] - edge[i * 2 + 1]), 0.0001f)
        }
    }

    private val qx = FloatArray(4)
    private val qy = FloatArray(4)



    private class StateKey(val values: FloatArray) {
        // Compares array contents, so keys built from equal values find the same map entry.
        override fun equals(other: Any?): Boolean = other is StateKey && values.contentEquals(other.values)
        override fun hashCode(): Int = values.contentHashCode()
    }


    private class ShadowMask(
        val bitmap: PolyBitmap,
        /** Half the mask width (its center line), scaled back up by the downsample factor. */
        val slice: Float,
        /** Blur margin around the shape, scaled back up by the downsample factor. */
        val extent: Float,
        /** Full mask width, scaled back up by the downsample factor. */
        val width: Float,
    )

    companion object {
        private val ramps = mutableMapOf<Pair<List<PolyColor>, List<Float>>, PolyBitmap>()
        private val boxRasters = mutableMapOf<Pair<PolyGradient, Int>, PolyBitmap>()
        private val masks = mutableMapOf<Long, ShadowMask>()

        private fun bitmapOf(w: Int, h: Int, argb: (Int, Int) -> Int): PolyBitmap {
            val px = ByteArray(w * h * 4)
            for (y in 0 until h) for (x in 0 until w) {
                val c = argb(x, y); val o = (y * w + x) * 4
                // Writes R, G, B, A from the ARGB int; toByte keeps only the low 8 bits.
                px[o] = (c shr 16).toByte(); px[o + 1] = (c shr 8).toByte()
                px[o + 2] = c.toByte(); px[o + 3] = (c ushr 24).toByte()
            }
            return PolyBitmap(w, h, px)
        }

        /** 1-D color ramp for a gradient (256 texels), cached by its colors and stops. */
        private fun ramp(g: PolyGradient): PolyBitmap =
            ramps.getOrPut(g.colors to g.stops) { bitmapOf(256, 1) { x, _ -> g.sample(x / 255f) } }

        /** A baked box gradient raster, cached by the aspect quantized to 1/16 so nearby aspects
         *  share one bitmap. */
        private fun boxRaster(g: PolyGradient, aspect: Float): PolyBitmap {
            // Rounds to sixteenths and clamps, so a 1.53 aspect shares the 1.5 raster; the cached
            // range is 1/16 to 64.
            val q = (aspect * 16f).roundToInt().coerceIn(1, 1024)
            return boxRasters.getOrPut(g to q) {
                val a = q / 16f
                // The longer side is 64 texels and the shorter at least 8; an aspect of 1.5 gives
                // 64 by 43.
                val w = if (a >= 1f) 64 else max(8, (64 * a).roundToInt())
                val h = if (a >= 1f) max(8, (64 / a).roundToInt()) else 64
                bitmapOf(w, h) { x, y ->
                    g.colorAt((x + .5f) / w * a, (y + .5f) / h, 0f, 0f, a, 1f)
                }
            }
        }

        private class McInk(val left: Int, val top: Int, val rows: Array<IntArray>)

        private fun shadowMask(rPx: Int, sigmaQ: Int): ShadowMask {
            // Downsample by d so the blur sigma stays near 6 texels or less; masks are cached by
            // their scaled radius, scaled sigma and d.
            val d = max(1, ceil((sigmaQ / 2f) / 6f).toInt())
            /**
             * sigmaQ holds twice the sigma; for sigmaQ = 30 (sigma 15), d = ceil(15 / 6) = 3, qT =
             * 10, so the mask is blurred with sigma 5.
             */
            val rT = (rPx.toFloat() / d).roundToInt()
            val qT = max(1, (sigmaQ.toFloat() / d).roundToInt())
            /**
             * Packs rT into the high 32 bits, qT into bits 16 to 31 and d into the low 16, so each
             * pair of scaled radius, scaled sigma and factor gets its own cache entry while qT and
             * d stay below 65536.
             */
            val key = (rT.toLong() shl 32) or (qT.toLong() shl 16) or d.toLong()
            return masks.getOrPut(key) { shadowMask(rT, qT, d) }
        }

        private fun shadowMask(rT: Int, sigmaQ: Int, d: Int): ShadowMask {
            val sigma = sigmaQ / 2f
            // Three sigmas of blur margin on each side; beyond that the Gaussian weight is
            // negligible.
            val e = ceil(sigma * 3f).toInt()
            // Odd width so the shape has a center texel; for rT = 4 and sigma = 2, e = 6, core =
            // 21 and m = 33.
            val core = 2 * (rT + e) + 1
            val m = core + 2 * e
            val cov = FloatArray(m * m)
            val lo = e.toFloat(); val hi = (e + core).toFloat(); val r = rT.toFloat()
            for (y in 0 until m) for (x in 0 until m) {
                val px = x + .5f; val py = y + .5f
                val qx = max(lo + r - px, px - (hi - r)).coerceAtLeast(0f)
                val qy = max(lo + r - py, py - (hi - r)).coerceAtLeast(0f)
                // Signed distance to the rounded rectangle: inside values are negative up to the nearest
                // edge; outside values are positive into the blur margin.
                val inX = min(px - lo, hi - px); val inY = min(py - lo, hi - py)
                val dist = if (qx > 0f && qy > 0f) hypot(qx.toDouble(), qy.toDouble()).toFloat() - r else -min(inX, inY)
                // Half a texel of ramp on each side of the edge gives one texel of antialiased
                // coverage.
                cov[y * m + x] = (.5f - dist).coerceIn(0f, 1f)
            }
            // Separable Gaussian blur: horizontal pass into tmp, vertical pass while filling the bitmap.
            val k = FloatArray(e * 2 + 1) { exp(-(it - e) * (it - e) / (2f * sigma * sigma)).toFloat() }
            // Normalized to sum 1 so the flat interior keeps full coverage after both passes.
            k.sum().let { s -> for (i in k.indices) k[i] /= s }
            val tmp = FloatArray(m * m)
            for (y in 0 until m) for (x in 0 until m) {
                // Samples past the mask border are skipped, which treats them as zero coverage.
                var a = 0f; for (i in k.indices) { val sx = x + i - e; if (sx in 0 until m) a += cov[y * m + sx] * k[i] }
                tmp[y * m + x] = a
            }
            val bmp = bitmapOf(m, m) { x, y ->
                var a = 0f; for (i in k.indices) { val sy = y + i - e; if (sy in 0 until m) a += tmp[sy * m + x] * k[i] }
                val alpha = (a * 255f).roundToInt().coerceIn(0, 255)
                (alpha shl 24) or 0xFFFFFF
            }
            // Half of m is rT + 2e + .5; all three lengths are multiplied by d to return to pixel
            // size.
            return ShadowMask(bmp, (rT + 2 * e + .5f) * d, d * e.toFloat(), d * m.toFloat())
        }

        /** Queue one text decoration line as an x0, y0, x1, y1 rect in half-pixel units. */
        private fun addEffect(eff: ArrayList<Int>, start: Float, lineTop: Int, cx: Ref.FloatRef, top: Float) {
            eff.add(((start - 1f) * 2).roundToInt())                        // x0, starting 1px early
            eff.add(((lineTop + top) * 2).roundToInt())                     // y0
            eff.add((cx.element * 2).roundToInt())                          // x1
            eff.add(((lineTop + top + 1f) * 2).roundToInt())                // y1
        }

        /** Record one scanline span packed as y | start | end, relative to the origin (21 bits apart). */
        private fun addRun(runs: LongArray, m: Ref.IntRef, y0: Ref.IntRef, x0: Ref.IntRef, y: Int, s: Int, e: Int) {
            // Each field has 21 bits, so the offsets from the origin must be non-negative and
            // below 2^21 or they spill into the next field.
            runs[m.element++] = ((y - y0.element).toLong() shl 42) or
                ((s - x0.element).toLong() shl 21) or (e - x0.element).toLong()
        }

        /** Emit one span rect (x0, y0, x1, y1), offset by the origin and converted from half-pixel units. */
        private fun emitPoint(o: Ref.IntRef, out: Ref.ObjectRef<FloatArray>, x0: Ref.IntRef, y0: Ref.IntRef, s: Int, e: Int, top: Int, bottom: Int) {
            if (o.element + 4 > out.element.size) out.element = out.element.copyOf(out.element.size * 2)
            // Halving converts from half-pixel units back to pixels.
            out.element[o.element++] = (s + x0.element) / 2f
            out.element[o.element++] = (top + y0.element) / 2f
            out.element[o.element++] = (e + x0.element) / 2f
            out.element[o.element++] = (bottom + y0.element) / 2f
        }

        /** Queue a glyph's ink at (x, baseline), with x stored in half-pixel units; null glyphs are skipped. */
        private fun placeInk(
            inks: ArrayList<McInk>, at: ArrayList<Int>,
            baseline: Int, g: McInk?, x: Float,
        ) {
            if (g == null) return
            inks.add(g)
            at.add((x * 2).roundToInt())
            at.add(baseline)
        }
    }
}
