package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.PathOperation
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/** Boolean ops on flattened rings. Intersection clips against a convex operand, or else against the bounds
 *  of [b]. */
internal fun pathOp(a: PolyComposePath, b: PolyComposePath, op: PathOperation): Pair<List<FloatArray>, PathFillType> {
    // Each contour is a flat ring of x,y pairs; the last point joins back to the first.
    val ac = a.allContours(); val bc = b.allContours()
    return when (op) {
        // Both operands get positive winding, so overlaps count 2 and stay filled under NonZero.
        PathOperation.Union ->
            (oriented(ac, 1f) + oriented(bc, 1f)) to PathFillType.NonZero
        // Crossing rings cannot be filled even-odd by the renderer, which nests loops only; two
        // convex operands become both differences instead.
        PathOperation.Xor ->
            if (convex(ac) != null && convex(bc) != null) (difference(ac, bc) + difference(bc, ac)) to PathFillType.NonZero
            else (ac + bc).map { it.copyOf() } to PathFillType.EvenOdd
        PathOperation.Difference ->
            difference(ac, bc) to PathFillType.NonZero
        PathOperation.ReverseDifference ->
            difference(bc, ac) to PathFillType.NonZero
        else -> {
            convex(bc)?.let { return clip(ac, it) to a.fillType }
            convex(ac)?.let { return clip(bc, it) to b.fillType }
            // Neither operand is convex, so a's contours are clipped to b's bounding rectangle.
            val r: Rect = bounds(bc)
            clip(ac, floatArrayOf(r.left,r.top, r.right,r.top, r.right,r.bottom, r.left,r.bottom)) to a.fillType
        }
    }
}

private fun difference(a: List<FloatArray>, b: List<FloatArray>): List<FloatArray> {
    val ab = bounds(a)
    // A convex b that a's outline runs into is traced around, since a hole touching its outer ring
    // does not fill and one reaching out of a concave a would fill outside it.
    a.singleOrNull()?.let { sa -> convex(b)?.let { cb -> outline(oriented(listOf(sa), 1f)[0], oriented(listOf(cb), 1f)[0])?.let { r -> return r } } }
    convex(a)?.let {
        // Under NonZero, negative winding outside a would fill. Clipping b to a keeps the hole
        // inside a.
        val hole = clip(b, it)
        return oriented(a, 1f) + oriented(hole, -1f)
    }
    // b contours with no point inside a are dropped, since alone they would fill with winding -1.
    val near = b.filter { c -> bounds(listOf(c)).overlaps(ab) && (c.indices step 2).any { inside(a, c[it], c[it + 1]) } }
    return oriented(a, 1f) + oriented(near, -1f)
}

/**
 * The outline of [a] minus the convex ring [b], both of positive area: a's boundary where it runs
 * outside b and, from each point where it enters b, b's boundary backwards to the next point where
 * a's leaves it. Empty when a lies in b; null when a's boundary never enters b.
 */
