/*
 * Turns each Compose canvas call directly into PolyRenderer calls, together with the bitmap, dash
 * and clip helpers those calls need. Shape calls go to box for rects, round rects and circles, to
 * stroke for polylines, or to the renderer's path fills. Image calls go through image, which
 * recolours and blurs bitmaps using weakly keyed caches guarded by synchronized. Every draw runs
 * inside drawing, so a Clear paint erases on a BitmapRenderer. Paints with DstIn or Modulate are
 * dropped, because nothing already drawn can be masked. The top-level imageBlur is shared state
 * that every later image draw reads.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.isSimple
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.FilterQuality as ComposeFilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

import org.melmevik.compose.render.FilterQuality
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyFade
import org.melmevik.compose.render.PolyShadow
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.RenderContext

/**
 * The recoloured bitmap for each source bitmap, keyed by the matrix's 20 values as a List so that
 * equal matrices share one entry. Weak keys let an entry go once its source bitmap is unreachable.
 */
private val recolorCache = WeakHashMap<PolyBitmap, MutableMap<List<Float>, PolyBitmap>>()
/**
 * The result of isWhite, stored once per bitmap.
 */
private val whiteCache = WeakHashMap<PolyBitmap, Boolean>()

/**
 * Pixels are 4 bytes in RGBA order. A pixel passes if its alpha is 0 or if R, G and B are all -1
 * as a signed byte, which is 255. An empty pixel array counts as white.
 */
internal fun isWhite(bitmap: PolyBitmap): Boolean = synchronized(whiteCache) {
    whiteCache.getOrPut(bitmap) {
        val px = bitmap.pixels
        (0 until px.size step 4).all { px[it + 3].toInt() == 0 || (px[it] == (-1).toByte() && px[it + 1] == (-1).toByte() && px[it + 2] == (-1).toByte()) }
    }
}

/** R=G=B=255 everywhere with alpha through = full white elements. */
private val WHITEN = ColorMatrix(
    floatArrayOf(
        0f, 0f, 0f, 0f, 255f,
        0f, 0f, 0f, 0f, 255f,
        0f, 0f, 0f, 0f, 255f,
        0f, 0f, 0f, 1f, 0f
    )
)

/**
 * Gaussian sigma, in pixels, applied to every bitmap drawn through image. Zero turns it off, and
 * blurred also skips any value below 0.25.
 */
var imageBlur = 0f

/**
 * Blurred copies, keyed by source bitmap and then by sigma in quarter pixels.
 */
private val blurCache = WeakHashMap<PolyBitmap, MutableMap<Int, PolyBitmap>>()

/** Gaussian approximation (3 premultiplied box blurs at the ideal radius).
 *  Cached per quantized sigma so it runs once per icon. */
internal fun blurred(bitmap: PolyBitmap, sigma: Float): PolyBitmap = synchronized(blurCache) {
    // Sigma 1.3 gives key 5, so all sigmas from 1.25 up to just under 1.5 share one blurred copy.
    // The return leaves blurred and hands back the original bitmap.
    val key = (sigma * 4f).toInt().let { if (it > 0) it else return bitmap } // <0.25px sigma: skip
    blurCache.getOrPut(bitmap) { HashMap() }.getOrPut(key) {
        val w = bitmap.width
        val h = bitmap.height
        val src = bitmap.pixels
        // premultiply so transparent neighbors' colors can't bleed in
        val buf = FloatArray(w * h * 4)
        for (i in 0 until w * h) {
            val a = (src[i * 4 + 3].toInt() and 0xFF) / 255f
            for (c in 0..2) buf[i * 4 + c] = (src[i * 4 + c].toInt() and 0xFF) * a
            buf[i * 4 + 3] = a * 255f
        }
        val tmp = FloatArray(buf.size)
        // For three box passes, the ideal box width is sqrt(12σ²/3 + 1) = sqrt(4σ² + 1). At σ = 5
        // this is about 10.05, giving radius 4; at σ = 2 it is about 4.12, and the radius
        // truncates to 1.
        val ideal = sqrt(4 * sigma * sigma + 1)
        repeat(3) {
            val r = ((ideal - 1) / 2f).toInt().coerceAtLeast(1)
            // Horizontal pass into tmp: each row is w pixels long, with 4 floats between pixels
            // and w*4 floats between rows.
            boxBlur(buf, tmp, w, h, r, 4, w * 4)
            // Vertical pass back into buf, with the strides swapped, so buf holds the result after
            // each of the three repeats.
            boxBlur(tmp, buf, h, w, r, w * 4, 4)
        }
        val out = ByteArray(src.size)
        for (i in 0 until w * h) {
            val a = buf[i * 4 + 3]
            // Fully transparent pixels keep the zero bytes of the new array.
            if (a <= 0f) continue
            // Dividing by alpha undoes the premultiply. For example, a stored 64 at alpha 127.5
            // gives 128.
            for (c in 0..2) out[i * 4 + c] = (buf[i * 4 + c] / (a / 255f)).toInt().coerceIn(0, 255).toByte()
            out[i * 4 + 3] = a.toInt().coerceIn(0, 255).toByte()
        }
        PolyBitmap(w, h, out)
    }
}

