package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.translate
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.PathOperation
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.melmevik.compose.render.PolyPath

/** A Compose [Path] kept as flattened contours; it is also the [PolyPath] the renderer fills. */
internal class PolyComposePath : Path, PolyPath {
    override var fillType: PathFillType = PathFillType.NonZero

    // Contours of x, y pairs, curves already flattened, with a closed flag each. A moveTo only
    // moves the pen: a contour starts at the first segment drawn after it, so none is empty.
    private val contours = ArrayList<FloatArrayList>()
    private val closed = ArrayList<Boolean>()
    private var cur: FloatArrayList? = null
    private var lastX = 0f
    private var lastY = 0f
    private var startX = 0f
    private var startY = 0f
    // Whether a moveTo was made since the last reset, so an arc may join the pen with a line.
    private var moved = false

    /** The round rect this path is, while it is exactly one [addRoundRect]; null otherwise. */
    var roundRect: RoundRect? = null
        private set

    /** The rect this path is, while it is exactly one [addRect]; null otherwise. */
    var plainRect: Rect? = null
        private set

    override val isConvex: Boolean get() = convex(allContours()) != null
    override val isEmpty: Boolean get() = contours.isEmpty()
    override val evenOdd: Boolean get() = fillType == PathFillType.EvenOdd

    /** A copy of every contour, as flat x, y pairs; index i lines up with [closedAt]. */
    fun allContours(): List<FloatArray> = contours.map { it.toArray() }

    fun closedAt(i: Int): Boolean = closed[i]

    override fun visit(visitor: PolyPath.Visitor) {
        for ((i, c) in allContours().withIndex()) {
            visitor.moveTo(c[0], c[1])
            for (k in 2 until c.size step 2) visitor.lineTo(c[k], c[k + 1])
            if (closed[i]) visitor.close()
        }
    }

    /** The open contour, started at the pen when there is none. Any edit drops the shape markers. */
    private fun open(): FloatArrayList {
        roundRect = null
        plainRect = null
        cur?.let { return it }
        startX = lastX
        startY = lastY
        return FloatArrayList().also {
            it.add(lastX, lastY)
            contours.add(it)
            closed.add(false)
            cur = it
        }
    }

    private fun to(x: Float, y: Float) {
        open().add(x, y)
        lastX = x
        lastY = y
    }

    /** A whole closed contour; the shape markers are set only when it is the first thing added. */
    private fun addClosed(points: FloatArray, rr: RoundRect? = null, rect: Rect? = null) {
        val first = contours.isEmpty()
        cur = null
        lastX = points[0]
        lastY = points[1]
        val c = open()
        for (k in 2 until points.size step 2) c.add(points[k], points[k + 1])
        close()
        if (first) {
            roundRect = rr
            plainRect = rect
        }
    }

    override fun moveTo(x: Float, y: Float) {
        roundRect = null
        plainRect = null
        moved = true
        cur = null
        lastX = x
        lastY = y
    }

    override fun relativeMoveTo(dx: Float, dy: Float) = moveTo(lastX + dx, lastY + dy)

    override fun lineTo(x: Float, y: Float) = to(x, y)

    override fun relativeLineTo(dx: Float, dy: Float) = lineTo(lastX + dx, lastY + dy)

