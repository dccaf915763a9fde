package org.melmevik.compose.render

import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Software [PolyRenderer] backend: clips and tessellates geometry and emits it as vertices.
 */
abstract class PolyTessellator : PolyRenderer {

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)

    private var batchPremul = false

    // corners of the quad currently tested against the clip
    private val qx = FloatArray(4)
    private val qy = FloatArray(4)

    /**
     * Reads the corners from qx and qy, which the caller must fill first.
     */
    private fun quadInside(clip: RClip): Boolean {
        for (i in 0 until 4) {
            if (!inside(clip, qx[i], qy[i])) return false
        }
        return true
    }

    /**
     * The safe rectangles are a quick test tried before the edge-by-edge one.
     */
    private fun inside(clip: RClip, x: Float, y: Float): Boolean =
        inSafe(clip, x, y) || insideConvex(clip.inner, x, y)

    // two axis-aligned rectangles that lie fully inside the clip
    private fun inSafe(clip: RClip, x: Float, y: Float): Boolean {
        val s = clip.safe
        return x >= s[0] && x <= s[2] && y >= s[1] && y <= s[3] ||
            x >= s[4] && x <= s[6] && y >= s[5] && y <= s[7]
    }

    private fun insideConvex(clip: FloatArray, x: Float, y: Float): Boolean {
        for (e in 0 until clip.size / 2) {
            // A point lying on an edge counts as inside. An empty edge array accepts every point.
            if (edgeSide(clip, e, x, y) < 0f) return false
        }
        return true
    }

    /** Splits [p] along edge [e] of [clip]; returns the inner part and adds the outer part to [outside]. */
    private fun split(p: Poly, clip: FloatArray, e: Int, outside: Poly?): Poly {
        var allIn = true
        var allOut = true
        for (i in 0 until p.size) {
            if (edgeSide(clip, e, p.x[i], p.y[i]) >= 0f) allOut = false else allIn = false
        }
        // Returns the same object, not a copy, so later changes to the result also change p.
        if (allIn) return p
        if (allOut) {
            if (outside != null) {
                for (i in 0 until p.size) outside.addFrom(p, i)
            }
            return Poly()
        }
        val inside = Poly()
        for (i in 0 until p.size) {
            val j = (i + 1) % p.size
            val di = edgeSide(clip, e, p.x[i], p.y[i])
            val dj = edgeSide(clip, e, p.x[j], p.y[j])
            if (di >= 0f) inside.addFrom(p, i) else outside?.addFrom(p, i)
            if ((di >= 0f) != (dj >= 0f)) {
                // A side value of zero counts as inside. t is where the side value crosses zero;
                // for di = 2 and dj = -1, t = 2 / 3, two thirds of the way from i to j.
                val t = di / (di - dj)
                val x = p.x[i] + (p.x[j] - p.x[i]) * t
                val y = p.y[i] + (p.y[j] - p.y[i]) * t
                val u = p.u[i] + (p.u[j] - p.u[i]) * t
                val v = p.v[i] + (p.v[j] - p.v[i]) * t
                val c = PolyGradient.lerpArgb(p.c[i], p.c[j], t)
                // The crossing point goes to both halves, so the inner and outer pieces share the
                // seam exactly.
                inside.add(x, y, u, v, c)
                outside?.add(x, y, u, v, c)
            }
        }
        return inside
    }

    // applies [cut] for the clip and each of its parents in turn
    private inline fun clipQuad(
        quad: List<Poly>,
        clip: RClip,
        cut: (Poly, RClip, MutableList<Poly>) -> Unit,
    ): List<Poly> {
        var polys = quad
        var c: RClip? = clip
        // Stops early once nothing is left, so an empty result never reaches the parent clips.
        while (c != null && polys.isNotEmpty()) {
            val next = ArrayList<Poly>()
            for (p in polys) cut(p, c, next)
            polys = next
            c = c.parent
        }
        return polys
    }

    private fun cutHole(p: Poly, hole: RClip, out: MutableList<Poly>) {
        var rest = p
        // Parts outside the outer edges are kept unshaded; a piece of two or fewer points has no
        // area and ends the work.
        for (e in 0 until 4) {
            val outside = Poly()
            rest = split(rest, hole.outer, e, outside)
            if (outside.size >= 3) out.add(outside)
            if (rest.size < 3) return
        }
        // Bands along the inner edges fade out as coverage rises. Whatever is left after this loop
        // lies inside every inner edge and is dropped, which makes the hole.
        for (e in 0 until 4) {
            rest = band(rest, hole.inner, e, true) { b ->
                for (i in 0 until b.size) {
                    b.c[i] = coverColor(b.c[i], 1f - coverage(hole, b.x[i], b.y[i]), batchPremul)
                }
                out.add(b)
            }
            if (rest.size < 3) return
        }
    }

    /** Cuts off the part of [rest] beyond inner edge [e], passing it (split at the corners if asked) to [add]. */
    private inline fun band(rest: Poly, inner: FloatArray, e: Int, corners: Boolean, add: (Poly) -> Unit): Poly {
        var past = Poly()
        val inside = split(rest, inner, e, past)
        if (corners && past.size >= 3) {
            var corner = Poly()
            // Only edges after e are tried, so each corner piece is cut off once and no area is
            // passed on twice.
            for (f in e + 1 until inner.size / 2) {
                past = split(past, inner, f, corner)
                if (corner.size > 0) {
                    if (corner.size >= 3) add(corner)
                    corner = Poly()
                }
                if (past.size < 3) break
            }
        }
        if (past.size >= 3) add(past)
        return inside
    }

    private fun cut(p: Poly, clip: RClip, out: MutableList<Poly>) {
        for (i in 0 until p.size) {
            if (!inside(clip, p.x[i], p.y[i])) {
                cutCorners(p, clip, out)
                return
            }
        }
        out.add(p)
    }

    private fun cutCorners(p: Poly, clip: RClip, out: MutableList<Poly>) {
        val k = clip.box
        val cols = ArrayList<Poly>(3)
        var rest = p
        // Makes up to three columns and then up to three rows in each. Pieces whose points are all
        // inside skip the edge work in cutInside.
        for (x in floatArrayOf(k[0] + k[4], k[2] - k[4])) {
            if (crosses(rest.x, rest.size, x)) {
                val before = Poly()
                rest = splitAxis(rest, false, x, before)
                if (before.size >= 3) cols.add(before)
            }
        }
        if (rest.size >= 3) cols.add(rest)
        for (col in cols) {
            var r = col
            for (y in floatArrayOf(k[1] + k[5], k[3] - k[5])) {
                if (crosses(r.y, r.size, y)) {
                    val before = Poly()
                    r = splitAxis(r, true, y, before)
                    if (before.size >= 3) cutInside(before, clip, out)
                }
            }
            if (r.size >= 3) cutInside(r, clip, out)
        }
    }

    // true if the values reach more than one unit past [at] on both sides
    private fun crosses(v: FloatArray, n: Int, at: Float): Boolean {
        var lo = false
        var hi = false
        for (i in 0 until n) {
            // The one-unit margin keeps a split from making slivers thinner than a pixel.
            if (v[i] < at - 1f) lo = true
            if (v[i] > at + 1f) hi = true
        }
        return lo && hi
    }

    private fun cutInside(p: Poly, clip: RClip, out: MutableList<Poly>) {
        for (i in 0 until p.size) {
            if (!inside(clip, p.x[i], p.y[i])) {
                cutPiece(p, clip, out)
                return
            }
        }
        out.add(p)
    }

    private fun cutPiece(p: Poly, clip: RClip, out: MutableList<Poly>) {
        var rest = p
        for (e in 0 until clip.outer.size / 2) {
            if (rest.size < 3) return
            // Parts outside the outer edges are thrown away, because the outside list is null.
            rest = split(rest, clip.outer, e, null)
        }
        for (e in 0 until clip.inner.size / 2) {
            if (rest.size < 3) return
            rest = band(rest, clip.inner, e, !clip.rrect) { out.add(covered(it, clip)) }
        }
        // The remaining core still goes through covered, which skips any vertex in a safe
        // rectangle.
        if (rest.size >= 3) out.add(covered(rest, clip))
    }

    private fun covered(p: Poly, clip: RClip): Poly {
        for (i in 0 until p.size) {
            // Vertices in a safe rectangle already have full coverage, so their color is left as
            // it is.
            if (!inSafe(clip, p.x[i], p.y[i])) {
                p.c[i] = coverColor(p.c[i], coverage(clip, p.x[i], p.y[i]), batchPremul)
            }
        }
        return p
    }

    // emits the polygon as a fan of quads around vertex 0; an odd last triangle repeats its final vertex
    private fun emitFan(p: Poly) {
        if (p.size < 3) return
        var i = 1
        while (i + 1 < p.size) {
            // For 5 points this gives (0,1,2,3) and then (0,3,4,4). For 3 points it gives
            // (0,1,2,2).
            val k = if (i + 2 < p.size) i + 2 else i + 1
            emit(p.x[0], p.y[0], p.u[0], p.v[0], p.c[0])
            emit(p.x[i], p.y[i], p.u[i], p.v[i], p.c[i])
            emit(p.x[i + 1], p.y[i + 1], p.u[i + 1], p.v[i + 1], p.c[i + 1])
            emit(p.x[k], p.y[k], p.u[k], p.v[k], p.c[k])
            i += 2
        }
    }

    // antialiasing coverage from the nearest clip edge, in pixels, centred on the edge
    private fun coverage(clip: RClip, x: Float, y: Float): Float {
        var d = Float.MAX_VALUE
        for (e in clip.invLen.indices) {
            d = min(d, edgeSide(clip.edge, e, x, y) * clip.invLen[e])
        }
        // d is the signed distance in pixels to the nearest edge. Adding 0.5 centres the ramp on
        // the edge: d = -0.5 gives 0, d = 0 gives 0.5, and d = 0.5 gives 1.
        return (d + 0.5f).coerceIn(0f, 1f)
    }

    // premultiplied colors scale every channel, straight ones only alpha
    private fun coverColor(color: Int, cov: Float, premul: Boolean): Int {
        if (cov >= 1f) return color
        if (!premul) return mulAlpha(color, cov)
        var out = 0
        // Covers all four bytes. With cov = 0.5, the channel 0xFF becomes 128.
        for (shift in 0..24 step 8) {
            out = out or ((((color ushr shift) and 0xFF) * cov).roundToInt().coerceIn(0, 255) shl shift)
        }
        return out
    }

    override fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float) {
        super.mcTextLive(text, x, y, color, shadow, scale)
    }

    override fun image(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, filterQuality: FilterQuality) {
        super.image(bitmap, x, y, w, h, filterQuality)
    }

    private fun rectWithHoleQuad(
        wuv: Float,
        a: FloatArray, i: Int, ca: Int,
        b: FloatArray, j: Int, cb: Int,
        d: FloatArray, k: Int, cd: Int,
        e: FloatArray, o: Int, ce: Int,
    ) {
        quadVerts(
            a[i * 2], a[i * 2 + 1], wuv, wuv, ca,
            b[j * 2], b[j * 2 + 1], wuv, wuv, cb,
            d[k * 2], d[k * 2 + 1], wuv, wuv, cd,
            e[o * 2], e[o * 2 + 1], wuv, wuv, ce,
        )
    }

    /**
     * A NaN area fails the > 0 test, so it gets -1 in nonzero mode. In even-odd mode every ring
     * counts +1.
     */
    private fun fillPathOwn(eo: Boolean, area: FloatArray, i: Int): Int =
        if (!eo && !(area[i] > 0f)) -1 else 1

    /**
     * In even-odd mode a negative w still works: -1 % 2 is -1, which is not 0.
     */
    private fun fillPathFilled(eo: Boolean, w: Int): Boolean =
        if (eo) w % 2 != 0 else w != 0

    private fun fillWithHolesRing(rings: ArrayList<FloatArray>, p: FloatArray, dir: Float): FloatArray {
        val inner = FloatArray(p.size)
        val outer = FloatArray(p.size)
        offsetPolygon(p, p.size / 2, dir, inner, outer)
        rings.add(inner)
        rings.add(outer)
        return inner
    }

    private fun bridgeX(outer: FloatArray, i: Int): Float = outer[i * 2]

    private fun bridgeY(outer: FloatArray, i: Int): Float = outer[i * 2 + 1]

    /**
     * Adding no keeps the remainder non-negative; for i = 0 and no = 5 it gives 4.
     */
    private fun bridgePrev(no: Int, i: Int): Int = (i + no - 1) % no

    private fun bridgeNext(no: Int, i: Int): Int = (i + 1) % no

    /**
     * Twice the signed area, with the sign flipped from the usual cross product. For (0,0), (1,0),
     * (1,1) it gives -1.
     */
    private fun bridgeArea(ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float): Float =
        (by - ay) * (cx - bx) - (bx - ax) * (cy - by)

    private fun bridgeArea(outer: FloatArray, a: Int, b: Int, c: Int): Float =
        bridgeArea(
            bridgeX(outer, a), bridgeY(outer, a),
            bridgeX(outer, b), bridgeY(outer, b),
            bridgeX(outer, c), bridgeY(outer, c),
        )

    private fun bridgePut(out: FloatArray, k: Ref.IntRef, a: FloatArray, i: Int) {
        out[k.element++] = a[i * 2]
        out[k.element++] = a[i * 2 + 1]
    }

    // moves point i away from point [from] by [half] along their direction
    private fun strokePolylineExtend(p: FloatArray, half: Float, i: Int, from: Int) {
        val dx = p[i * 2] - p[from * 2]
        val dy = p[i * 2 + 1] - p[from * 2 + 1]
        val l = hypot(dx, dy)
        // From (0,0) to (3,4) with half = 1, the point moves to (3.6, 4.8).
        p[i * 2] += dx / l * half
        p[i * 2 + 1] += dy / l * half
    }

    // half-circle of radius [half] around point i, starting from the direction of from[at]
    private fun strokePolylineCap(
        p: FloatArray, segs: Int, out: FloatArray, o: Ref.IntRef, half: Float, i: Int,
        from: FloatArray, at: Int,
    ) {
        val cx = p[i * 2]
        val cy = p[i * 2 + 1]
        val a0 = atan2(from[at * 2 + 1] - cy, from[at * 2] - cx)
        // Writes segs - 1 points and leaves out both end angles. Each step turns clockwise by PI /
        // segs, so out needs room for 2 * (segs - 1) floats.
        for (s in 1 until segs) {
            val a = a0 - PI.toFloat() * s / segs
            out[o.element++] = cx + cos(a) * half
            out[o.element++] = cy + sin(a) * half
        }
    }

    /**
     * Counts down as k rises. For m = 4 and ce = 2, k = 0 gives 9 and k = 3 gives 6.
     */
    private fun strokePolylineRi(m: Int, ce: Int, k: Int): Int = m + ce + (m - 1 - k)

    private fun strokePolylineQuad(quads: IntArray, q: Ref.IntRef, a: Int, b: Int, d: Int, e: Int) {
        quads[q.element++] = a
        quads[q.element++] = b
        quads[q.element++] = d
        quads[q.element++] = e
    }

    private fun glyphsGlyph(
        face: PolyGlyphPage.Face,
        atlas: HashMap<Int, PolyGlyphPage.Glyph>,
        fallbackAtlas: Ref.ObjectRef<HashMap<Int, PolyGlyphPage.Glyph>?>,
        bucket: Int,
        outline: Float,
        round: Boolean,
        lum: Int,
        f: PolyGlyphPage.Face,
        id: Int,
        phase: Int,
    ): PolyGlyphPage.Glyph? {
        // The atlas is chosen by face identity (===), not by equality.
        val a = if (f === face) atlas else fallbackAtlas.element
        if (a != null) return PolyGlyphPage.glyph(a, f, bucket, id, outline, round, phase, lum)
        // When there is no atlas, outlined glyphs are not prerasterized, and null is returned
        // either way.
        if (outline <= 0f) PolyGlyphPage.prerasterize(f, bucket, id, phase)
        return null
    }

    /**
     * A linear map: x = cx0 gives u0, and x = cx1 gives u1.
     */
    private fun shadowPieceU(u0: Float, cx0: Float, cx1: Float, u1: Float, x: Float): Float =
        u0 + (x - cx0) / (cx1 - cx0) * (u1 - u0)

    private fun shadowPieceV(v0: Float, cy0: Float, cy1: Float, v1: Float, y: Float): Float =
        v0 + (y - cy0) / (cy1 - cy0) * (v1 - v0)

    /**
     * A point exactly on the bound counts as inside on either side.
     */
    private fun clipToBoxInside(keepAbove: Boolean, cur: Ref.ObjectRef<FloatArray>, axis: Int, bound: Float, i: Int): Boolean =
        if (keepAbove) cur.element[i * 2 + axis] >= bound else cur.element[i * 2 + axis] <= bound

    // a triangle sent as a quad with the last vertex repeated
    private fun fillPolygonPxTri(inner: FloatArray, iuv: FloatArray, c: Int, a: Int, b: Int, d: Int) {
        quadVerts(
            inner[a * 2], inner[a * 2 + 1], iuv[a * 2], iuv[a * 2 + 1], c,
            inner[b * 2], inner[b * 2 + 1], iuv[b * 2], iuv[b * 2 + 1], c,
            inner[d * 2], inner[d * 2 + 1], iuv[d * 2], iuv[d * 2 + 1], c,
            inner[d * 2], inner[d * 2 + 1], iuv[d * 2], iuv[d * 2 + 1], c,
        )
    }

    /**
     * Shaded colors are scaled by the current alpha; a plain c is used as is.
     */
    private fun strokeRingAt(shade: ((Float, Float) -> Int)?, c: Int, p: FloatArray, i: Int): Int =
        if (shade == null) c else mulAlpha(shade(p[i * 2], p[i * 2 + 1]), state.alpha)

    /**
     * Keeps the RGB of the color but sets its alpha to zero.
     */
    private fun strokeRingClear(shade: ((Float, Float) -> Int)?, c: Int, p: FloatArray, i: Int): Int =
        strokeRingAt(shade, c, p, i) and 0xFFFFFF

    /**
     * Points closer than 0.0001 on both axes count as the same point.
     */
    private fun offsetPolygonSame(p: FloatArray, a: Int, b: Int): Boolean =
        abs(p[a * 2] - p[b * 2]) < 0.0001f && abs(p[a * 2 + 1] - p[b * 2 + 1]) < 0.0001f

    /**
     * The sign tells which side of the line through (x1,y1) and (x2,y2) the point is on.
     */
    private fun pointInTriSide(px: Float, py: Float, x1: Float, y1: Float, x2: Float, y2: Float): Float =
        (px - x2) * (y1 - y2) - (x1 - x2) * (py - y2)

    internal fun flattenAdd(
        cur: Ref.ObjectRef<ArrayList<Float>>,
        lastX: Ref.FloatRef,
        lastY: Ref.FloatRef,
        x: Float,
        y: Float,
    ) {
        cur.element.add(x)
        cur.element.add(y)
        lastX.element = x
        lastY.element = y
    }
}