/**
 * A sliding-window mean of radius r along each line, run separately for each of the 4 channels.
 * Indices outside the line are clamped, so edge pixels repeat. After writing position i, the sum
 * adds the sample at i+r+1 and drops the one at i-r, so each output costs two updates whatever r
 * is.
 */
private fun boxBlur(src: FloatArray, dst: FloatArray, len: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
    val norm = 1f / (2 * r + 1)
    for (line in 0 until lines) {
        val base = line * lineStep
        for (c in 0..3) {
            var sum = 0f
            for (i in -r..r) sum += src[base + i.coerceIn(0, len - 1) * step + c]
            for (i in 0 until len) {
                dst[base + i * step + c] = sum * norm
                sum += src[base + (i + r + 1).coerceIn(0, len - 1) * step + c] -
                    src[base + (i - r).coerceIn(0, len - 1) * step + c]
            }
        }
    }
}

/** Linear color matrix, cached per (bitmap, matrix). */
private fun recolored(bitmap: PolyBitmap, matrix: ColorMatrix): PolyBitmap = synchronized(recolorCache) {
    val m = matrix.values
    // Each output channel i is row i of the 4×5 matrix applied to (r, g, b, a, 1) on a 0..255
    // scale, then clamped. With WHITEN, rows 0 to 2 always give 255 and row 3 copies alpha.
    recolorCache.getOrPut(bitmap) { HashMap() }.getOrPut(m.toList()) {
        val src = bitmap.pixels
        val out = ByteArray(src.size)
        for (o in 0 until src.size step 4) {
            val r = (src[o].toInt() and 0xFF).toFloat()
            val g = (src[o + 1].toInt() and 0xFF).toFloat()
            val b = (src[o + 2].toInt() and 0xFF).toFloat()
            val a = (src[o + 3].toInt() and 0xFF).toFloat()
            for (i in 0..3) {
                out[o + i] = (m[i * 5] * r + m[i * 5 + 1] * g + m[i * 5 + 2] * b + m[i * 5 + 3] * a + m[i * 5 + 4])
                    .toInt().coerceIn(0, 255).toByte()
            }
        }
        PolyBitmap(bitmap.width, bitmap.height, out)
    }
}

/** The fade of this paint's gradient shader, or null if it has none. */
internal fun Paint.fadeMask(): PolyFade? =
    (shader?.platformShader as? GradientShader)?.fade(alpha, blendMode == BlendMode.Modulate)

/**
 * True for the masking blend modes; the draw methods skip these paints.
 */
internal fun Paint.masks(): Boolean = blendMode == BlendMode.DstIn || blendMode == BlendMode.Modulate

/** Escape hatch: hand the body a live [RenderContext] for this frame, for
 *  drawing native shapes [DrawScope] can't express. */