private fun outline(a: FloatArray, b: FloatArray): List<FloatArray>? {
    val na = a.size / 2
    val nb = b.size / 2
    val iv = Array(na) { within(a, it, b) }
    if (iv.all { it == null }) return null
    val e = 1e-4f
    // Events along a: its vertices outside b (kind 0), entries into b (1) and exits (2).
    val xs = ArrayList<Float>(); val ys = ArrayList<Float>(); val kind = ArrayList<Int>()
    fun event(x: Float, y: Float, k: Int) { xs += x; ys += y; kind += k }
    for (i in 0 until na) {
        val cur = iv[i]
        val prev = iv[(i + na - 1) % na]
        val next = iv[(i + 1) % na]
        val px = a[2 * i]; val py = a[2 * i + 1]
        val dx = a[2 * ((i + 1) % na)] - px; val dy = a[2 * ((i + 1) % na) + 1] - py
        val startIn = cur != null && cur[0] <= e
        val prevIn = prev != null && prev[1] >= 1 - e
        if (!startIn && !prevIn) event(px, py, 0)
        if (cur == null) continue
        if (!startIn || !prevIn) event(px + dx * cur[0], py + dy * cur[0], 1)
        if (cur[1] < 1 - e || next == null || next[0] > e) event(px + dx * cur[1], py + dy * cur[1], 2)
    }
    // Every edge inside b: nothing is left.
    if (kind.none { it == 0 }) return emptyList()
    // Where each event lies along b's boundary: edge index plus the fraction along it.
    val pos = FloatArray(kind.size) { onRing(b, xs[it], ys[it]) }
    fun back(from: Float, to: Float) = ((from - to) % nb + nb) % nb
    val used = BooleanArray(kind.size)
    val out = ArrayList<FloatArray>()
    for (start in kind.indices) {
        if (kind[start] != 1 || used[start]) continue
        val ring = ArrayList<Float>()
        fun put(x: Float, y: Float) {
            if (ring.size < 2 || abs(ring[ring.size - 2] - x) > e || abs(ring[ring.size - 1] - y) > e) { ring += x; ring += y }
        }
        var i = start
        var guard = 0
        do {
            // From an entry, backwards along b to the nearest crossing before it.
            used[i] = true
            put(xs[i], ys[i])
            val j = kind.indices.filter { kind[it] != 0 && it != i && back(pos[i], pos[it]) > e }
                .minByOrNull { back(pos[i], pos[it]) } ?: break
            val span = back(pos[i], pos[j])
            (0 until nb).filter { back(pos[i], it.toFloat()) in e..(span - e) }
                .sortedBy { back(pos[i], it.toFloat()) }
                .forEach { put(b[2 * it], b[2 * it + 1]) }
            // From that exit, forwards along a to the next entry.
            used[j] = true
            put(xs[j], ys[j])
            i = (j + 1) % kind.size
            while (kind[i] == 0) { put(xs[i], ys[i]); i = (i + 1) % kind.size }
        } while (i != start && guard++ < kind.size)
        if (ring.size >= 6) out += ring.toFloatArray()
    }
    return out
}

/** The part of edge [i] of [a] inside the closed convex ring [b] of positive area, as a parameter range; null if none. */
private fun within(a: FloatArray, i: Int, b: FloatArray): FloatArray? {
    val n = a.size / 2
    val m = b.size / 2
    val px = a[2 * i]; val py = a[2 * i + 1]
    val dx = a[2 * ((i + 1) % n)] - px; val dy = a[2 * ((i + 1) % n) + 1] - py
    var lo = 0f
    var hi = 1f
    for (k in 0 until m) {
        val ax = b[2 * k]; val ay = b[2 * k + 1]
        val ex = b[2 * ((k + 1) % m)] - ax; val ey = b[2 * ((k + 1) % m) + 1] - ay
        // Inside where s0 + t * ds >= 0, as side() in clip; on the edge's line counts as inside.
        val s0 = ex * (py - ay) - ey * (px - ax)
        val ds = ex * dy - ey * dx
        if (ds == 0f) { if (s0 < -1e-3f * hypot(ex, ey)) return null; continue }
        if (ds > 0f) lo = max(lo, -s0 / ds) else hi = min(hi, -s0 / ds)
    }
    return if (hi - lo > 1e-4f) floatArrayOf(lo, hi) else null
}

/** Whether (x, y) lies inside [rings] by the even-odd rule. */
private fun inside(rings: List<FloatArray>, x: Float, y: Float): Boolean {
    var odd = false
    for (r in rings) for (i in r.indices step 2) {
        val ax = r[i]; val ay = r[i + 1]; val bx = r[(i + 2) % r.size]; val by = r[(i + 3) % r.size]
        if ((ay > y) != (by > y) && x < ax + (bx - ax) * (y - ay) / (by - ay)) odd = !odd
    }
    return odd
}

/** Where (x, y) lies along [ring]'s boundary: the nearest edge's index plus the fraction along it. */
private fun onRing(ring: FloatArray, x: Float, y: Float): Float {
    val m = ring.size / 2
    var best = Float.MAX_VALUE
    var at = 0f
    for (k in 0 until m) {
        val ax = ring[2 * k]; val ay = ring[2 * k + 1]
        val ex = ring[2 * ((k + 1) % m)] - ax; val ey = ring[2 * ((k + 1) % m) + 1] - ay
        val len2 = ex * ex + ey * ey
        val t = if (len2 > 0f) (((x - ax) * ex + (y - ay) * ey) / len2).coerceIn(0f, 1f) else 0f
        val d = hypot(ax + ex * t - x, ay + ey * t - y)
        if (d < best) { best = d; at = (k + t) % m }
    }
    return at
}

