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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import java.util.WeakHashMap
import kotlin.math.hypot
import kotlin.math.sqrt

import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyFade
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.RenderContext

/**
 * Weak keys, so an entry is dropped once its source bitmap is no longer reachable.
 */
private val recolorCache = WeakHashMap<PolyBitmap, MutableMap<List<Float>, PolyBitmap>>()
private val whiteCache = WeakHashMap<PolyBitmap, Boolean>()

internal fun isWhite(bitmap: PolyBitmap): Boolean = synchronized(whiteCache) {
    whiteCache.getOrPut(bitmap) {
        // White means every pixel is transparent or has R, G and B at 255, which is stored as
        // signed -1.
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

var imageBlur = 0f

private val blurCache = WeakHashMap<PolyBitmap, MutableMap<Int, PolyBitmap>>()

/** Gaussian approximation (3 premultiplied box blurs at the ideal radius).
 *  Cached per quantized sigma so it runs once per icon. */
internal fun blurred(bitmap: PolyBitmap, sigma: Float): PolyBitmap = synchronized(blurCache) {
    // Sigma is bucketed by quarter pixels: sigma 1.3 gives key 5, the same key as every sigma from
    // 1.25 up to 1.5.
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
        // Box radius for three passes: sigma 3 gives sqrt(37) ≈ 6.08, so r = 2. Small sigmas still
        // blur with r = 1.
        val ideal = sqrt(4 * sigma * sigma + 1)
        repeat(3) {
            val r = ((ideal - 1) / 2f).toInt().coerceAtLeast(1)
            // The horizontal pass writes into tmp. The vertical pass then reads it back into buf
            // by swapping length and stride.
            boxBlur(buf, tmp, w, h, r, 4, w * 4)
            boxBlur(tmp, buf, h, w, r, w * 4, 4)
        }
        val out = ByteArray(src.size)
        for (i in 0 until w * h) {
            val a = buf[i * 4 + 3]
            if (a <= 0f) continue
            for (c in 0..2) out[i * 4 + c] = (buf[i * 4 + c] / (a / 255f)).toInt().coerceIn(0, 255).toByte()
            out[i * 4 + 3] = a.toInt().coerceIn(0, 255).toByte()
        }
        PolyBitmap(w, h, out)
    }
}

private fun boxBlur(src: FloatArray, dst: FloatArray, len: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
    val norm = 1f / (2 * r + 1)
    for (line in 0 until lines) {
        val base = line * lineStep
        for (c in 0..3) {
            var sum = 0f
            // Indices past the edge are clamped, so border pixels repeat outward.
            for (i in -r..r) sum += src[base + i.coerceIn(0, len - 1) * step + c]
            for (i in 0 until len) {
                dst[base + i * step + c] = sum * norm
                // Sliding window: add the entering sample and drop the leaving one, so the cost
                // does not grow with r.
                sum += src[base + (i + r + 1).coerceIn(0, len - 1) * step + c] -
                    src[base + (i - r).coerceIn(0, len - 1) * step + c]
            }
        }
    }
}

/** Linear color matrix, cached per (bitmap, matrix). */
private fun recolored(bitmap: PolyBitmap, matrix: ColorMatrix): PolyBitmap = synchronized(recolorCache) {
    val m = matrix.values
    // Keyed by a list copy of the values, so equal matrices share an entry whatever the array
    // identity.
    recolorCache.getOrPut(bitmap) { HashMap() }.getOrPut(m.toList()) {
        val src = bitmap.pixels
        val out = ByteArray(src.size)
        for (o in 0 until src.size step 4) {
            val r = (src[o].toInt() and 0xFF).toFloat()
            val g = (src[o + 1].toInt() and 0xFF).toFloat()
            val b = (src[o + 2].toInt() and 0xFF).toFloat()
            val a = (src[o + 3].toInt() and 0xFF).toFloat()
            for (i in 0..3) {
                // Row i of the 4x5 matrix; the fifth column is an offset in 0..255 units.
                out[o + i] = (m[i * 5] * r + m[i * 5 + 1] * g + m[i * 5 + 2] * b + m[i * 5 + 3] * a + m[i * 5 + 4])
                    .toInt().coerceIn(0, 255).toByte()
            }
        }
        PolyBitmap(bitmap.width, bitmap.height, out)
    }
}

/** The fade of this paint's gradient shader, or null if it has none. */
internal fun Paint.fadeMask(): PolyFade? = (shader?.platformShader as? GradientShader)?.let {
    it.fade(alpha, blendMode == BlendMode.Modulate)
}

internal fun Paint.masks(): Boolean = blendMode == BlendMode.DstIn || blendMode == BlendMode.Modulate

/** Escape hatch: hand the body a live [RenderContext] for this frame, for
 *  drawing native shapes [DrawScope] can't express. */
fun DrawScope.drawPoly(block: RenderContext.() -> Unit) {
    (drawContext.canvas as? PolyDrawCanvas)?.polyOp(DynamicOp(block))
}

/** Clip to a compose [Path]: simple round rects and single polygons clip
 *  directly, anything else clips to the path's bounds. */
fun PolyRenderer.clipTo(path: Path) {
    val p = path as PolyComposePath
    val rr = p.roundRect
    val contours = p.allContours()
    when {
        rr != null && rr.isSimple ->
            clipRRect(rr.left, rr.top, rr.width, rr.height, rr.topLeftCornerRadius.x)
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
    // With fewer than two intervals, a nonpositive cycle or under two points, the line is returned
    // undashed.
    if (iv.size < 2 || total <= 0f || n < 2) return listOf(c)
    var k = 0
    // The phase is wrapped into [0, total): a phase of -3 with a total of 10 starts at 7.
    var pos = ((e.phase % total) + total) % total
    while (pos >= iv[k]) { pos -= iv[k]; k = (k + 1) % iv.size }
    var rem = iv[k] - pos
    var on = k % 2 == 0
    val out = ArrayList<FloatArray>()
    var cur = FloatArrayList()
    if (on) cur.add(c[0], c[1])
    val last = if (closed) n else n - 1
    for (i in 0 until last) {
        val j = (i + 1) % n
        val ax = c[i * 2]
        val ay = c[i * 2 + 1]
        val bx = c[j * 2]
        val by = c[j * 2 + 1]
        val len = hypot((bx - ax).toDouble(), (by - ay).toDouble()).toFloat()
        var t = 0f
        // Strict >, so a boundary landing exactly on a vertex is taken at the start of the next
        // segment.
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
        // Unused length of the current interval carries into the next segment.
        rem -= len - t
        if (on) cur.add(bx, by)
    }
    if (on && cur.size >= 4) out.add(cur.toArray())
    return out
}

/** A [PolyDrawCanvas] that draws each Compose call at once through the [context]'s renderer. */
class PolyCanvas(var context: RenderContext) : PolyDrawCanvas {
    constructor(renderer: PolyRenderer) : this(RenderContext(renderer))

    val renderer: PolyRenderer get() = context.renderer

    override fun polyOp(op: (PolyCanvas) -> Unit) = op(this)

    override fun save(): Unit = throw NotImplementedError("issue 4")
    override fun restore(): Unit = throw NotImplementedError("issue 4")
    override fun saveLayer(bounds: Rect, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun translate(dx: Float, dy: Float): Unit = throw NotImplementedError("issue 4")
    override fun scale(sx: Float, sy: Float): Unit = throw NotImplementedError("issue 4")
    override fun rotate(degrees: Float): Unit = throw NotImplementedError("issue 4")
    override fun skew(sx: Float, sy: Float): Unit = throw NotImplementedError("issue 4")
    override fun concat(matrix: Matrix): Unit = throw NotImplementedError("issue 4")
    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: ClipOp): Unit = throw NotImplementedError("issue 4")
    override fun clipPath(path: Path, clipOp: ClipOp): Unit = throw NotImplementedError("issue 4")
    override fun drawLine(p1: Offset, p2: Offset, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun drawCircle(center: Offset, radius: Float, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun drawArc(left: Float, top: Float, right: Float, bottom: Float, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun drawPath(path: Path, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun drawImage(image: ImageBitmap, topLeftOffset: Offset, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun drawImageRect(image: ImageBitmap, srcOffset: IntOffset, srcSize: IntSize, dstOffset: IntOffset, dstSize: IntSize, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun drawPoints(pointMode: PointMode, points: List<Offset>, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun drawRawPoints(pointMode: PointMode, points: FloatArray, paint: Paint): Unit = throw NotImplementedError("issue 4")
    override fun drawVertices(vertices: Vertices, blendMode: BlendMode, paint: Paint) {}
    override fun enableZ() {}
    override fun disableZ() {}
}
