package org.melmevik.compose.render

import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

public abstract class PolyTessellator : PolyRenderer {
    private class Layer(val depth: Int, val alpha: Float, var start: Int, val box: Int) {
        var mark: Any? = null
    }

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)
    private val layers = ArrayList<Layer>()

    // vertex accumulator, x,y,u,v per vertex
    private var verts = FloatArray(4096)
    /**
     * Same 1024-vertex capacity as verts, which holds four floats per vertex.
     */
    private var colors = IntArray(1024)  // ARGB, one per vertex
    private var count = 0
    private var batchTexture: Any = PolyGlyphPage.pages[0]
    private var batchPremul = false
    private var batchNearest = false
    private var minX = Float.MAX_VALUE
    private var minY = Float.MAX_VALUE
    private var maxX = -Float.MAX_VALUE
    private var maxY = -Float.MAX_VALUE
    private val uvTmp = FloatArray(2)

    /** Hand the leading [n] vertices to the backend and drop them;
     * the remaining vertices move to the front and layer starts shift with them. */
    private fun submitPrefix(n: Int) {
        // Each vertex is four floats, so n vertices take n * 4 of them.
        val v = verts.copyOf(n * 4)
        submit(batchTexture, batchPremul, batchNearest, v, colors.copyOf(n), boundsOf(v))
        System.arraycopy(verts, n * 4, verts, 0, (count - n) * 4)
        System.arraycopy(colors, n, colors, 0, count - n)
        count -= n
        // Layer starts stay relative to the compacted buffer.
        for (l in layers) l.start -= n
        // fresh bounds, the leading ones just flushed don't count
        run { val b = boundsOf(verts.copyOf(count * 4)); minX = b[0]; minY = b[1]; maxX = b[2]; maxY = b[3] }
    }

    private fun boundsOf(v: FloatArray): FloatArray {
        val b = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        // With no vertices the bounds stay inverted, with min at MAX_VALUE and max at -MAX_VALUE.
        for (i in 0 until v.size / 4) {
            b[0] = minOf(b[0], v[i * 4]); b[1] = minOf(b[1], v[i * 4 + 1])
            b[2] = maxOf(b[2], v[i * 4]); b[3] = maxOf(b[3], v[i * 4 + 1])
        }
        return b
    }

    private fun scaleArgb(color: Int, alpha: Float): Int {
        var out = 0
        // All four channels are scaled, alpha included. 0x80FF0000 at 0.5 becomes 0x40800000,
        // since 127.5 rounds to 128.
        for (shift in 0..24 step 8) {
            val c = ((color ushr shift) and 0xFF) * alpha
            out = out or (c.roundToInt().coerceIn(0, 255) shl shift)
        }
        return out
    }

    protected fun mulAlpha(color: Int, alpha: Float): Int {
        // Only alpha changes. 0x80FF0000 at 0.5 becomes 0x40FF0000.
        if (alpha >= 1f) return color
        val a = ((color ushr 24) * alpha).roundToInt().coerceIn(0, 255)
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    // mean of the x and y scale
    private fun scaleAvg() = (state.sx + state.sy) / 2f

    /**
     * Segments per rounded corner for [radius] after scaling: none at half a
     * pixel or less, otherwise about 1.6 * sqrt(r), kept between 2 and 16.
     */
    internal fun cornerSegments(radius: Float): Int {
        // Examples: r=1 gives 2 segments, r=4 gives ceil(3.2) = 4, r=100 gives 16.
        val r = radius * scaleAvg()
        if (r <= 0.5f) return 0
        return minOf(16, maxOf(2, ceil(sqrt(r) * 1.6f).toInt()))
    }

    /**
     * Outline points of a rounded rect in device px, [segs] + 1 per corner.
     * [segs] = 0 yields the plain rectangle. [radius] is clamped to half the
     * smaller side.
     */
    private fun rrectPoints(
        x: Float, y: Float, w: Float, h: Float, radius: Float,
        segs: Int = cornerSegments(radius)
    ): FloatArray {
        val r = maxOf(0f, minOf(radius, minOf(w, h) / 2f))
        // The radius is ignored here and the four corners come out already in device px.
        if (segs == 0) return floatArrayOf(x, y, x + w, y, x + w, y + h, x, y + h).also { transformInPlace(it) }
        // Holds (segs + 1) points per corner, two floats per point, for four corners.
        val out = FloatArray(4 * (segs + 1) * 2)
        val trig = cornerTrig(segs)  // unit offsets for all four corners
        val per = (segs + 1) * 2
        for (corner in 0..3) {
            val cx: Float
            val cy: Float
            when (corner) {
                0 -> { cx = x + r; cy = y + r }   // tl
                1 -> { cx = x + w - r; cy = y + r } // tr
                2 -> { cx = x + w - r; cy = y + h - r } // br
                else -> { cx = x + r; cy = y + h - r }  // bl
            }
            val base = corner * per
            // unit offsets scaled by r around the corner centre
            for (k in base until base + per step 2) {
                // trig is laid out per corner in the same order as out, so the same index k reads
                // the unit offset.
                out[k] = cx + trig[k] * r
                out[k + 1] = cy + trig[k + 1] * r
            }
        }
        transformInPlace(out)
        return out
    }

    /** Apply the current scale and translation to every (x, y) pair in place. */
    private fun transformInPlace(p: FloatArray) {
        val s = state
        for (i in p.indices step 2) {
            val x = p[i]; val y = p[i + 1]
            p[i] = x * s.sx + s.tx
            p[i + 1] = y * s.sy + s.ty
        }
    }

    /**
     * Fill the px-space polygon [p] of [n] points with [color] and a 1px
     * antialiased fringe. [convex] fans from the first point; otherwise
     * [quads] (four vertex indices per quad) or ear-clipping triangulates it.
     * [uv] maps a point to texture coordinates; without it every vertex gets
     * the same fixed coordinate.
     *
     * [keepBatch] skips starting a new batch on the white page.
     */
    private fun fillPolygonPx(
        p: FloatArray, n: Int, color: Int, convex: Boolean,
        uv: ((Float, Float, FloatArray) -> Unit)? = null,
        keepBatch: Boolean = false,
        quads: IntArray? = null
    ) {
        if (n < 3) return
        val c = mulAlpha(color, state.alpha)
        // Nothing is emitted once the alpha left after state.alpha is zero.
        if (c ushr 24 == 0) return
        // Fringe vertices keep the RGB with zero alpha, so the edge fades to transparent without
        // shifting toward black.
        val clear = c and 0x00FFFFFF
        // offset direction follows the winding
        val clockwise = signedArea(p, n) > 0
        val inner = FloatArray(n * 2)
        val outer = FloatArray(n * 2)
        offsetPolygon(p, n, if (clockwise) 1f else -1f, inner, outer)

        // Callers that pass keepBatch have already begun their own batch, and the uv callback maps
        // into that texture.
        if (!keepBatch) begin(whitePage(), premultiplied = false)
        val iuv = uvs(inner, n, uv)
        val ouv = uvs(outer, n, uv)
        // Fans from point 0 as quads (0,i,i+1,i+2), with a final triangle when the count is odd.
        // n=5 gives quad 0-1-2-3 and triangle 0-3-4; n=4 gives one quad; n=3 gives one triangle.
        if (convex) {
            var i = 1
            while (i + 2 < n) {
                quadVerts(inner[0], inner[1], iuv[0], iuv[1], c,
                    inner[i * 2], inner[i * 2 + 1], iuv[i * 2], iuv[i * 2 + 1], c,
                    inner[i * 2 + 2], inner[i * 2 + 3], iuv[i * 2 + 2], iuv[i * 2 + 3], c,
                    inner[i * 2 + 4], inner[i * 2 + 5], iuv[i * 2 + 4], iuv[i * 2 + 5], c)
                i += 2
            }
            if (i + 1 < n) fillPolygonPxTri(inner, iuv, c, 0, i, i + 1)
        } else if (quads != null) {
            // caller-supplied decomposition, four vertex indices per quad
            var q = 0; while (q < quads.size) {
                val a = quads[q] * 2; val b = quads[q + 1] * 2
                val d = quads[q + 2] * 2; val e = quads[q + 3] * 2
                quadVerts(inner[a], inner[a + 1], iuv[a], iuv[a + 1], c,
                    inner[b], inner[b + 1], iuv[b], iuv[b + 1], c,
                    inner[d], inner[d + 1], iuv[d], iuv[d + 1], c,
                    inner[e], inner[e + 1], iuv[e], iuv[e + 1], c)
                q += 4
            }
        } else {
            for (t in earClip(inner, n)) fillPolygonPxTri(inner, iuv, c, t[0], t[1], t[2])
        }
        // Fringe quad per edge, running from the opaque inner ring to the clear outer ring.
        for (i in 0 until n) {
            val j = (i + 1) % n
            quadVerts(inner[i * 2], inner[i * 2 + 1], iuv[i * 2], iuv[i * 2 + 1], c,
                outer[i * 2], outer[i * 2 + 1], ouv[i * 2], ouv[i * 2 + 1], clear,
                outer[j * 2], outer[j * 2 + 1], ouv[j * 2], ouv[j * 2 + 1], clear,
                inner[j * 2], inner[j * 2 + 1], iuv[j * 2], iuv[j * 2 + 1], c)
        }
    }

    /** Texture coordinates for the [n] points of [p]; without [uv] all get the same fixed value. */
    private fun uvs(p: FloatArray, n: Int, uv: ((Float, Float, FloatArray) -> Unit)?): FloatArray {
        val out = FloatArray(n * 2)
        if (uv == null) {
            out.fill(1f / 512)
            return out
        }
        for (i in 0 until n) {
            // uvTmp is shared scratch, so each result is copied out before the next call.
            uv(p[i * 2], p[i * 2 + 1], uvTmp)
            out[i * 2] = uvTmp[0]
            out[i * 2 + 1] = uvTmp[1]
        }
        return out
    }

    /**
     * Stroke the closed ring between [outerPts] and [innerPts], [n] points
     * each. Emits a quad strip for the band (when [band]) plus an
     * antialiased fringe along the outer and the inner edge. [shade], if
     * given, feeds the per-vertex colours.
     */
    private fun strokeRing(
        outerPts: FloatArray, innerPts: FloatArray, n: Int,
        color: Int,
        shade: ((Float, Float) -> Int)? = null,
        band: Boolean = true
    ) {
        val c = mulAlpha(color, state.alpha)
        // With shade the colours come per vertex, so a transparent base colour is no reason to
        // skip.
        if (shade == null && (c ushr 24) == 0) return
        if (n < 3) return
        val dir = if (signedArea(outerPts, n) > 0) 1f else -1f
        // [oIn, oOut] outer fringe, [iIn, iOut] inner fringe
        val oIn = FloatArray(n * 2); val oOut = FloatArray(n * 2)
        val iIn = FloatArray(n * 2); val iOut = FloatArray(n * 2)
        offsetPolygon(outerPts, n, dir, oIn, oOut)
        // The inner ring is offset with the opposite sign so its fringe faces away from the band.
        offsetPolygon(innerPts, n, -dir, iIn, iOut)
        begin(whitePage(), premultiplied = false)
        val uvW = 1f / 512
        val oc = IntArray(n); val ic = IntArray(n); val ocl = IntArray(n); val icl = IntArray(n)
        for (i in 0 until n) {
            oc[i] = strokeRingAt(shade, c, oIn, i); ic[i] = strokeRingAt(shade, c, iIn, i)
            ocl[i] = strokeRingClear(shade, c, oOut, i); icl[i] = strokeRingClear(shade, c, iOut, i)
        }
        for (i in 0 until n) {
            val j = (i + 1) % n
            // When band is false only the two fringes are drawn.
            if (band) quadVerts(oIn[i * 2], oIn[i * 2 + 1], uvW, uvW, oc[i],
                iIn[i * 2], iIn[i * 2 + 1], uvW, uvW, ic[i],
                iIn[j * 2], iIn[j * 2 + 1], uvW, uvW, ic[j],
                oIn[j * 2], oIn[j * 2 + 1], uvW, uvW, oc[j])
            quadVerts(oIn[i * 2], oIn[i * 2 + 1], uvW, uvW, oc[i],
                oOut[i * 2], oOut[i * 2 + 1], uvW, uvW, ocl[i],
                oOut[j * 2], oOut[j * 2 + 1], uvW, uvW, ocl[j],
                oIn[j * 2], oIn[j * 2 + 1], uvW, uvW, oc[j])
            quadVerts(iIn[i * 2], iIn[i * 2 + 1], uvW, uvW, ic[i],
                iOut[i * 2], iOut[i * 2 + 1], uvW, uvW, icl[i],
                iOut[j * 2], iOut[j * 2 + 1], uvW, uvW, icl[j],
                iIn[j * 2], iIn[j * 2 + 1], uvW, uvW, ic[j])
        }
    }

    /** Subdivided copy of two n-gon rings: each outer edge split into chords of at most [step] px,
     * the matching inner edge split at the same fractions, same ring order. */
    private fun densify(outer: FloatArray, inner: FloatArray, step: Float = 4f): Pair<FloatArray, FloatArray> {
        val n = outer.size / 2
        val ks = IntArray(n) { i ->
            val j = (i + 1) % n
            // Chords per edge are ceil(length / step), at least 1. A 10px edge with step 4 gives 3
            // chords at t = 0, 1/3, 2/3. The end point is emitted as the start of the next edge,
            // so no point repeats.
            maxOf(1, ceil(hypot(outer[j * 2] - outer[i * 2], outer[j * 2 + 1] - outer[i * 2 + 1]) / step).toInt())
        }
        val outerOut = FloatArray(ks.sum() * 2)
        val innerOut = FloatArray(outerOut.size)
        var p = 0
        for (i in 0 until n) {
            val j = (i + 1) % n
            val k = ks[i]
            for (t in 0 until k) {
                val f = t.toFloat() / k
                outerOut[p] = outer[i * 2] + (outer[j * 2] - outer[i * 2]) * f
                outerOut[p + 1] = outer[i * 2 + 1] + (outer[j * 2 + 1] - outer[i * 2 + 1]) * f
                // Inner points use the same fractions, so index i on both rings still pairs up for
                // the band quads.
                innerOut[p] = inner[i * 2] + (inner[j * 2] - inner[i * 2]) * f
                innerOut[p + 1] = inner[i * 2 + 1] + (inner[j * 2 + 1] - inner[i * 2 + 1]) * f
                p += 2
            }
        }
        return outerOut to innerOut
    }

    /** Positive for clockwise (y-down screen), negative for counter-clockwise. */
    private fun signedArea(p: FloatArray, n: Int): Float {
        var a = 0f
        for (i in 0 until n) {
            val j = (i + 1) % n
            // Shoelace term. The unit square (0,0),(1,0),(1,1),(0,1) sums to 2, so its area is +1.
            a += p[i * 2] * p[j * 2 + 1] - p[j * 2] * p[i * 2 + 1]
        }
        return a / 2f
    }

    /** Two px-space polygon rings straddling the centerline by 0.5px
     * (miter, clamped). [dir] flips the normals to match the winding. */
    private fun offsetPolygon(p: FloatArray, n: Int, dir: Float, inner: FloatArray, outer: FloatArray) {
        for (i in 0 until n) {
            // skip neighbours that coincide with this vertex
            var prev = (i + n - 1) % n
            var next = (i + 1) % n
            // Walk outward past neighbours that offsetPolygonSame reports as equal to this vertex,
            // so the edge direction comes from a distinct point. s < n stops the walk on a fully
            // degenerate ring.
            var s = 2; while (s < n && offsetPolygonSame(p, prev, i)) { prev = (i + n - s) % n; s++ }
            s = 2; while (s < n && offsetPolygonSame(p, next, i)) { next = (i + s) % n; s++ }
            var e0x = p[i * 2] - p[prev * 2]; var e0y = p[i * 2 + 1] - p[prev * 2 + 1]
            var e1x = p[next * 2] - p[i * 2]; var e1y = p[next * 2 + 1] - p[i * 2 + 1]
            // A zero-length edge is divided by 1 instead of 0 and contributes a zero normal.
            val l0 = hypot(e0x, e0y).let { if (it > 1e-4f) it else 1f }
            val l1 = hypot(e1x, e1y).let { if (it > 1e-4f) it else 1f }
            e0x /= l0; e0y /= l0; e1x /= l1; e1y /= l1
            // left-hand normal flipped by winding sign
            val n0x = -e0y * dir; val n0y = e0x * dir
            val n1x = -e1y * dir; val n1y = e1x * dir
            var mx = (n0x + n1x) / 2f; var my = (n0y + n1y) / 2f
            // scale the mean normal up to miter length, clamped
            val d2 = mx * mx + my * my
            // Normals that cancel, as in a 180° hairpin, leave m near zero, and both rings
            // collapse onto the vertex.
            if (d2 > 1e-6f) {
                // Mean of two unit normals has squared length cos²(θ/2) for a turn of θ, so
                // scaling by 1/d2 gives the miter length 1/cos(θ/2). A right angle gives m = (0.5,
                // 0.5), scale 2, length √2; a straight edge keeps length 1. The cap of 4 stops
                // sharp spikes.
                val scale = min(1f / d2, 4f)
                mx *= scale; my *= scale
            }
            val x = p[i * 2]; val y = p[i * 2 + 1]
            // Each ring sits 0.5px from the centerline, giving a 1px fringe in total.
            inner[i * 2] = x + mx * 0.5f; inner[i * 2 + 1] = y + my * 0.5f
            outer[i * 2] = x - mx * 0.5f; outer[i * 2 + 1] = y - my * 0.5f
        }
    }

}