/** Reverses every contour in [contours] when the sign of their summed signed area disagrees with [sign]. */
private fun oriented(contours: List<FloatArray>, sign: Float): List<FloatArray> {
    // One sign is chosen for the whole group, so holes keep their winding relative to their outer
    // ring.
    val wrong = contours.sumOf { area(it).toDouble() } * sign < 0
    // Reverses point order but keeps each x,y pair. For size 6, indices 0..5 read 4,5,2,3,0,1.
    return contours.map { c -> if (wrong) FloatArray(c.size) { c[c.size - 2 - (it and 1.inv()) + (it and 1)] } else c.copyOf() }
}

/**
 * Shoelace sum, giving twice the signed area. The unit square (0,0),(1,0),(1,1),(0,1) gives 2;
 * reversed, it gives -2.
 */
private fun area(c: FloatArray): Float {
    var s = 0f
    var i = 0
    while (i < c.size) {
        val j = (i + 2) % c.size
        s += c[i] * c[j + 1] - c[j] * c[i + 1]
        i += 2
    }
    return s
}

/** Returns the single contour when it turns one way only and reverses its horizontal direction at most twice,
 *  otherwise null. Used to pick a clip polygon. */
internal fun convex(contours: List<FloatArray>): FloatArray? {
    // Only one contour can serve as a clip polygon.
    val c = contours.singleOrNull() ?: return null
    val n = c.size / 2
    if (n < 3) return null
    var sign = 0f; var flips = 0
    var prevDx = 0f
    for (i in 0 until n) {
        val ax = c[2 * ((i + 1) % n)] - c[2 * i]
        val ay = c[2 * ((i + 1) % n) + 1] - c[2 * i + 1]
        val bx = c[2 * ((i + 2) % n)] - c[2 * ((i + 1) % n)]
        val by = c[2 * ((i + 2) % n) + 1] - c[2 * ((i + 1) % n) + 1]
        // cross product
        val cz = ax * by - ay * bx
        // A cross product opposite to an earlier non-zero one means a concave turn. Zero, from
        // collinear points, never decides.
        if (cz * sign < 0) return null
        if (cz != 0f) sign = cz
        // count reversals of the horizontal direction
        if (ax * prevDx < 0) flips++
        if (ax != 0f) prevDx = ax
    }
    if (flips > 2) return null
    return c
}

// Sutherland-Hodgman clipping of each subject against the polygon [clip]; subjects left with fewer than
// three points are dropped
private fun clip(subjects: List<FloatArray>, clip: FloatArray): List<FloatArray> {
    // Multiplying by the clip's orientation makes side() positive inside for either winding.
    val cw = area(clip).sign
    if (cw == 0f) return emptyList()
    return subjects.mapNotNull { subj ->
        var out = subj
        var e = 0
        while (e < clip.size) {
            // Fewer than three points cannot enclose area, so the remaining edges are skipped.
            if (out.size < 6) break
            val ax = clip[e]; val ay = clip[e + 1]
            val ex = clip[(e + 2) % clip.size] - ax; val ey = clip[(e + 3) % clip.size] - ay
            fun side(x: Float, y: Float): Float = (ex * (y - ay) - ey * (x - ax)) * cw
            val r = FloatArrayList()
            // Starting from the last point handles the closing edge.
            var px = out[out.size - 2]; var py = out[out.size - 1]
            var pd = side(px, py)
            var i = 0
            while (i < out.size) {
                val cx = out[i]; val cy = out[i + 1]
                val cd = side(cx, cy) // signed distance to the edge, scaled by its length
                val inside = cd >= 0f
                val prev = pd >= 0f
                // pd and cd have opposite signs here, so the divisor is non-zero and t is in
                // [0,1]. With pd=2 and cd=-1, t=2/3.
                if (inside != prev) { val t = pd / (pd - cd); r.add(px + (cx - px) * t, py + (cy - py) * t) }
                if (inside) r.add(cx, cy)
                px = cx; py = cy; pd = cd
                i += 2
            }
            out = r.toArray()
            e += 2
        }
        out.takeIf { it.size >= 6 }
    }
}
