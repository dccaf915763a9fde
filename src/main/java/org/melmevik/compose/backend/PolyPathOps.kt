package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.PathOperation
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
        PathOperation.Xor ->
            (ac + bc).map { it.copyOf() } to PathFillType.EvenOdd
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
    convex(a)?.let {
        // Under NonZero, negative winding outside a would fill. Clipping b to a keeps the hole
        // inside a.
        val hole = clip(b, it)
        return oriented(a, 1f) + oriented(hole, -1f)
    }
    // b contours whose bounds miss a's bounds are dropped, since alone they would fill with
    // winding -1.
    val near = b.filter { bounds(listOf(it)).overlaps(ab) }
    return oriented(a, 1f) + oriented(near, -1f)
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
