package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.PathSegment
import kotlin.math.PI
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ComposePathTest {
    private fun assertNear(expected: Offset, actual: Offset, tol: Float = 1e-3f) =
        assertTrue((expected - actual).getDistance() <= tol, "expected $expected, got $actual")

    /** Whether [path] filled in red covers each of [points] (pixel centres). */
    private fun fills(path: Path, points: List<Offset>): List<Boolean> {
        val img = composeImage(40, 40) { drawPath(path, Color.Red) }
        return points.map { img.at(it.x.toInt(), it.y.toInt()) ushr 24 > 128 }
    }

    private fun rect(l: Float, t: Float, r: Float, b: Float, dir: Path.Direction = Path.Direction.CounterClockwise) =
        Path().apply { addRect(Rect(l, t, r, b), dir) }

    @Test
    fun pathMeasureIteratorAndBooleanOps() {
        PolyCompose.install()
        val l = Path().apply { moveTo(0f, 0f); lineTo(30f, 0f); lineTo(30f, 40f) }
        val m = PathMeasure()
        m.setPath(l, false)
        assertEquals(70f, m.length, 1e-3f)
        assertNear(Offset(30f, 10f), m.getPosition(40f))
        assertNear(Offset(0f, 1f), m.getTangent(40f))
        val seg = Path()
        assertTrue(m.getSegment(20f, 50f, seg, true))
        assertEquals(
            listOf(PathSegment.Type.Move, PathSegment.Type.Line, PathSegment.Type.Line),
            seg.iterator().asSequence().map { it.type }.toList(),
        )
        assertContentEquals(floatArrayOf(30f, 0f, 30f, 20f), seg.iterator().asSequence().last().points)
        // A closed rect iterates back to its start before the close.
        val types = rect(0f, 0f, 10f, 10f).iterator().asSequence().map { it.type }.toList()
        assertEquals(listOf(PathSegment.Type.Move) + List(4) { PathSegment.Type.Line } + PathSegment.Type.Close, types)

        val a = Path().apply { addOval(Rect(Offset(14f, 20f), 12f)) }
        val b = Path().apply { addOval(Rect(Offset(26f, 20f), 12f)) }
        val aOnly = Offset(7f, 20f)
        val both = Offset(20f, 20f)
        val bOnly = Offset(33f, 20f)
        val expected = mapOf(
            PathOperation.Union to listOf(true, true, true),
            PathOperation.Difference to listOf(true, false, false),
            PathOperation.ReverseDifference to listOf(false, false, true),
            PathOperation.Intersect to listOf(false, true, false),
            PathOperation.Xor to listOf(true, false, true),
        )
        for ((op, want) in expected) assertEquals(want, fills(Path.combine(op, a, b), listOf(aOnly, both, bOnly)), "$op")
    }

    @Test
    fun pathMeasureWalksClosedContoursThroughTheClosingEdge() {
        PolyCompose.install()
        val m = PathMeasure()
        val tri = Path().apply { moveTo(0f, 0f); lineTo(30f, 0f); lineTo(30f, 40f); close() }
        m.setPath(tri, false)
        assertEquals(120f, m.length, 1e-3f)
        // 10 units back from the end lies on the closing edge, heading for the start.
        assertNear(Offset(6f, 8f), m.getPosition(110f))
        assertNear(Offset(-0.6f, -0.8f), m.getTangent(110f))
        val seg = Path()
        m.getSegment(60f, 115f, seg, true)
        assertContentEquals(floatArrayOf(30f, 40f, 3f, 4f), seg.iterator().asSequence().last().points, "segment crosses into the closing edge")
        // An open path measures its closing edge only when forced.
        val open = Path().apply { moveTo(0f, 0f); lineTo(30f, 0f); lineTo(30f, 40f) }
        m.setPath(open, true)
        assertEquals(120f, m.length, 1e-3f)
        // A contour of no length is passed over for the next one; a circle is flattened closely.
        val circle = Path().apply { moveTo(5f, 5f); lineTo(5f, 5f); addOval(Rect(Offset(20f, 20f), 10f)) }
        m.setPath(circle, false)
        assertEquals((2 * PI * 10).toFloat(), m.length, 0.2f)
        assertNear(Offset(30f, 20f), m.getPosition(0f))
        // Distances past either end clamp to the ends.
        assertNear(m.getPosition(0f), m.getPosition(-5f))
        assertFalse(m.getSegment(80f, 90f, Path(), true))
    }

    @Test
    fun pathOpOrientsOperandsSoWindingAddsUp() {
        PolyCompose.install()
        val cw = rect(4f, 4f, 24f, 24f, Path.Direction.Clockwise)
        val ccw = rect(16f, 16f, 36f, 36f)
        val points = listOf(Offset(8f, 8f), Offset(20f, 20f), Offset(32f, 32f))
        // Opposite windings would cancel in the overlap; the union keeps it filled.
        assertEquals(listOf(true, true, true), fills(Path.combine(PathOperation.Union, cw, ccw), points))
        // A hole wound like its outer ring still cuts it.
        val inner = rect(10f, 10f, 18f, 18f, Path.Direction.Clockwise)
        assertEquals(listOf(true, false, false), fills(Path.combine(PathOperation.Difference, cw, inner), listOf(Offset(6f, 6f), Offset(14f, 14f), Offset(32f, 32f))))
        // A concave outer ring keeps its own shape; a hole wholly outside it is dropped, not filled.
        val ell = Path().apply { moveTo(2f, 2f); lineTo(20f, 2f); lineTo(20f, 8f); lineTo(8f, 8f); lineTo(8f, 20f); lineTo(2f, 20f); close() }
        val far = rect(28f, 28f, 36f, 36f)
        assertEquals(listOf(true, false, false), fills(Path.combine(PathOperation.Difference, ell, far), listOf(Offset(4f, 4f), Offset(14f, 14f), Offset(32f, 32f))))
        // A hole reaching out of a concave ring cuts it where they overlap and fills nothing outside it.
        val cut = rect(5f, 5f, 14f, 14f)
        assertEquals(listOf(true, false, false, true), fills(Path.combine(PathOperation.Difference, ell, cut), listOf(Offset(3f, 3f), Offset(6f, 6f), Offset(12f, 12f), Offset(16f, 4f))))
        // A concave hole in the ring's own bounds but outside the ring is dropped too.
        val notch = Path().apply { moveTo(12f, 12f); lineTo(18f, 12f); lineTo(15f, 14f); lineTo(18f, 18f); lineTo(12f, 18f); close() }
        assertEquals(listOf(true, false), fills(Path.combine(PathOperation.Difference, ell, notch), listOf(Offset(4f, 4f), Offset(13f, 16f))))
        // The result replaces the receiver even when it is an operand.
        val p = rect(4f, 4f, 24f, 24f)
        p.op(p, ccw, PathOperation.Intersect)
        assertEquals(Rect(16f, 16f, 24f, 24f), p.getBounds())
    }
}
