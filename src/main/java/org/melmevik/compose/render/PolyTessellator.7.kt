package org.melmevik.compose.render

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

abstract class PolyTessellator : PolyRenderer {

    // `mark` is set by flush() from layerMark()
    private class Layer(val depth: Int, val alpha: Float, var start: Int, val box: Int) {
        var mark: Any? = null
    }
    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)
    private val stack = ArrayDeque<State>()
    private val layers = ArrayList<Layer>()
    private var boxCount = 0
    /**
     * Four floats per vertex, so 4096 floats match the 1024 colors, one per vertex.
     */
    private var verts = FloatArray(4096)
    private var colors = IntArray(1024)
    private var count = 0
    /**
     * Extremes start inverted so the first vertex sets all four; -Float.MAX_VALUE is used because
     * Float.MIN_VALUE is the smallest positive float.
     */
    private var minX = Float.MAX_VALUE
    private var minY = Float.MAX_VALUE
    private var maxX = -Float.MAX_VALUE
    private var maxY = -Float.MAX_VALUE
    private var shading: ((Float, Float, FloatArray) -> Unit)? = null
    private var qn = 0

    /**
     * Clips subsequent fills to a convex polygon (interleaved XY in the current local space).
     * Rotated transforms and concave or degenerate polygons are left to the PolyRenderer default.
     */
    override fun clipPolygon(points: FloatArray) {
        // The default clip always applies; the polygon clip below is only added for unrotated
        // transforms.
        super.clipPolygon(points)
        if (state.rot != null) return
        // drop consecutive points closer than 0.01 px
        val p = FloatArray(points.size)
        var k = 0
        var l = Float.MAX_VALUE
        var t = Float.MAX_VALUE
        var r = -Float.MAX_VALUE
        var b = -Float.MAX_VALUE
        var i = 0
        while (i < points.size) {
            val x = points[i] * state.sx + state.tx
            val y = points[i + 1] * state.sy + state.ty
            // The first point is always kept; later points are dropped only when both coordinates
            // lie within 0.01 of the last kept point, and NaN coordinates are never dropped.
            if (k <= 0 || !(abs(x - p[k - 2]) < 0.01f) || !(abs(y - p[k - 1]) < 0.01f)) {
                p[k++] = x
                p[k++] = y
                l = min(l, x); t = min(t, y); r = max(r, x); b = max(b, y)
            }
            i += 2
        }
        // drop a closing duplicate
        if (k > 4 && abs(p[0] - p[k - 2]) < 0.01f && abs(p[1] - p[k - 1]) < 0.01f) k -= 2
        val n = k / 2
        if (n < 3) return            // degenerate: leave the clip unchanged
        val poly = p.copyOf(k)
        orient(poly)
        for (i in 0 until n) {       // convexity test (every cross >= 0 for CCW)
            val a = i * 2; val c = ((i + 1) % n) * 2; val d = ((i + 2) % n) * 2
            // The -0.01 tolerance accepts nearly collinear vertices as convex.
            if ((poly[c] - poly[a]) * (poly[d + 1] - poly[c + 1]) -
                (poly[c + 1] - poly[a + 1]) * (poly[d] - poly[c]) < -0.01f) return
        }
        val inner = FloatArray(k)
        val outer = FloatArray(k)
        offsetPolygon(poly, n, +1f, inner, outer)
        state.rclip = RClip(poly, inner, outer, state.rclip, NO_SAFE, floatArrayOf(l, t, r, b, 0f, 0f), false)
    }

    override fun clipOutRect(x: Float, y: Float, w: Float, h: Float) {
        // Holes thinner than one device pixel on either axis are ignored.
        if (w * abs(state.sx) < 1f || h * abs(state.sy) < 1f) return
        // record the rect as a hole polygon in device space
        val p = floatArrayOf(x, y, x + w, y, x + w, y + h, x, y + h)
        transformInPlace(p)
        state.rot?.let { m ->
            var i = 0
            while (i < p.size) {
                // x is saved because p[i] is overwritten before the y row uses it.
                val px = p[i]
                p[i] = m[0] * px + m[1] * p[i + 1] + m[4]
                p[i + 1] = m[2] * px + m[3] * p[i + 1] + m[5]
                i += 2
            }
        }
        orient(p)
        val inner = FloatArray(8)
        val outer = FloatArray(8)
        offsetPolygon(p, 4, +1f, inner, outer)
        state.hole = RClip(p, inner, outer, state.hole, NONE, NONE)
    }

    // Ensure non-negative signed area, reversing the vertex order otherwise.
    private fun orient(p: FloatArray) {
        if (signedArea(p, p.size / 2) >= 0f) return
        val n = p.size / 4
        // Swaps each vertex in the first half with its mirror; an odd middle vertex stays put.
        for (i in 0 until n) {
            val j = p.size / 2 - 1 - i; val tx = p[i * 2]; val ty = p[i * 2 + 1]
            p[i * 2] = p[j * 2]; p[i * 2 + 1] = p[j * 2 + 1]; p[j * 2] = tx; p[j * 2 + 1] = ty
        }
    }

    // Device-space box of a rounded rect: l, t, r, b and the corner radius scaled per axis.
    private fun boxPx(x: Float, y: Float, w: Float, h: Float, radius: Float): FloatArray {
        // Radius is clamped to [0, half the shorter side], e.g. w=10, h=4, radius=5 gives 2.
        val r = max(0f, min(radius, min(w, h) / 2f))
        val ax = x * state.sx + state.tx; val bx = (x + w) * state.sx + state.tx
        val ay = y * state.sy + state.ty; val by = (y + h) * state.sy + state.ty
        return floatArrayOf(min(ax, bx), min(ay, by), max(ax, bx), max(ay, by),
            r * abs(state.sx), r * abs(state.sy))
    }

    // Fill a rounded rect under the current polygon clip. A box that doesn't cover the clip and
    // either fits a safe box or has rounded corners draws as itself; otherwise the clip polygon,
    // cut to the box unless the box covers it, is filled in its place with that clip popped.
    private inline fun clippedFill(
        x: Float, y: Float, w: Float, h: Float, radius: Float, fill: (FloatArray) -> Unit,
    ) {
        val saved = state.rclip
        // Scale must be positive, which also rejects NaN, because the clip box is mapped back by
        // dividing by sx and sy.
        if (saved != null && state.rot == null && !(state.sx <= 0f) && !(state.sy <= 0f)) {
            val b = boxPx(x, y, w, h, radius)
            val k = saved.box; val e = 1e-3f
            val covers = b[0] <= k[0] + e && b[1] <= k[1] + e && b[2] >= k[2] - e && b[3] >= k[3] - e
                && b[4] <= k[4] + e && b[5] <= k[5] + e
            val sf = saved.safe
            // The box is safe if it lies inside either rect stored in safe, the first four values
            // or the last four.
            val safe = b[0] >= sf[0] && b[1] >= sf[1] && b[2] <= sf[2] && b[3] <= sf[3]
                || b[0] >= sf[4] && b[1] >= sf[5] && b[2] <= sf[6] && b[3] <= sf[7]
            if (!covers && (safe || b[4] > 0.5f || b[5] > 0.5f)) {
                val r = rrectPoints(x, y, w, h, radius)
                unclipped(x, y, w, h, radius) { fill(r) }
                return
            }
            val poly = if (covers) saved.edge else clipToBox(saved.edge, b[0], b[1], b[2], b[3])
            // Fewer than three vertices leave nothing to fill.
            if (poly.size < 6) return
            state.rclip = saved.parent
            try {
                // Maps the device box back to local space, e.g. k[0]=110, tx=10, sx=2 gives x=50.
                unclipped((k[0] - state.tx) / state.sx, (k[1] - state.ty) / state.sy,
                    (k[2] - k[0]) / state.sx, (k[3] - k[1]) / state.sy, k[4] / state.sx) { fill(poly) }
            } finally { state.rclip = saved }
            return
        }
        val r = rrectPoints(x, y, w, h, radius)
        unclipped(x, y, w, h, radius) { fill(r) }
    }

    // Sutherland-Hodgman clip of a polygon against an axis-aligned box.
     private fun clipToBox(p: FloatArray, l: Float, t: Float, r: Float, b: Float): FloatArray {
        var cur = p
        for (side in 0..3) {
            val n = cur.size / 2; if (n == 0) break
            val bound = when (side) { 0 -> l; 1 -> t; 2 -> r; else -> b }
            // Sides 0 to 3 keep x >= l, y >= t, x <= r and y <= b.
            val axis = side % 2; val keepAbove = side < 2   // inside: v>=bound when keepAbove
            fun inside(i: Int): Boolean {
                val v = cur[i * 2 + axis]
                return if (keepAbove) v >= bound else v <= bound
            }
            // Sized for n+1 vertices, the most a convex polygon yields when cut by one line.
            val out = FloatArray((n + 1) * 2); var k = 0
            for (i in 0 until n) {
                val j = (i + 1) % n
                val ii = inside(i)
                val ij = inside(j)
                if (ii) { out[k++] = cur[i * 2]; out[k++] = cur[i * 2 + 1] }
                if (ii != ij) {
                    val a0 = cur[i * 2 + axis]; val a1 = cur[j * 2 + axis]
                    // ii != ij means one end is on each side, so a0 != a1 and f is finite.
                    val f = (bound - a0) / (a1 - a0)
                    val x = cur[i * 2] + (cur[j * 2] - cur[i * 2]) * f
                    val y = cur[i * 2 + 1] + (cur[j * 2 + 1] - cur[i * 2 + 1]) * f
                    // The clipped coordinate is set to the bound exactly rather than interpolated.
                    if (axis == 0) { out[k++] = bound; out[k++] = y } else { out[k++] = x; out[k++] = bound }
                }
            }
            cur = out.copyOf(k)
        }
        return cur
    }

    // Run `draw` with the leading rounded clips that contain the box and have no larger corner
    // radius popped, then restore the clip.
    private inline fun unclipped(x: Float, y: Float, w: Float, h: Float, radius: Float, draw: () -> Unit) {
        val rclip = state.rclip
        if (rclip == null) { draw(); return }
        val saved = rclip
        // Under rotation the box test does not apply, so the whole clip chain is kept.
        if (state.rot != null) { draw(); return }
        val b = boxPx(x, y, w, h, radius); var c: RClip? = saved
        while (c != null) {
            val k = c.box; val e = 1e-3f
            // Stops at the first clip that is not a rounded rect or does not contain the box, so
            // only leading clips are popped.
            if (!c.rrect || b[0] < k[0] - e || b[1] < k[1] - e || b[2] > k[2] + e
                    || b[3] > k[3] + e || b[4] < k[4] - e || b[5] < k[5] - e) break
            c = c.parent
        }
        state.rclip = c
        try { draw() } finally { state.rclip = saved }
    }

    // Texture for untextured fills: the batch texture while shading, else the current glyph page
    // or the first page.
    private fun whitePage(): Any =
        if (shading != null) batchTexture
        else batchTexture as? PolyGlyphPage.Page ?: PolyGlyphPage.pages[0]

    private var batchTexture: Any = PolyGlyphPage.pages[0]
    private var batchPremul = false
    private var batchNearest = false

    protected fun begin(texture: Any, premultiplied: Boolean, nearest: Boolean = false) {
        // Pending vertices are flushed only when texture identity or a flag changes.
        if (count > 0 && (texture !== batchTexture || premultiplied != batchPremul || nearest != batchNearest)) flush()
        batchTexture = texture; batchPremul = premultiplied; batchNearest = nearest
    }

    // Emit a quad from already-transformed pixel-space corners and per-corner UVs.
    protected fun quadPx(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float, color: Int) {
        vertex(x0, y0, u0, v0, color); vertex(x0, y1, u0, v1, color)
        vertex(x1, y1, u1, v1, color); vertex(x1, y0, u1, v0, color)
    }

    protected fun resetTessellator() {
        state = State(1f, 1f, 0f, 0f, 1f, null, null); stack.clear()
        layers.clear(); boxCount = 0
        count = 0; qn = 0
        batchTexture = PolyGlyphPage.pages[0]; batchPremul = false; batchNearest = false
        minX = Float.MAX_VALUE; minY = Float.MAX_VALUE; maxX = -Float.MAX_VALUE; maxY = -Float.MAX_VALUE
    }

    protected fun flush() {
        // give every unmarked layer its marker, submitting its recorded prefix first
        layers.forEach {
            if (it.mark == null) {
                if (it.start > 0) submitPrefix(it.start)
                it.mark = layerMark()
            }
        }
        if (count == 0) return
        val texture = batchTexture; val premul = batchPremul; val nearest = batchNearest
        // hand the backend trimmed copies of the scratch arrays
        val v = verts.copyOf(count * 4); val c = colors.copyOf(count)
        val bnd = floatArrayOf(minX, minY, maxX, maxY)
        submit(texture, premul, nearest, v, c, bnd)
        count = 0; minX = Float.MAX_VALUE; minY = Float.MAX_VALUE; maxX = -Float.MAX_VALUE; maxY = -Float.MAX_VALUE
    }

    companion object {
        private val NONE = floatArrayOf()
        private val NO_SAFE = FloatArray(8)
    }
}
