package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.PathOperation
import org.melmevik.compose.render.PolyPath

/** A Compose [Path] kept as flattened contours; it is also the [PolyPath] the renderer fills. */
internal class PolyComposePath : Path, PolyPath {
    override var fillType: PathFillType = PathFillType.NonZero
    override val isConvex: Boolean get() = throw NotImplementedError("issue 4")
    override val isEmpty: Boolean get() = throw NotImplementedError("issue 4")
    override val evenOdd: Boolean get() = fillType == PathFillType.EvenOdd
    val roundRect: RoundRect? get() = throw NotImplementedError("issue 4")
    val plainRect: Rect? get() = throw NotImplementedError("issue 4")

    fun allContours(): List<FloatArray> = throw NotImplementedError("issue 4")
    fun closedAt(i: Int): Boolean = throw NotImplementedError("issue 4")
    override fun visit(visitor: PolyPath.Visitor): Unit = throw NotImplementedError("issue 4")

    override fun moveTo(x: Float, y: Float): Unit = throw NotImplementedError("issue 4")
    override fun relativeMoveTo(dx: Float, dy: Float): Unit = throw NotImplementedError("issue 4")
    override fun lineTo(x: Float, y: Float): Unit = throw NotImplementedError("issue 4")
    override fun relativeLineTo(dx: Float, dy: Float): Unit = throw NotImplementedError("issue 4")
    @Deprecated("Use quadraticTo", replaceWith = ReplaceWith("quadraticTo(x1, y1, x2, y2)"))
    override fun quadraticBezierTo(x1: Float, y1: Float, x2: Float, y2: Float): Unit = throw NotImplementedError("issue 4")
    @Deprecated("Use relativeQuadraticTo", replaceWith = ReplaceWith("relativeQuadraticTo(dx1, dy1, dx2, dy2)"))
    override fun relativeQuadraticBezierTo(dx1: Float, dy1: Float, dx2: Float, dy2: Float): Unit = throw NotImplementedError("issue 4")
    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float): Unit = throw NotImplementedError("issue 4")
    override fun relativeCubicTo(dx1: Float, dy1: Float, dx2: Float, dy2: Float, dx3: Float, dy3: Float): Unit = throw NotImplementedError("issue 4")
    override fun arcTo(rect: Rect, startAngleDegrees: Float, sweepAngleDegrees: Float, forceMoveTo: Boolean): Unit = throw NotImplementedError("issue 4")
    override fun addRect(rect: Rect): Unit = throw NotImplementedError("issue 4")
    override fun addRect(rect: Rect, direction: Path.Direction): Unit = throw NotImplementedError("issue 4")
    override fun addOval(oval: Rect, direction: Path.Direction): Unit = throw NotImplementedError("issue 4")
    override fun addRoundRect(roundRect: RoundRect, direction: Path.Direction): Unit = throw NotImplementedError("issue 4")
    override fun addOval(oval: Rect): Unit = throw NotImplementedError("issue 4")
    override fun addArcRad(oval: Rect, startAngleRadians: Float, sweepAngleRadians: Float): Unit = throw NotImplementedError("issue 4")
    override fun addArc(oval: Rect, startAngleDegrees: Float, sweepAngleDegrees: Float): Unit = throw NotImplementedError("issue 4")
    override fun addRoundRect(roundRect: RoundRect): Unit = throw NotImplementedError("issue 4")
    override fun addPath(path: Path, offset: Offset): Unit = throw NotImplementedError("issue 4")
    override fun close(): Unit = throw NotImplementedError("issue 4")
    override fun reset(): Unit = throw NotImplementedError("issue 4")
    override fun translate(offset: Offset): Unit = throw NotImplementedError("issue 4")
    override fun getBounds(): Rect = throw NotImplementedError("issue 4")
    override fun op(path1: Path, path2: Path, operation: PathOperation): Boolean = throw NotImplementedError("issue 4")
}