fun DrawScope.drawPoly(block: RenderContext.() -> Unit) {
    (drawContext.canvas as? PolyDrawCanvas)?.polyOp(DynamicOp(block))
}

/** Clip to a compose [Path]: simple round rects and single polygons clip
 *  directly, anything else clips to the path's bounds. */
fun PolyRenderer.clipTo(path: Path) {
    // Any Path not built by this backend fails this cast.
    val p = path as PolyComposePath
    val rr = p.roundRect
    val contours = p.allContours()
    when {
        rr != null && rr.isSimple ->
            clipRRect(rr.left, rr.top, rr.width, rr.height, rr.topLeftCornerRadius.x)
        // A single-contour path that is not a plain rect clips as a polygon. Plain rects and paths
        // with several contours clip to their bounds.
        p.plainRect == null && contours.size == 1 -> clipPolygon(contours[0])
        else -> with(p.getBounds()) { clipRect(left, top, right - left, bottom - top) }
    }
}

/** A dashed polyline split into the "on" sub-paths, walking the intervals
 *  cyclically from the phase. */
internal fun dashes(c: FloatArray, closed: Boolean, e: DashEffect): List<FloatArray> {
    val iv = e.intervals
    val total = iv.sum()
    val n = c.size / 2
    // With fewer than two intervals, a non-positive total or fewer than two points, the polyline
    // comes back undashed as the same array.
    if (iv.size < 2 || total <= 0f || n < 2) return listOf(c)
    var k = 0
    // Maps the phase into [0, total) even when it is negative; phase -3 with total 10 gives 7.
    var pos = ((e.phase % total) + total) % total
    // Skips whole intervals. With intervals [4, 2] and phase 5: pos becomes 1 and k becomes 1, so
    // rem is 1 and the walk starts in a gap, since odd indices are off.
    while (pos >= iv[k]) { pos -= iv[k]; k = (k + 1) % iv.size }
    var rem = iv[k] - pos
    var on = k % 2 == 0
    val out = ArrayList<FloatArray>()
    var cur = FloatArrayList()
    if (on) cur.add(c[0], c[1])
    // A closed polyline also walks the segment from the last point back to the first.
    val last = if (closed) n else n - 1
    for (i in 0 until last) {
        val j = (i + 1) % n
        val ax = c[i * 2]
        val ay = c[i * 2 + 1]
        val bx = c[j * 2]
        val by = c[j * 2 + 1]
        val len = hypot(bx - ax, by - ay)
        var t = 0f
        // Each interval boundary inside this segment adds a cut point. That point ends the current
        // dash when one is on, or starts the next dash when a gap ends.
        while (len - t > rem) {
            t += rem
            val x = ax + (bx - ax) * t / len
            val y = ay + (by - ay) * t / len
            cur.add(x, y)
            if (on) {
                if (cur.size >= 4) out.add(cur.toArray())
                cur = FloatArrayList()
            }
            on = !on
            k = (k + 1) % iv.size
            rem = iv[k]
        }
        // The unused part of the interval carries into the next segment, so dashes run on around
        // corners.
        rem -= len - t
        if (on) cur.add(bx, by)
    }
    // Keeps a final dash that was still on when the points ran out.
    if (on && cur.size >= 4) out.add(cur.toArray())
    return out
}

/** A [PolyDrawCanvas] that draws each Compose call at once through the [context]'s renderer. */
class PolyCanvas(var context: RenderContext) : PolyDrawCanvas {
    /**
     * Wraps the renderer in a new RenderContext.
     */
    constructor(renderer: PolyRenderer) : this(RenderContext(renderer))

    val renderer: PolyRenderer get() = context.renderer

    /**
     * Runs the op at once against this canvas.
     */
    override fun polyOp(op: (PolyCanvas) -> Unit) = op(this)

    override fun save() = renderer.save()
    override fun restore() = renderer.restore()

    /** The bounds are only a hint; the layer carries the paint's alpha. */
    override fun saveLayer(bounds: Rect, paint: Paint) = renderer.saveLayerAlpha(paint.alpha)

