package org.melmevik.compose.render

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

abstract class PolyTessellator : PolyRenderer {

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)

    private var minX = Float.MAX_VALUE

    private fun stroke(
        x: Float, y: Float, w: Float, h: Float, color: Int, strokeWidth: Float,
        radius: Float, dense: Boolean = false, shade: ((Float, Float) -> Int)?,
    ) {
        beginDraw()
        if (w <= 0f || h <= 0f || strokeWidth <= 0f) return
        // A stroke whose box matches the current rounded clip exactly is redrawn
        // inset by a quarter of its width, at half the width.
        val q = strokeWidth / 4f
        val rc = state.rclip
        if (rc != null && state.rot == null && radius >= q &&
            strokeWidth * scaleAvg() >= 2f && state.sx > 0f && state.sy > 0f
        ) {
            val b = boxPx(x, y, w, h, radius)
            val k = rc.box
            var exact = true
            for (i in 0..5) if (abs(b[i] - k[i]) > 0.001f) exact = false
            if (exact) {
                // Each recursive pass halves the width, so the recursion stops once the width
                // drops below two device pixels.
                stroke(
                    x + q, y + q, w - q * 2f, h - q * 2f, color, strokeWidth / 2f,
                    radius - q, dense, shade,
                )
                return
            }
        }
        // Sub-pixel strokes are drawn one device pixel wide, with alpha scaled by coverage.
        val swPx = strokeWidth * scaleAvg()
        val alphaMul = if (swPx < 1f) swPx else 1f
        // Example: at scale 2 a 0.25 width is 0.5 px, so alpha is halved and half becomes 0.25,
        // which makes one device pixel in total.
        val half = (if (swPx < 1f) (1f / scaleAvg()) else strokeWidth) / 2f
        val segs = cornerSegments(radius + half)
        // The outer radius grows with the stroke so the outer edge stays concentric with the inner one.
        val outer = rrectPoints(x - half, y - half, w + half * 2f, h + half * 2f, if (radius > 0f) radius + half else 0f, segs)
        // The inner radius is clamped at zero when the stroke is wider than the corner.
        var inner = rrectPoints(x + half, y + half, w - half * 2f, h - half * 2f, max(0f, radius - half), segs)
        var od = outer
        if (dense) {
            val (o2, i2) = densify(outer, inner)
            od = o2; inner = i2
        }
        val rclip = state.rclip
        if (rclip != null) {
            val saved = state.rclip
            if (state.rot == null) {
                // Drop enclosing rounded clips whose box already contains the stroke's outer box.
                val b = boxPx(x - half, y - half, w + 2f * half, h + 2f * half,
                    if (radius > 0f) radius + half else 0f)
                var rc = saved
                while (rc != null) {
                    val k = rc.box
                    val e = 0.001f
                    // The walk stops at the first clip that is not rounded or that fails any of
                    // the six bounds by more than 0.001.
                    if (!rc.rrect || b[0] < k[0] - e || b[1] < k[1] - e ||
                        b[2] > k[2] + e || b[3] > k[3] + e ||
                        b[4] < k[4] - e || b[5] < k[5] - e
                    ) break
                    rc = rc.parent
                }
                state.rclip = rc
                // The saved clip is put back even if drawing throws.
                try {
                    strokeRing(od, inner, od.size / 2,
                            mulAlpha(color, alphaMul), shade?.let { f -> { px: Float, py: Float -> shadeAt(f, alphaMul, px, py) } }, half * 2f * scaleAvg() > 1.001f)
                } finally { state.rclip = saved }
                return
            }
            strokeRing(od, inner, od.size / 2,
                mulAlpha(color, alphaMul), shade?.let { f -> { px: Float, py: Float -> shadeAt(f, alphaMul, px, py) } }, half * 2f * scaleAvg() > 1.001f)
            return
        }
        strokeRing(od, inner, od.size / 2,
            mulAlpha(color, alphaMul), shade?.let { f -> { px: Float, py: Float -> shadeAt(f, alphaMul, px, py) } }, half * 2f * scaleAvg() > 1.001f)
    }

    override fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, strokeWidth: Float) {
        beginDraw()
        val dx = x2 - x1; val dy = y2 - y1
        val len = hypot(dx, dy)
        if (len <= 0f) return
        // Sub-pixel lines are widened to one device pixel, with alpha scaled by coverage.
        val swPx = strokeWidth * scaleAvg()
        val alphaMul = if (swPx < 1f) swPx else 1f
        val half = (if (swPx < 1f) 1f / scaleAvg() else strokeWidth) / 2f
        // Example: a horizontal line with dx=10 and half=1 gives nx=0, ny=1.
        val nx = -dy / len * half
        val ny = dx / len * half
        // Quad around the segment, offset by half the width along its normal.
        val pts = floatArrayOf(x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny)
        // The offsets are applied before the transform, so the width is in local units.
        transformInPlace(pts)
        fillPolygonPx(pts, 4, mulAlpha(color, alphaMul), true)
    }

    // region path

    override fun fillPathGradient(path: PolyPath, x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient) =
        shaded(gradient, x, y, w, h) { fillPath(path, 0xFFFFFFFF.toInt()) }

    override fun fillPath(path: PolyPath, color: Int) {
        beginDraw()
        val loops = flatten(path)
        // Loops are moved to device space first, so areas and containment tests use device pixels.
        for (l in loops) transformInPlace(l)
        // A single loop needs no containment analysis and is filled as is.
        if (loops.size == 1) {
            fillPolygonPx(loops[0], loops[0].size / 2, color, false)
            return
        }
        val n = loops.size
        val area = FloatArray(n) { signedArea(loops[it], loops[it].size / 2) }
        // Parent is the smallest larger loop that contains this one; -1 when none does.
        val parent = IntArray(n) { -1 }
        // Winding contributed by the loops enclosing each loop.
        val outside = IntArray(n)

        val eo = path.evenOdd
        for (i in 0 until n) for (j in 0 until n) if (i != j) {
            // Only a loop with a strictly larger area can contain another, so loops of equal area
            // never nest.
            if (abs(area[j]) <= abs(area[i])) continue
            if (inLoop(loops[j], loops[i])) {
                outside[i] += fillPathOwn(eo, area, j)
                if (parent[i] < 0 || abs(area[j]) < abs(area[parent[i]])) parent[i] = j
            }
        }
        // A loop is an outer boundary when the area outside it is unfilled and the area inside it is filled.
        val outer = BooleanArray(n) {
            !fillPathFilled(eo, outside[it]) && fillPathFilled(eo, outside[it] + fillPathOwn(eo, area, it))
        }
        val holes = arrayOfNulls<ArrayList<Int>>(n)
        for (i in 0 until n) {
            // A hole is filled outside and unfilled inside; it belongs to the nearest enclosing outer loop.
            val hole = !outer[i] && fillPathFilled(eo, outside[i]) &&
                !fillPathFilled(eo, outside[i] + fillPathOwn(eo, area, i))
            if (!hole) continue
            var o = parent[i]
            while (o >= 0 && !outer[o]) o = parent[o]
            // A hole with no enclosing outer loop is dropped.
            if (o < 0) continue
            (holes[o] ?: ArrayList<Int>().also { holes[o] = it }).add(i)
        }
        for (i in 0 until n) {
            val h = holes[i]
            when {
                // Loops that are not outer boundaries are drawn only as holes of an outer loop.
                !outer[i] -> Unit
                h == null -> fillPolygonPx(loops[i], loops[i].size / 2, color, false)
                else -> fillWithHoles(loops, area, i, h, color)
            }
        }
    }

    private fun fillWithHoles(loops: List<FloatArray>, area: FloatArray, o: Int, holes: List<Int>, color: Int) {
        val c = mulAlpha(color, state.alpha)
        // Nothing is emitted when the alpha-scaled color is fully transparent.
        if (c ushr 24 == 0) return
        val rings = ArrayList<FloatArray>(holes.size * 2 + 2)
        // The outer ring is brought to positive-area order and each hole to the opposite order
        // before bridging.
        val cw = area[o] > 0f
        val ring = fillWithHolesRing(rings, loops[o], if (cw) 1f else -1f)
        var merged = if (cw) ring else reversed(ring)
        // Holes are bridged in order of their leftmost x.
        for (h in holes.sortedBy { minX(loops[it]) }) {
            val inner = fillWithHolesRing(rings, loops[h], if (area[h] > 0f) -1f else 1f)
            merged = bridge(merged, if (area[h] > 0f) reversed(inner) else inner)
        }
        // Body: the bridged polygon, ear-clipped into triangles.
        begin(whitePage(), false)
        // Every vertex samples the same texture point, so only the vertex colors show.
        val w = 1f / 512f
        for (t in earClip(merged, merged.size / 2)) {
            // Each triangle goes out as a quad whose last vertex repeats the third.
            val a = t[0] * 2; val b = t[1] * 2; val d = t[2] * 2
            quadVerts(merged[a], merged[a + 1], w, w, c, merged[b], merged[b + 1], w, w, c,
                merged[d], merged[d + 1], w, w, c, merged[d], merged[d + 1], w, w, c)
        }
        // Edge fade: each ring pair fades from full color on the inner ring to transparent on the outer ring.
        val clear = c and 0xFFFFFF
        // rings holds pairs, with the inner ring at an even index and its outer ring right after
        // it.
        for (k in rings.indices step 2) {
            val inner = rings[k]; val outer = rings[k + 1]
            val n = inner.size / 2
            for (i in 0 until n) {
                // The last vertex wraps to the first to close the ring.
                val a = i * 2; val b = ((i + 1) % n) * 2
                quadVerts(inner[a], inner[a + 1], w, w, c, outer[a], outer[a + 1], w, w, clear,
                    outer[b], outer[b + 1], w, w, clear, inner[b], inner[b + 1], w, w, c)
            }
        }
    }

    private fun minX(p: FloatArray): Float {
        var m = Float.MAX_VALUE
        var i = 0
        while (i < p.size) { m = min(m, p[i]); i += 2 }
        return m
    }

    private fun reversed(p: FloatArray): FloatArray {
        val n = p.size / 2
        // Point order is reversed but each x,y pair stays together; points a,b,c become c,b,a.
        return FloatArray(p.size) { if (it % 2 == 0) p[(n - 1 - it / 2) * 2]
            else p[(n - 1 - it / 2) * 2 + 1] }
    }

    private fun inLoop(outer: FloatArray, p: FloatArray): Boolean {
        var i = 0
        while (i < p.size) {
            if (!pointInLoop(outer, p[i], p[i + 1])) return false
            i += 2
        }
        return true
    }

    private fun pointInLoop(p: FloatArray, x: Float, y: Float): Boolean {
        var inside = false
        val n = p.size / 2
        var j = n - 1
        for (i in 0 until n) {
            val yi = p[i * 2 + 1]; val yj = p[j * 2 + 1]
            // Half-open crossing test: horizontal edges never count, and yj - yi is never zero in
            // the division.
            if ((yi > y) != (yj > y)) {
                val xi = p[i * 2]; val xj = p[j * 2]
                if (x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
            }
            j = i
        }
        return inside
    }

    // Joins a hole to the outer ring with a zero-width bridge (keyhole) starting at the
    // hole's leftmost vertex, so the result can be ear-clipped as one polygon.
    private fun bridge(outer: FloatArray, hole: FloatArray): FloatArray {
        val no = outer.size / 2
        val nh = hole.size / 2
        var hi = 0
        for (i in 1 until nh)
            // The leftmost vertex is chosen, with ties going to the smaller y.
            if (hole[i * 2] < hole[hi * 2] || (hole[i * 2] == hole[hi * 2] && hole[i * 2 + 1] < hole[hi * 2 + 1])) hi = i
        val hx = hole[hi * 2]; val hy = hole[hi * 2 + 1]
        // Nearest outer edge crossed by a horizontal ray going left from the hole vertex.
        var qx = -Float.MAX_VALUE
        var m = -1
        var touch = false
        for (i in 0 until no) {
            val j = bridgeNext(no, i)
            if (hy <= bridgeY(outer,i) && hy >= bridgeY(outer,j) && bridgeY(outer,j) != bridgeY(outer,i)) {
                val ix = bridgeX(outer,i) + (hy - bridgeY(outer,i)) * (bridgeX(outer,j) - bridgeX(outer,i)) / (bridgeY(outer,j) - bridgeY(outer,i))
                if (ix <= hx && ix > qx) {
                    qx = ix
                    // Of the crossed edge's endpoints, the one with the smaller x is taken as the
                    // bridge end.
                    m = if (bridgeX(outer,i) < bridgeX(outer,j)) i else j
                    // The hit lies exactly on the hole vertex, so no blocking vertex can exist and
                    // the search below is skipped.
                    if (ix == hx) { touch = true; break }
                }
            }
        }
        // The ray hits nothing: fall back to the nearest outer vertex.
        if (m < 0) {
            var d = Float.MAX_VALUE
            for (i in 0 until no) {
                val dd = hypot(bridgeX(outer,i) - hx, bridgeY(outer,i) - hy)
                if (dd < d) { d = dd; m = i }
            }
        } else if (!touch) {
            // Vertices inside the triangle between the hole vertex, the hit point and the edge
            // endpoint may block the bridge; pick the visible one with the smallest angle to the ray.
            val stop = m
            val mx = bridgeX(outer,m); val my = bridgeY(outer,m)
            var tan = Float.MAX_VALUE
            var p = m
            do {
                val px = bridgeX(outer,p); val py = bridgeY(outer,p)
                val ax = if (hy < my) hx else qx; val cx = if (hy < my) qx else hx
                val inside = (cx - px) * (hy - py) >= (ax - px) * (hy - py) &&
                    (ax - px) * (my - py) >= (mx - px) * (hy - py) &&
                    (mx - px) * (hy - py) >= (cx - px) * (my - py)
                if (hx >= px && px >= mx && hx != px && inside) {
                    val r = abs(hy - py) / (hx - px)
                    val a = bridgePrev(no,p); val b = bridgeNext(no,p)
                    val vis = if (bridgeAr(outer,a, p, b) < 0f)
                        bridgeAr(px, py, hx, hy, bridgeX(outer,b), bridgeY(outer,b)) >= 0f &&
                            bridgeAr(px, py, bridgeX(outer,a), bridgeY(outer,a), hx, hy) >= 0f
                    else bridgeAr(px, py, hx, hy, bridgeX(outer,a), bridgeY(outer,a)) < 0f ||
                        bridgeAr(px, py, bridgeX(outer,b), bridgeY(outer,b), hx, hy) < 0f
                    if (vis) {
                        val sector = (bridgeAr(outer,bridgePrev(no,m), m, bridgePrev(no,p)) < 0f) &&
                            (bridgeAr(outer,bridgeNext(no,p), m, bridgeNext(no,m)) < 0f)
                        // Ties in angle go to the vertex further right, then to the one whose
                        // sector holds the current candidate.
                        if (r < tan || (r == tan && (px > bridgeX(outer,m) ||
                                (px == bridgeX(outer,m) && sector)))) { m = p; tan = r }
                    }
                }
                p = bridgeNext(no,p)
            } while (p != stop)
        }
        // The result has no + nh + 2 points: the hole's start vertex and the outer vertex m each
        // appear twice to close the bridge. Example: no=4, nh=3, m=1 gives 2 + 4 + 3 = 9 points.
        val out = FloatArray((no + nh + 2) * 2)
        // The write index is shared by every bridgePut call, so the three copy loops fill out back
        // to back.
        val k = Ref.IntRef()
        for (i in 0..m) bridgePut(out, k, outer, i)
        // 0..nh runs nh + 1 times, so the walk around the hole ends back on its leftmost vertex.
        for (s in 0..nh) bridgePut(out, k, hole, (hi + s) % nh)
        // Starting at m rather than m + 1 repeats the outer vertex the bridge leaves from.
        for (i in m until no) bridgePut(out, k, outer, i)
        return out
    }
}
// endregion path
