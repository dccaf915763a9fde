/*
 * Records Compose canvas calls as closures over a PolyCanvas so they can be played back later,
 * onto any PolyCanvas. Draw methods copy the caller's Paint, Path, Matrix and point data before
 * queueing, so the recording holds values that the caller cannot change afterwards. Rects drawn
 * with a masking paint are not drawn; they are stored as MaskOp entries. Replay first opens one
 * fade layer per MaskOp and then runs every op in recording order, optionally diverting DynamicOps
 * to a callback. Skew, vertices and Z toggles record nothing.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

internal class RecordingCanvas : PolyDrawCanvas {
    /**
     * Ops in recording order. MaskOp entries sit in the same list, so their position also decides
     * when they run during replay.
     */
    val ops = ArrayList<(PolyCanvas) -> Unit>()

    override fun polyOp(op: (PolyCanvas) -> Unit) {
        ops += op
    }

    /** Plays back every recorded op onto [canvas]. */
    fun replay(canvas: PolyCanvas) = replay(canvas, null)

    /**
     * Plays back the recorded ops onto [canvas]; when [dynamic] is given, [DynamicOp]s are handed
     * to it instead of being drawn.
     */
    internal fun replay(canvas: PolyCanvas, dynamic: ((DynamicOp) -> Unit)?) {
        // Open a fade layer for each mask op, last recorded first.
        for (i in ops.lastIndex downTo 0) {
            (ops[i] as? MaskOp)?.let { canvas.renderer.saveLayerFade(it.fade) }
        }
        // All fade layers are open before the first op runs. For example, ops [save, maskA, draw,
        // maskB] call saveLayerFade for B, then A, and then run save, maskA, draw and maskB in
        // that order. When dynamic is null, DynamicOps are drawn like any other op.
        for (op in ops) {
            if (dynamic != null && op is DynamicOp) dynamic(op) else op(canvas)
        }
    }

    // Snapshot caller-owned Paint-based resources. Callers can re-use a Paint or Path after the
    // draw call returns while the queued op runs later.
    private fun Paint.snap(): PolyPaint = (this as PolyPaint).copy()

    /**
     * These take no caller-owned objects, so the closure can capture its arguments directly.
     */
    override fun save() = polyOp { it.save() }
    override fun restore() = polyOp { it.restore() }
    override fun saveLayer(bounds: Rect, paint: Paint) {
        // The cast in snap means a Paint that is not a PolyPaint fails here, when the call is
        // recorded, not later during replay.
        val snapped = paint.snap()
        polyOp { it.saveLayer(bounds, snapped) }
    }

    override fun translate(dx: Float, dy: Float) = polyOp { it.translate(dx, dy) }
    override fun scale(sx: Float, sy: Float) = polyOp { it.scale(sx, sy) }
    override fun rotate(degrees: Float) = polyOp { it.rotate(degrees) }
    /**
     * Dropped, so replayed output has no skew applied.
     */
    override fun skew(sx: Float, sy: Float) { /* not recorded */
    }

    override fun concat(matrix: Matrix) {
        // Copies the values array, so later edits to the caller's Matrix do not change the queued
        // concat.
        val copy = Matrix(matrix.values.copyOf())
        polyOp { it.concat(copy) }
    }

    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: ClipOp) =
        polyOp { it.clipRect(left, top, right, bottom, clipOp) }

    override fun clipPath(path: Path, clipOp: ClipOp) {
        val copy = path.copyPath()
        polyOp { it.clipPath(copy, clipOp) }
    }

    override fun drawLine(p1: Offset, p2: Offset, paint: Paint) {
        val snapped = paint.snap()
        polyOp { it.drawLine(p1, p2, snapped) }
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        // A masking paint never produces a rect draw. It adds a MaskOp only when fadeMask returns
        // non-null; otherwise the call records nothing.
        if (paint.masks()) {
            paint.fadeMask()?.let { ops += MaskOp(it) } // deferred masked fade -> offscreen layer
            return
        }
        val snapped = paint.snap()
        polyOp { it.drawRect(left, top, right, bottom, snapped) }
    }

    override fun drawRoundRect(
        left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float, paint: Paint
    ) {
        val snapped = paint.snap()
        polyOp { it.drawRoundRect(left, top, right, bottom, radiusX, radiusY, snapped) }
    }

    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        val snapped = paint.snap()
        polyOp { it.drawOval(left, top, right, bottom, snapped) }
    }

    override fun drawCircle(center: Offset, radius: Float, paint: Paint) {
        val snapped = paint.snap()
        polyOp { it.drawCircle(center, radius, snapped) }
    }

    override fun drawArc(
        left: Float, top: Float, right: Float, bottom: Float,
        startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint
    ) {
        val snapped = paint.snap()
        polyOp { it.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, snapped) }
    }

    override fun drawPath(path: Path, paint: Paint) {
        val snapped = paint.snap()
        val copy = path.copyPath()
        polyOp { it.drawPath(copy, snapped) }
    }

    override fun drawImage(image: ImageBitmap, topLeftOffset: Offset, paint: Paint) {
        val snapped = paint.snap()
        // Only the paint is snapshotted; the bitmap is captured by reference.
        polyOp { it.drawImage(image, topLeftOffset, snapped) }
    }

    override fun drawImageRect(
        image: ImageBitmap,
        srcOffset: IntOffset, srcSize: IntSize,
        dstOffset: IntOffset, dstSize: IntSize,
        paint: Paint
    ) {
        val snapped = paint.snap()
        polyOp { it.drawImageRect(image, srcOffset, srcSize, dstOffset, dstSize, snapped) }
    }

    override fun drawPoints(pointMode: PointMode, points: List<Offset>, paint: Paint) {
        val snapped = paint.snap()
        // Copies the list, so the caller can change or reuse its list once this returns.
        val copy = points.toList()
        polyOp { it.drawPoints(pointMode, copy, snapped) }
    }

    override fun drawRawPoints(pointMode: PointMode, points: FloatArray, paint: Paint) {
        val snapped = paint.snap()
        // Copies the float array for the same reason.
        val copy = points.copyOf()
        polyOp { it.drawRawPoints(pointMode, copy, snapped) }
    }

    /**
     * Vertices are not recorded and do not appear in playback.
     */
    override fun drawVertices(vertices: Vertices, blendMode: BlendMode, paint: Paint) {
        // no-op
    }

    override fun enableZ() {
        // no-op
    }

    override fun disableZ() {
        // no-op
    }

    /**
     * Copies the control points and fill type of caller-owned Compose path.
     */
    private fun Path.copyPath(): Path {
        val path = PolyComposePath()
        // Sets the fill type before adding contours, then addPath at Offset.Zero copies the points
        // without moving them.
        path.fillType = fillType
        path.addPath(this, Offset.Zero)
        return path
    }
}