    override fun translate(dx: Float, dy: Float) = renderer.translate(dx, dy)
    override fun scale(sx: Float, sy: Float) = renderer.scale(sx, sy)
    override fun rotate(degrees: Float) = renderer.rotate(degrees)

    /** The renderer has no shear. */
    override fun skew(sx: Float, sy: Float) {}

    /** Split into translate, rotate and scale; a shear is lost, a mirror kept on y. */
    override fun concat(matrix: Matrix) {
        // The values are Compose's column-major 4×4 matrix: v[12] and v[13] translate, and the
        // first two columns give the rotation and the scales. Mirroring x (v[0] = -1, v[5] = 1)
        // becomes a rotation of 180° and then scale(1, -1), which produces the same image.
        val v = matrix.values
        renderer.translate(v[12], v[13])
        renderer.rotate(Math.toDegrees(atan2(v[1], v[0]).toDouble()).toFloat())
        val det = v[0] * v[5] - v[1] * v[4]
        renderer.scale(hypot(v[0], v[1]), if (det < 0f) -hypot(v[4], v[5]) else hypot(v[4], v[5]))
    }

    /**
     * Difference cuts the rect out, and any other op intersects. Both convert
     * left/top/right/bottom into position and size.
     */
    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: ClipOp) =
        if (clipOp == ClipOp.Difference) renderer.clipOutRect(left, top, right - left, bottom - top)
        else renderer.clipRect(left, top, right - left, bottom - top)

    /** A difference clip works for a plain rect only and is ignored otherwise. */
    override fun clipPath(path: Path, clipOp: ClipOp) {
        // Intersect clips go through clipTo. Difference clips are handled only for a plain rect.
        if (clipOp == ClipOp.Intersect) return renderer.clipTo(path)
        (path as PolyComposePath).plainRect?.let { renderer.clipOutRect(it.left, it.top, it.width, it.height) }
    }

    override fun drawLine(p1: Offset, p2: Offset, paint: Paint) {
        val p = paint as PolyPaint
        // Nothing is drawn for a masking paint.
        if (p.masks()) return
        drawing(p) {
            // The single-segment line call is used only for butt caps with no dash and no shader.
            // Every other case goes through stroke, which handles caps, dashes and gradients.
            if (p.strokeCap == StrokeCap.Butt && p.pathEffect !is DashEffect && p.shader == null) {
                renderer.line(p1.x, p1.y, p2.x, p2.y, p.argb(), strokeWidth(p))
            } else {
                stroke(floatArrayOf(p1.x, p1.y, p2.x, p2.y), false, p)
            }
        }
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        box(left, top, right - left, bottom - top, 0f, paint as PolyPaint)

    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float, paint: Paint) =
        box(left, top, right - left, bottom - top, radiusX, paint as PolyPaint)

    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        // Equal width and height take the circle path through box.
        if (right - left == bottom - top) return drawCircle(Offset((left + right) / 2f, (top + bottom) / 2f), (right - left) / 2f, paint)
        drawPath(PolyComposePath().apply { addOval(Rect(left, top, right, bottom), Path.Direction.Clockwise) }, paint)
    }

    /**
     * A radius equal to half the side makes box draw a circle.
     */
    override fun drawCircle(center: Offset, radius: Float, paint: Paint) =
        box(center.x - radius, center.y - radius, radius * 2f, radius * 2f, radius, paint as PolyPaint)

    /** With [useCenter] a closed wedge; without, an open arc, filled across its chord. */
    override fun drawArc(left: Float, top: Float, right: Float, bottom: Float, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
        val path = PolyComposePath()
        // A wedge starts at the centre and is closed back to it. Without useCenter, forceMoveTo
        // makes the arc begin its own contour.
        if (useCenter) path.moveTo((left + right) / 2f, (top + bottom) / 2f)
        path.arcTo(Rect(left, top, right, bottom), startAngle, sweepAngle, !useCenter)
        if (useCenter) path.close()
        drawPath(path, paint)
    }

    override fun drawPath(path: Path, paint: Paint) {
        val p = path as PolyComposePath
        val pp = paint as PolyPaint
        val rr = p.roundRect
        // Simple round rects and plain rects skip path filling and draw through box.
        if (rr != null && rr.isSimple) return box(rr.left, rr.top, rr.width, rr.height, rr.topLeftCornerRadius.x, pp)
        p.plainRect?.let { return box(it.left, it.top, it.width, it.height, 0f, pp) }
        // A direct canvas cannot mask what is already drawn.
        if (pp.masks() || p.isEmpty) return
        val b = p.getBounds()
        drawing(pp) {
            when {
                // The shadow covers the path's bounds. It uses the round rect's top-left radius
                // when there is one, and square corners otherwise.
                pp.blur > 0f -> renderer.shadow(b.left, b.top, b.width, b.height, rr?.topLeftCornerRadius?.x ?: 0f, blurShadow(pp))
                // Each contour is stroked with its own closed flag.
                pp.style == PaintingStyle.Stroke -> p.allContours().forEachIndexed { i, c -> stroke(c, p.closedAt(i), pp) }
                else -> when (val s = pp.shader?.platformShader) {
                    is GradientShader -> faded(pp) { renderer.fillPathGradient(p, b.left, b.top, b.width, b.height, s.brushFor(b.left, b.top, b.width, b.height)) }
                    is MaskedShader -> faded(pp) {
                        // The layer fades what is drawn inside it by s.mask. The restore applies
                        // the mask to the gradient fill of s.color.
                        renderer.saveLayerFade(s.mask)
                        renderer.fillPathGradient(p, b.left, b.top, b.width, b.height, s.color.brushFor(b.left, b.top, b.width, b.height))
                        renderer.restore()
                    }
                    is ImageShader -> {
                        // The image is clipped to the path shape and the clip is then undone.
                        renderer.save()
                        renderer.clipTo(p)
                        shaderImage(s, b.left, b.top, b.width, b.height, pp)
                        renderer.restore()
                    }
                    else -> renderer.fillPath(p, pp.argb())
                }
            }
        }
    }

    override fun drawImage(image: ImageBitmap, topLeftOffset: Offset, paint: Paint) =
        image(image, 0, 0, image.width, image.height, topLeftOffset.x, topLeftOffset.y, image.width.toFloat(), image.height.toFloat(), paint)

    override fun drawImageRect(image: ImageBitmap, srcOffset: IntOffset, srcSize: IntSize, dstOffset: IntOffset, dstSize: IntSize, paint: Paint) =
        image(image, srcOffset.x, srcOffset.y, srcSize.width, srcSize.height,
            dstOffset.x.toFloat(), dstOffset.y.toFloat(), dstSize.width.toFloat(), dstSize.height.toFloat(), paint)

    /**
     * Flattens the offsets into x, y pairs.
     */
    override fun drawPoints(pointMode: PointMode, points: List<Offset>, paint: Paint) =
        drawRawPoints(pointMode, FloatArray(points.size * 2) { if (it % 2 == 0) points[it / 2].x else points[it / 2].y }, paint)

    /** Points are squares, or dots with a round cap; lines join each pair; a polygon joins them all. */
    override fun drawRawPoints(pointMode: PointMode, points: FloatArray, paint: Paint) {
        val p = paint as PolyPaint
        val sw = strokeWidth(p)
        drawing(p) {
            when (pointMode) {
                // The loop bound ignores a trailing odd value. Each point becomes a square of side
                // sw centred on it, or a circle when the cap is round.
                PointMode.Points -> for (i in 0 until points.size - 1 step 2) {
                    renderer.rect(points[i] - sw / 2f, points[i + 1] - sw / 2f, sw, sw, p.argb(),
                        if (p.strokeCap == StrokeCap.Round) sw / 2f else 0f)
                }
                // Each group of four floats is one segment; leftover values are ignored.
                PointMode.Lines -> for (i in 0 until points.size - 3 step 4) {
                    renderer.line(points[i], points[i + 1], points[i + 2], points[i + 3], p.argb(), sw)
                }
                else -> stroke(points, false, p)
            }
        }
    }

    /**
     * Vertices and Z calls draw nothing.
     */
    override fun drawVertices(vertices: Vertices, blendMode: BlendMode, paint: Paint) {}
    override fun enableZ() {}
    override fun disableZ() {}

    /** A rect, round rect or circle (radius half the side): blurred, stroked, shaded or flat. */
    private fun box(x: Float, y: Float, w: Float, h: Float, r: Float, p: PolyPaint) {
        // A direct canvas cannot mask what is already drawn.
        if (p.masks()) return
        drawing(p) {
            val s = p.shader?.platformShader
            when {
                // Branch order matters: blur wins over everything else, then the stroke variants,
                // then the shader fills, and a flat fill comes last.
                p.blur > 0f -> renderer.shadow(x, y, w, h, r, blurShadow(p))
                // A dashed box stroke is built as a closed round-rect contour and then split into
                // dashes.
                p.style == PaintingStyle.Stroke && p.pathEffect is DashEffect ->
                    stroke(PolyComposePath().apply { addRoundRect(RoundRect(x, y, x + w, y + h, r, r), Path.Direction.Clockwise) }.allContours()[0], true, p)
                p.style == PaintingStyle.Stroke && s is GradientShader ->
                    faded(p) { renderer.rectStrokeGradient(x, y, w, h, s.brushFor(x, y, w, h), strokeWidth(p), r) }
                p.style == PaintingStyle.Stroke -> renderer.rectStroke(x, y, w, h, p.argb(), strokeWidth(p), r)
                s is GradientShader -> faded(p) { renderer.rectGradient(x, y, w, h, s.brushFor(x, y, w, h), r) }
                s is MaskedShader -> faded(p) {
                    renderer.saveLayerFade(s.mask)
                    renderer.rectGradient(x, y, w, h, s.color.brushFor(x, y, w, h), r)
                    renderer.restore()
                }
                s is ImageShader -> {
                    renderer.save()
                    // Only a rounded box needs a clip; a square one is covered exactly by the
                    // image rect.
                    if (r > 0f) renderer.clipRRect(x, y, w, h, r)
                    shaderImage(s, x, y, w, h, p)
                    renderer.restore()
                }
                else -> renderer.rect(x, y, w, h, p.argb(), r)
            }
        }
    }

    /** A polyline, split into dashes by a [DashEffect], in the paint's colour or gradient. */
    private fun stroke(points: FloatArray, closed: Boolean, p: PolyPaint) {
        val e = p.pathEffect as? DashEffect
        val parts = if (e != null) dashes(points, closed, e) else listOf(points)
        // Dashes are open pieces; an undashed line keeps its own closing.
        val close = closed && parts.singleOrNull() === points
        val sw = strokeWidth(p)
        // Renderer codes: cap 0 is butt, 1 round, 2 square; join 1 is round and 0 is any other
        // join.
        val cap = when (p.strokeCap) { StrokeCap.Round -> 1; StrokeCap.Square -> 2; else -> 0 }
        val join = if (p.strokeJoin == StrokeJoin.Round) 1 else 0
        val s = p.shader?.platformShader as? GradientShader
        if (s == null) {
            for (d in parts) renderer.strokePolyline(d, close, p.argb(), sw, cap, join)
            return
        }
        // The gradient spans what the stroke covers: the points' bounds grown by half the width.
        val b = bounds(listOf(points)).inflate(sw / 2f)
        val g = s.brushFor(b.left, b.top, b.width, b.height)
        faded(p) { for (d in parts) renderer.strokePolylineGradient(d, close, b.left, b.top, b.width, b.height, g, sw, cap, join) }
    }

    /** The image of an [ImageShader] laid out in local space from the origin, over the box. */
    private fun shaderImage(s: ImageShader, x: Float, y: Float, w: Float, h: Float, p: PolyPaint) {
        val bm = (s.image as PolyImageBitmap).bitmap
        // UVs divide by the bitmap size, so the image sits at the origin at its native size. A box
        // at x = 10, w = 20 on a 40-pixel image samples u from 0.25 to 0.75.
        renderer.image(bm, x, y, w, h, x / bm.width, y / bm.height, (x + w) / bm.width, (y + h) / bm.height,
            white(p), filterQuality(p))
    }

    /** Draws the source rect of [image] into the destination rect, recoloured by the paint's filter. */
    private fun image(image: ImageBitmap, sx: Int, sy: Int, sw: Int, sh: Int, dx: Float, dy: Float, dw: Float, dh: Float, paint: Paint) {
        val p = paint as PolyPaint
        var bm = (image as PolyImageBitmap).bitmap
        val filter = p.colorFilter?.let { PolyPaint.filterPlatform(it) }
        // A tint multiplies a white image evenly, so a coloured one is whitened first; images
        // take no colour from the paint otherwise, only its alpha.
        val tint = when (filter) {
            is TintFilter -> { if (!isWhite(bm)) bm = recolored(bm, WHITEN); p.argb() }
            is MatrixFilter -> { bm = recolored(bm, filter.matrix); white(p) }
            else -> white(p)
        }
        // The blur is applied to the recoloured bitmap, so the blur cache keys on that copy.
        if (imageBlur > 0f) bm = blurred(bm, imageBlur)
        val w = bm.width.toFloat()
        val h = bm.height.toFloat()
        // The source rect is normalised by the bitmap size; sx = 16, sw = 16 on a 64-pixel bitmap
        // gives u from 0.25 to 0.5.
        drawing(p) { renderer.image(bm, dx, dy, dw, dh, sx / w, sy / h, (sx + sw) / w, (sy + sh) / h, tint, filterQuality(p)) }
    }

    /** Draws with [BlendMode.Clear] erasing on a bitmap; other modes draw as source-over. */
    private inline fun drawing(p: PolyPaint, draw: () -> Unit) {
        // Erasing is switched on only for a BitmapRenderer with a Clear paint. The finally block
        // switches it off even if the draw throws.
        val eraser = (renderer as? BitmapRenderer)?.takeIf { p.blendMode == BlendMode.Clear }
        eraser?.erasing = true
        try {
            draw()
        } finally {
            eraser?.erasing = false
        }
    }

    /** Shaded draws take no colour from the paint, so its alpha goes through a layer. */
    private inline fun faded(p: PolyPaint, draw: () -> Unit) {
        // Fully opaque paints draw without a layer.
        if (p.alpha >= 1f) return draw()
        renderer.saveLayerAlpha(p.alpha)
        draw()
        renderer.restore()
    }

    /** Compose's stroke width 0 is a hairline: one device pixel. */
    private fun strokeWidth(p: PolyPaint): Float {
        if (p.strokeWidth > 0f) return p.strokeWidth
        val t = renderer.deviceTransform() ?: return 1f
        // The divisor is the larger absolute value of the transform's first two entries, floored
        // to avoid dividing by zero; entries 2 and 0 give a width of 0.5. With no transform the
        // width is 1.
        return 1f / max(abs(t[0]), abs(t[1])).coerceAtLeast(1e-6f)
    }

    /**
     * A stroked paint spreads the shadow by half its stroke width.
     */
    private fun blurShadow(p: PolyPaint) = PolyShadow(PolyColor(p.argb()), p.blur,
        spread = if (p.style == PaintingStyle.Stroke) p.strokeWidth / 2f else 0f)

    /**
     * White with the paint's alpha rounded to 0..255; alpha 0.5 gives 0x80FFFFFF.
     */
    private fun white(p: PolyPaint) = 0x00FFFFFF or ((p.alpha * 255f + 0.5f).toInt() shl 24)

    /**
     * Any quality other than None, Low or Medium maps to High.
     */
    private fun filterQuality(p: PolyPaint) = when (p.filterQuality) {
        ComposeFilterQuality.None -> FilterQuality.None
        ComposeFilterQuality.Low -> FilterQuality.Low
        ComposeFilterQuality.Medium -> FilterQuality.Medium
        else -> FilterQuality.High
    }
}
