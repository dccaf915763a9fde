/*
 * Measures only the first contour of a PolyComposePath that has positive length, treating it as
 * straight lines between its points. setPath builds a table of cumulative distances; the query
 * methods find a segment with segmentEnd and interpolate inside it with at. Point indices wrap in
 * x and y, so the extra last index of a closed contour lands on the first point.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

internal class PolyPathMeasure() : PathMeasure {
    private var pts : FloatArray = FloatArray(0); private var count = 0
    private var dist: FloatArray = FloatArray(0); override var length = 0f; private set

    override fun setPath(path: Path?, forceClosed: Boolean) {
        count = 0; length = 0f
        val p = (path as PolyComposePath?) ?: return
        for ((i, c) in p.allContours().withIndex()) {
            val n = c.size / 2 + if (forceClosed || p.closedAt(i)) 1 else 0 // +1 = close
            // dist[0] is never written, so it stays 0 in both fresh and reused arrays.
            if (dist.size < n) dist = FloatArray(n)
            pts = c
            for (i in 1 until n) dist[i] = dist[i - 1] + hypot(x(i) - x(i - 1), y(i) - y(i - 1))
            // Zero-length contours are skipped. If every contour is skipped, count and length stay
            // 0 and the queries return nothing.
            if (dist[n - 1] > 0f) { count = n; length = dist[n - 1]; break }
        }
    }

    override fun getSegment(startDistance: Float, stopDistance: Float, destination: Path, startWithMoveTo: Boolean): Boolean {
        val lo = max(startDistance, 0f)
        val hi = min(stopDistance, length)
        if (!(lo < hi)) return false
        val a = segmentEnd(lo)
        val b = segmentEnd(hi)
        if (startWithMoveTo) { val q = at(a, lo); destination.moveTo(q.x, q.y) }
        // Vertices at exactly lo are skipped so the start point is not repeated. For points
        // (0,0),(3,0),(3,4) and the range 1..5, this gives moveTo(1,0), lineTo(3,0), lineTo(3,2).
        for (i in a until b) if (dist[i] > lo) destination.lineTo(x(i), y(i))
        val q = at(b, hi); destination.lineTo(q.x, q.y)
        return true
    }

    override fun getPosition(distance: Float): Offset =
        if (count == 0) Offset.Unspecified
        else at(segmentEnd(distance.coerceIn(0f, length)), distance.coerceIn(0f, length))

    override fun getTangent(distance: Float): Offset {
        if (count == 0) return Offset.Unspecified
        val i = segmentEnd(distance.coerceIn(0f, length)); val seg = dist[i] - dist[i - 1]
        // Dividing by the segment length makes the tangent a unit vector.
        return Offset((x(i) - x(i - 1)) / seg, (y(i) - y(i - 1)) / seg)
    }

    private fun x(i: Int) = pts[2 * i % pts.size]
    private fun y(i: Int) = pts[(2 * i + 1) % pts.size]
    /**
     * Scans forward for the first point whose distance reaches d, skipping leading zero distances
     * and stopping at the last point.
     */
    private fun segmentEnd(d: Float): Int {
        var i = 1
        while (i < count - 1 && (dist[i] < d || dist[i] == 0f)) i++
        return i
    }
    private fun at(i: Int, d: Float): Offset {
        val t = (d - dist[i - 1]) / (dist[i] - dist[i - 1])
        val x1 = x(i - 1) + (x(i) - x(i - 1)) * t
        val y1 = y(i - 1) + (y(i) - y(i - 1)) * t
       return Offset(x1, y1)
    }
}