    @Deprecated("Use quadraticTo", replaceWith = ReplaceWith("quadraticTo(x1, y1, x2, y2)"))
    override fun quadraticBezierTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        val x0 = lastX
        val y0 = lastY
        // The chord error of n segments is at most |p0 - 2 p1 + p2| / (4 n²).
        val n = segments(hypot(x0 - 2 * x1 + x2, y0 - 2 * y1 + y2) / 4f)
        for (i in 1..n) {
            val t = i.toFloat() / n
            val u = 1 - t
            to(u * u * x0 + 2 * u * t * x1 + t * t * x2, u * u * y0 + 2 * u * t * y1 + t * t * y2)
        }
    }

    @Deprecated("Use relativeQuadraticTo", replaceWith = ReplaceWith("relativeQuadraticTo(dx1, dy1, dx2, dy2)"))
    @Suppress("DEPRECATION")
    override fun relativeQuadraticBezierTo(dx1: Float, dy1: Float, dx2: Float, dy2: Float) =
        quadraticBezierTo(lastX + dx1, lastY + dy1, lastX + dx2, lastY + dy2)

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        val x0 = lastX
        val y0 = lastY
        // The chord error of n segments is at most 3/4 of the larger second difference over n².
        val d = max(hypot(x0 - 2 * x1 + x2, y0 - 2 * y1 + y2), hypot(x1 - 2 * x2 + x3, y1 - 2 * y2 + y3))
        val n = segments(d * 0.75f)
        for (i in 1..n) {
            val t = i.toFloat() / n
            val u = 1 - t
            val a = u * u * u
            val b = 3 * u * u * t
            val c = 3 * u * t * t
            val e = t * t * t
            to(a * x0 + b * x1 + c * x2 + e * x3, a * y0 + b * y1 + c * y2 + e * y3)
        }
    }

    override fun relativeCubicTo(dx1: Float, dy1: Float, dx2: Float, dy2: Float, dx3: Float, dy3: Float) =
        cubicTo(lastX + dx1, lastY + dy1, lastX + dx2, lastY + dy2, lastX + dx3, lastY + dy3)

    /** Joins the arc to the pen with a line, or starts a new contour at its first point. */
    override fun arcTo(rect: Rect, startAngleDegrees: Float, sweepAngleDegrees: Float, forceMoveTo: Boolean) {
        val pts = arcPoints(rect, startAngleDegrees, sweepAngleDegrees)
        // As in Skia, only an empty path or forceMoveTo moves; otherwise a line leads to the arc.
        if (forceMoveTo || (contours.isEmpty() && !moved)) moveTo(pts[0], pts[1])
        for (k in 0 until pts.size step 2) {
            // No zero-length line to a first point the pen is already on.
            if (k == 0 && pts[0] == lastX && pts[1] == lastY) continue
            to(pts[k], pts[k + 1])
        }
    }

    override fun addRect(rect: Rect) = addRect(rect, Path.Direction.CounterClockwise)

    override fun addRect(rect: Rect, direction: Path.Direction) = addClosed(directed(floatArrayOf(
        rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom,
    ), direction), rect = rect)

    /** Starts at the right end of the horizontal axis, as Skia does. */
    override fun addOval(oval: Rect, direction: Path.Direction) {
        val pts = arcPoints(oval, 0f, 360f)
        addClosed(directed(pts.copyOf(pts.size - 2), direction))
    }

    override fun addOval(oval: Rect) = addOval(oval, Path.Direction.CounterClockwise)

    override fun addRoundRect(roundRect: RoundRect, direction: Path.Direction) {
        val r = roundRect
        val tr = r.topRightCornerRadius
        val br = r.bottomRightCornerRadius
        val bl = r.bottomLeftCornerRadius
        val tl = r.topLeftCornerRadius
        // Radii too large for a side are scaled down together, as Skia does.
        fun fit(side: Float, a: Float, b: Float) = if (a + b > side) side / (a + b) else 1f
        val k = minOf(fit(r.width, tl.x, tr.x), fit(r.width, bl.x, br.x), fit(r.height, tl.y, bl.y), fit(r.height, tr.y, br.y))
        val out = FloatArrayList()
        // A quarter ellipse inside the corner (x, y); sx and sy point from its centre to the corner.
        fun corner(x: Float, y: Float, rx: Float, ry: Float, sx: Float, sy: Float, start: Float) {
            if (rx <= 0f || ry <= 0f) return out.add(x, y)
            val cx = x - sx * rx
            val cy = y - sy * ry
            val a = arcPoints(Rect(cx - rx, cy - ry, cx + rx, cy + ry), start, 90f)
            for (i in 0 until a.size step 2) out.add(a[i], a[i + 1])
        }
        // Clockwise from the top edge's right end.
        corner(r.right, r.top, tr.x * k, tr.y * k, 1f, -1f, 270f)
        corner(r.right, r.bottom, br.x * k, br.y * k, 1f, 1f, 0f)
        corner(r.left, r.bottom, bl.x * k, bl.y * k, -1f, 1f, 90f)
        corner(r.left, r.top, tl.x * k, tl.y * k, -1f, -1f, 180f)
        addClosed(directed(out.toArray(), direction), rr = roundRect)
    }

    override fun addRoundRect(roundRect: RoundRect) = addRoundRect(roundRect, Path.Direction.CounterClockwise)

    override fun addArcRad(oval: Rect, startAngleRadians: Float, sweepAngleRadians: Float) =
        addArc(oval, Math.toDegrees(startAngleRadians.toDouble()).toFloat(), Math.toDegrees(sweepAngleRadians.toDouble()).toFloat())

    /** A new open contour along the arc; a full turn or more adds the closed oval. */
    override fun addArc(oval: Rect, startAngleDegrees: Float, sweepAngleDegrees: Float) {
        if (abs(sweepAngleDegrees) >= 360f) addOval(oval, Path.Direction.Clockwise)
        else arcTo(oval, startAngleDegrees, sweepAngleDegrees, true)
    }

    /** Appends copies of [path]'s contours moved by [offset]; an empty path also takes its shape. */
    override fun addPath(path: Path, offset: Offset) {
        val src = path as PolyComposePath
        val empty = contours.isEmpty()
        val rr = src.roundRect
        val pr = src.plainRect
        val flags = src.closed.toList()
        for ((i, c) in src.allContours().withIndex()) {
            contours.add(FloatArrayList().also {
                for (k in 0 until c.size step 2) it.add(c[k], c[k + 1])
                it.offset(offset.x, offset.y)
            })
            closed.add(flags[i])
        }
        cur = null
        roundRect = if (empty) rr?.translate(offset) else null
        plainRect = if (empty) pr?.translate(offset) else null
        contours.lastOrNull()?.toArray()?.let { lastX = it[it.size - 2]; lastY = it[it.size - 1] }
    }

    override fun close() {
        if (cur == null) return
        closed[closed.lastIndex] = true
        cur = null
        // The pen goes back to the contour's start, where the next contour begins.
        lastX = startX
        lastY = startY
    }

    /** Keeps [fillType]. */
    override fun reset() {
        contours.clear()
        closed.clear()
        cur = null
        moved = false
        roundRect = null
        plainRect = null
        lastX = 0f
        lastY = 0f
    }

    override fun translate(offset: Offset) {
        for (c in contours) c.offset(offset.x, offset.y)
        roundRect = roundRect?.translate(offset)
        plainRect = plainRect?.translate(offset)
        lastX += offset.x
        lastY += offset.y
        startX += offset.x
        startY += offset.y
    }

    /** Maps every point; the shape markers are dropped, as the result may be rotated. */
    override fun transform(matrix: Matrix) {
        val all = allContours()
        for ((i, c) in all.withIndex()) {
            val m = FloatArrayList()
            for (k in 0 until c.size step 2) matrix.map(Offset(c[k], c[k + 1])).let { m.add(it.x, it.y) }
            contours[i] = m
        }
        if (cur != null) cur = contours.last()
        roundRect = null
        plainRect = null
        matrix.map(Offset(lastX, lastY)).let { lastX = it.x; lastY = it.y }
        matrix.map(Offset(startX, startY)).let { startX = it.x; startY = it.y }
    }

    override fun getBounds(): Rect = bounds(allContours())

    /** Replaces this path with the result; [path1] or [path2] may be this path. */
    override fun op(path1: Path, path2: Path, operation: PathOperation): Boolean {
        val (rings, fill) = pathOp(path1 as PolyComposePath, path2 as PolyComposePath, operation)
        reset()
        for (r in rings) addClosed(r)
        roundRect = null
        plainRect = null
        fillType = fill
        return true
    }

    /** Points along the ellipse in [rect] from [start] through [sweep] degrees, both ends included. */
    private fun arcPoints(rect: Rect, start: Float, sweep: Float): FloatArray {
        val rx = rect.width / 2f
        val ry = rect.height / 2f
        val r = max(abs(rx), abs(ry))
        // Steps short enough that no chord strays more than TOLERANCE from the curve.
        val step = if (r > TOLERANCE) 2 * acos(1 - TOLERANCE / r) else Math.PI.toFloat() / 2
        val rad = Math.toRadians(sweep.toDouble()).toFloat()
        val n = ceil(abs(rad) / step).toInt().coerceIn(1, MAX_SEGMENTS)
        val a0 = Math.toRadians(start.toDouble()).toFloat()
        val cx = rect.center.x
        val cy = rect.center.y
        return FloatArray((n + 1) * 2) {
            val a = a0 + rad * (it / 2) / n
            if (it % 2 == 0) cx + rx * cos(a) else cy + ry * sin(a)
        }
    }

    /** Segments for a curve whose chord error is [e] / n². */
    private fun segments(e: Float): Int = ceil(sqrt(e / TOLERANCE)).toInt().coerceIn(1, MAX_SEGMENTS)

    /** Clockwise points unchanged; counter-clockwise ones reversed, keeping the first point first. */
    private fun directed(pts: FloatArray, direction: Path.Direction): FloatArray {
        if (direction == Path.Direction.Clockwise) return pts
        val n = pts.size / 2
        return FloatArray(pts.size) { pts[((n - it / 2) % n) * 2 + it % 2] }
    }

    private companion object {
        // Largest distance, in path units, between a curve and its flattened chords.
        const val TOLERANCE = 0.05f
        const val MAX_SEGMENTS = 256
    }
}
