package org.melmevik.compose.render

import kotlin.math.hypot

abstract class PolyTessellator : PolyRenderer {

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)
    private var boxCount = 0

    // Output: 4 floats per vertex (x, y, u, v) and one colour each.
    private var verts = FloatArray(4096)
    /**
     * Holds one colour per vertex; verts always holds four floats per colour, so 4096 floats match
     * these 1024 colours.
     */
    private var colors = IntArray(1024)
    private var count = 0
    private var batchPremul = false
    private var minX = Float.MAX_VALUE
    private var minY = Float.MAX_VALUE
    private var maxX = -Float.MAX_VALUE
    private var maxY = -Float.MAX_VALUE

    /** Maps an untransformed position to texture coordinates, written into the array. */
    private var shading: ((Float, Float, FloatArray) -> Unit)? = null

    // Quad being assembled by vertex(), flushed once four vertices are in.
    private val uvTmp = FloatArray(2)
    private val qx = FloatArray(4)
    private val qy = FloatArray(4)
    private val qu = FloatArray(4)
    private val qv = FloatArray(4)
    private val qc = IntArray(4)
    private var qn = 0

    /**
     * Masks form a chain through parent; vertex() applies each fade up the chain.
     */
    protected class Mask(val fade: PolyFade, val parent: Mask?)

    /** Earcut, so concave paths (stars, borders) tessellate correctly. */
    private fun earClip(p: FloatArray, n: Int): List<IntArray> {
        val idx = ArrayList<Int>(n).apply { for (i in 0 until n) add(i) }
        /**
         * The winding decides which sign of the corner cross product marks a convex corner.
         */
        val ccw = signedArea(p, n) < 0f
        val out = ArrayList<IntArray>(n)
        /**
         * Caps the number of passes so that input with no ear cannot loop forever.
         */
        var guard = n * n
        while (idx.size > 3 && guard-- > 0) {
            var clipped = false
            for (k in 0 until idx.size) {
                val a = idx[(k + idx.size - 1) % idx.size]
                val b = idx[k]
                val c = idx[(k + 1) % idx.size]
                val cross = (p[b * 2] - p[a * 2]) * (p[c * 2 + 1] - p[a * 2 + 1]) -
                    (p[b * 2 + 1] - p[a * 2 + 1]) * (p[c * 2] - p[a * 2])
                // Reflex or degenerate corner: not an ear.
                if (if (ccw) cross >= 0f else cross <= 0f) continue
                var inside = false
                for (o in idx) {
                    if (o == a || o == b || o == c) continue
                    val ox = p[o * 2]
                    val oy = p[o * 2 + 1]
                    // Vertices coinciding with a corner do not block the ear.
                    if ((ox != p[a * 2] || oy != p[a * 2 + 1]) &&
                        (ox != p[b * 2] || oy != p[b * 2 + 1]) &&
                        (ox != p[c * 2] || oy != p[c * 2 + 1]) &&
                        pointInTri(ox, oy, p, a, b, c)
                    ) {
                        inside = true
                        break
                    }
                }
                if (inside) continue
                out.add(intArrayOf(a, b, c))
                idx.removeAt(k)
                clipped = true
                break
            }
            // No ear was found in a full pass, so the remaining vertices yield no triangles.
            if (!clipped) break
        }
        if (idx.size == 3) {
            out.add(intArrayOf(idx[0], idx[1], idx[2]))
        }
        return out
    }

    private fun pointInTri(px: Float, py: Float, p: FloatArray, a: Int, b: Int, c: Int): Boolean {
        fun side(x1: Float, y1: Float, x2: Float, y2: Float): Float =
            (px - x2) * (y1 - y2) - (x1 - x2) * (py - y2)

        val d1 = side(p[a * 2], p[a * 2 + 1], p[b * 2], p[b * 2 + 1])
        val d2 = side(p[b * 2], p[b * 2 + 1], p[c * 2], p[c * 2 + 1])
        val d3 = side(p[c * 2], p[c * 2 + 1], p[a * 2], p[a * 2 + 1])
        val neg = d1 < 0f || d2 < 0f || d3 < 0f
        val pos = d1 > 0f || d2 > 0f || d3 > 0f
        // Zero side values count as neither sign, so points on an edge, and any point of a
        // zero-area triangle, count as inside.
        return !neg || !pos
    }

    /** Flattens [path] into closed loops of x, y pairs, dropping loops under three points. */
    private fun flatten(path: PolyPath): List<FloatArray> {
        val loops = ArrayList<FloatArray>()
        var cur = ArrayList<Float>()
        var lastX = 0f
        var lastY = 0f
        path.visit(object : PolyPath.Visitor {
            override fun moveTo(x: Float, y: Float) {
                // Loops of fewer than three points (six floats) are dropped.
                if (cur.size >= 6) loops.add(cur.toFloatArray())
                cur = ArrayList()
                cur.add(x)
                cur.add(y)
                lastX = x
                lastY = y
            }

            override fun lineTo(x: Float, y: Float) {
                cur.add(x)
                cur.add(y)
                lastX = x
                lastY = y
            }

            override fun close() {
                if (cur.size >= 6) loops.add(cur.toFloatArray())
                cur = ArrayList()
            }
        })
        if (cur.size >= 6) {
            loops.add(cur.toFloatArray())
        }
        return loops.map { dedupe(it) }
    }

    /** Drops consecutive points closer than 0.001, including a closing duplicate. */
    private fun dedupe(p: FloatArray): FloatArray {
        val out = FloatArray(p.size)
        var n = 0
        for (i in p.indices step 2) {
            val x = p[i]
            val y = p[i + 1]
            // The first point is always kept. For example, (1,0) followed by (1,0.0005) keeps only
            // (1,0), since they are 0.0005 apart.
            if (n < 2 || hypot(out[n - 2] - x, out[n - 1] - y) > 0.001f) {
                out[n++] = x
                out[n++] = y
            }
        }
        // A last point within 0.001 of the first is a closing duplicate and is removed.
        if (n >= 4 && hypot(out[0] - out[n - 2], out[1] - out[n - 1]) <= 0.001f) {
            n -= 2
        }
        return if (n == out.size) out else out.copyOf(n)
    }

    /** Feeds a quad to vertex(), reversing its winding when the area is positive. */
    private fun quadVerts(
        x0: Float, y0: Float, u0: Float, v0: Float, c0: Int,
        x1: Float, y1: Float, u1: Float, v1: Float, c1: Int,
        x2: Float, y2: Float, u2: Float, v2: Float, c2: Int,
        x3: Float, y3: Float, u3: Float, v3: Float, c3: Int,
    ) {
        // This is twice the signed area. For the square (0,0),(1,0),(1,1),(0,1) it is 2, so that
        // quad is fed as 0,3,2,1.
        val area = x0 * y1 - x1 * y0 + (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3)
        if (area > 0f) {
            vertex(x0, y0, u0, v0, c0)
            vertex(x3, y3, u3, v3, c3)
            vertex(x2, y2, u2, v2, c2)
            vertex(x1, y1, u1, v1, c1)
            return
        }
        vertex(x0, y0, u0, v0, c0)
        vertex(x1, y1, u1, v1, c1)
        vertex(x2, y2, u2, v2, c2)
        vertex(x3, y3, u3, v3, c3)
    }

    private fun vertex(x: Float, y: Float, u: Float, v: Float, color: Int) {
        val m = state.rot
        if (m == null) {
            qx[qn] = x
            qy[qn] = y
        } else {
            // Affine transform stored as [a, b, c, d, tx, ty]. Shading below still gets the
            // untransformed x and y.
            qx[qn] = m[0] * x + m[1] * y + m[4]
            qy[qn] = m[2] * x + m[3] * y + m[5]
        }
        val sh = shading
        if (sh == null) {
            qu[qn] = u
            qv[qn] = v
        } else {
            sh(x, y, uvTmp)
            qu[qn] = uvTmp[0]
            qv[qn] = uvTmp[1]
        }
        qc[qn] = color
        qn++
        if (qn < 4) return
        // Reset before clipping, so an early return still starts the next quad at slot 0.
        qn = 0

        // Which clip box edges the quad crosses: 1 left, 2 right, 4 top, 8 bottom.
        val box = state.clip
        var crosses = 0
        if (box != null) {
            val x0 = minOf(minOf(qx[0], qx[1]), minOf(qx[2], qx[3]))
            val x1 = maxOf(maxOf(qx[0], qx[1]), maxOf(qx[2], qx[3]))
            val y0 = minOf(minOf(qy[0], qy[1]), minOf(qy[2], qy[3]))
            val y1 = maxOf(maxOf(qy[0], qy[1]), maxOf(qy[2], qy[3]))
            // The box is [left, top, right, bottom]. A quad that only touches an edge from outside
            // is dropped.
            if (x1 <= box[0] || x0 >= box[2] || y1 <= box[1] || y0 >= box[3]) return
            if (x0 < box[0]) crosses = 1
            if (x1 > box[2]) crosses = crosses or 2
            if (y0 < box[1]) crosses = crosses or 4
            if (y1 > box[3]) crosses = crosses or 8
            if (crosses != 0 && clearOutside(box)) crosses = 0
        }
        var rclip = state.rclip
        // Skips the innermost clips that contain the whole quad. From the first one that does not,
        // it and all its parents are cut.
        while (rclip != null && quadInside(rclip)) rclip = rclip.parent
        var mask = state.mask
        while (mask != null && maskOpaque(mask.fade)) mask = mask.parent
        val hole = state.hole
        // Fast path: nothing to cut or fade, so the four vertices go straight out.
        if (crosses == 0 && rclip == null && mask == null && hole == null) {
            for (i in 0 until 4) {
                emit(qx[i], qy[i], qu[i], qv[i], qc[i])
            }
        } else {
            val quad = Poly()
            for (i in 0 until 4) {
                quad.add(qx[i], qy[i], qu[i], qv[i], qc[i])
            }
            var polys: List<Poly> = listOf(quad)
            if (crosses != 0) {
                polys = boxCut(quad, box!!, crosses)
            }
            if (rclip != null && polys.isNotEmpty()) {
                var c: RClip? = rclip
                while (c != null && polys.isNotEmpty()) {
                    val next = ArrayList<Poly>()
                    for (p in polys) cut(p, c, next)
                    polys = next
                    c = c.parent
                }
            }
            if (hole != null && polys.isNotEmpty()) {
                var c: RClip? = hole
                while (c != null && polys.isNotEmpty()) {
                    val next = ArrayList<Poly>()
                    for (p in polys) cutHole(p, c, next)
                    polys = next
                    c = c.parent
                }
            }
            while (mask != null) {
                val fade = mask.fade
                polys = polys.flatMap { faded(it, fade) }
                mask = mask.parent
            }
            for (p in polys) {
                emitFan(p)
            }
        }
    }

    /** True when all four quad corners fall in the same opaque span of [fade]. */
    private fun maskOpaque(fade: PolyFade): Boolean {
        val pos = if (fade.vertical) qy else qx
        val span = fade.span(pos[0])
        // Only when all four corners share one opaque span can the fade be skipped.
        return fade.opaque(span) && (1 until 4).all { fade.span(pos[it]) == span }
    }

    /** Splits [p] at the fade's stops and applies its coverage (and tint) per vertex. */
    private fun faded(p: Poly, fade: PolyFade): List<Poly> {
        val out = ArrayList<Poly>()
        var rest = p
        for (stop in fade.stops) {
            // Once the remainder has fewer than three vertices there is nothing left to split.
            if (rest.size < 3) break
            val before = Poly()
            rest = splitAxis(rest, fade.vertical, stop, before)
            if (before.size >= 3) out.add(before)
        }
        if (rest.size >= 3) out.add(rest)
        val tint = fade.colors != null
        // With no stops, out holds p itself, so its colours are rewritten in place.
        for (piece in out) {
            for (i in 0 until piece.size) {
                val pos = if (fade.vertical) piece.y[i] else piece.x[i]
                val c = coverColor(piece.c[i], fade.alphaAt(pos), batchPremul)
                piece.c[i] = if (tint) modulate(c, fade.colorAt(pos)) else c
            }
        }
        return out
    }

    /** Multiplies the RGB channels of [color] by [rgb], keeping alpha. */
    private fun modulate(color: Int, rgb: Int): Int {
        var out = color and 0xffffff.inv()
        for (shift in 0 until 24 step 8) {
            // Rounded product over 255. For example, (200*128+127)/255 gives 100, and a channel
            // times 255 is unchanged.
            out = out or (((color ushr shift and 0xff) * (rgb ushr shift and 0xff) + 127) / 255 shl shift)
        }
        return out
    }

    /**
     * True when every corner outside [box] lies within half a pixel of it and is
     * fully transparent, so the quad needs no cutting.
     */
    private fun clearOutside(box: FloatArray): Boolean {
        val e = 0.501f
        for (i in 0 until 4) {
            val x = qx[i]
            val y = qy[i]
            // The negated comparisons also treat NaN coordinates as outside the box.
            if (!(x >= box[0]) || !(x <= box[2]) || !(y >= box[1]) || !(y <= box[3])) {
                if (x < box[0] - e || x > box[2] + e || y < box[1] - e || y > box[3] + e) return false
                // Premultiplied colours are transparent only when they are all zero. Otherwise
                // only the alpha byte must be zero.
                if (if (batchPremul) qc[i] != 0 else qc[i] ushr 24 != 0) return false
            }
        }
        return true
    }

    private fun boxCut(p: Poly, box: FloatArray, edges: Int): List<Poly> {
        var rest = p
        if (edges and 1 != 0) {
            rest = splitAxis(rest, false, box[0], null)
        }
        if (edges and 2 != 0 && rest.size >= 3) {
            // A sign of -1 keeps the side at or below the right (and, below, the bottom) edge.
            rest = splitAxis(rest, false, box[2], null, -1f)
        }
        if (edges and 4 != 0 && rest.size >= 3) {
            rest = splitAxis(rest, true, box[1], null)
        }
        if (edges and 8 != 0 && rest.size >= 3) {
            rest = splitAxis(rest, true, box[3], null, -1f)
        }
        // Cutting a convex quad by box edges leaves at most one polygon.
        return if (rest.size >= 3) listOf(rest) else emptyList()
    }

    /**
     * Returns the part of [p] on the side of [at] that [sign] points to; the other
     * part goes into [before] when given.
     */
    private fun splitAxis(p: Poly, vertical: Boolean, at: Float, before: Poly?, sign: Float = 1f): Poly {
        val after = Poly()
        for (i in 0 until p.size) {
            val j = (i + 1) % p.size
            val di = ((if (vertical) p.y[i] else p.x[i]) - at) * sign
            val dj = ((if (vertical) p.y[j] else p.x[j]) - at) * sign
            // Points exactly on the line go to the kept side.
            if (di >= 0f) {
                after.addFrom(p, i)
            } else if (before != null) {
                before.addFrom(p, i)
            }
            if ((di >= 0f) != (dj >= 0f)) {
                // The signs differ, so di - dj is never zero and t falls in (0, 1]. For example,
                // di=2 and dj=-1 give t=2/3.
                val t = di / (di - dj)
                val x = p.x[i] + (p.x[j] - p.x[i]) * t
                val y = p.y[i] + (p.y[j] - p.y[i]) * t
                val u = p.u[i] + (p.u[j] - p.u[i]) * t
                val v = p.v[i] + (p.v[j] - p.v[i]) * t
                val c = PolyGradient.lerpArgb(p.c[i], p.c[j], t)
                // The crossing point is shared by both halves, so they meet without a gap.
                after.add(x, y, u, v, c)
                before?.add(x, y, u, v, c)
            }
        }
        return after
    }

    private fun emit(x: Float, y: Float, u: Float, v: Float, color: Int) {
        // Doubling both buffers together keeps verts at four floats per colour.
        if (count == colors.size) {
            colors = colors.copyOf(count * 2)
            verts = verts.copyOf(count * 8)
        }
        val o = count * 4
        verts[o] = x
        verts[o + 1] = y
        verts[o + 2] = u
        verts[o + 3] = v
        colors[count++] = color
        // Bounds for touch() are tracked only while boxCount is positive.
        if (boxCount > 0) touch(x, y, x, y)
        if (x < minX) minX = x
        if (y < minY) minY = y
        if (x > maxX) maxX = x
        if (y > maxY) maxY = y
    }

    /** Cross product telling which side of clip edge [e] the point lies on. */
    private fun edgeSide(clip: FloatArray, e: Int, x: Float, y: Float): Float {
        val n = clip.size / 2
        val ax = clip[e * 2]
        val ay = clip[e * 2 + 1]
        val bx = clip[(e + 1) % n * 2]
        val by = clip[(e + 1) % n * 2 + 1]
        // Zero when the point is on the line through the edge from point e to point e+1
        // (wrapping). Its sign tells the side.
        return (bx - ax) * (y - ay) - (by - ay) * (x - ax)
    }
}
