package org.melmevik.compose.render

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

@StabilityInferred(parameters = 0)
abstract class PolyTessellator : PolyRenderer {

    /**
     * depth is the stack size right after the save that opened the layer; start is the batch index
     * where its colors begin.
     */
    private class Layer(
        val depth: Int,
        val alpha: Float,
        var start: Int,
        /** Box count when the layer opened; see [overlapping]. */
        val box: Int,
    ) {
        /** Group marker handed to [fade] or [layer] when the layer closes, or null. */
        var mark: Any? = null
    }

    /** A fade mask frame: the [fade] gradient plus the outer [parent] mask. */
    protected class Mask(val fade: PolyFade, val parent: Mask?)

    private class ShadowMask(val bitmap: PolyBitmap, val slice: Float, val extent: Float, val width: Float)

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)
    private val stack = ArrayDeque<State>()
    private val layers = ArrayList<Layer>()
    private var boxCount = 0
    private var colors = IntArray(1024)
    private var count = 0
    private var batchPremul = false

    // Snapshot of the values [writeStateKey] emits, compared by content.
    private class StateKey(val values: FloatArray) {
        /**
         * Arrays compare by identity, so contents are compared explicitly.
         */
        override fun equals(other: Any?) =
            other is StateKey && values.contentEquals(other.values)

        override fun hashCode(): Int =
            values.contentHashCode()
    }

    private var keyScratch = FloatArray(32)
    private var keySize = 0

    // Nine-slice blurred shadow. With a hole, every piece is cut around the hole before drawing.
    override fun shadowWithHole(
        x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow,
        holeX: Float, holeY: Float, holeW: Float, holeH: Float, holeRadius: Float,
    ) {
        beginDraw()
        val s = scaleAvg()
        val color = shadow.color.argb
        val spread = shadow.spread
        val blur = shadow.blur
        if (color ushr 24 == 0 || s <= 0f) return
        val bx = x - spread + shadow.offsetX
        val by = y - spread + shadow.offsetY
        val bw = w + spread * 2f
        val bh = h + spread * 2f
        val rad = if (radius > 0f) max(0f, radius + spread) else 0f
        // Any positive blur gives at least 1 here, so zero means no blur at all. For example, blur
        // 4 at scale 1 gives (2.309 + 0.5) * 2 = 5.6, which rounds to 6.
        val sigmaQ = if (blur > 0f) ((blur * s * 0.57735f + 0.5f) * 2f).roundToInt() else 0
        if (sigmaQ == 0 || bw <= 0f || bh <= 0f) {
            // No blur: a plain filled rect
            rect(bx, by, bw, bh, color, rad)
            return
        }
        val rPx = min(rad * s, min(bw, bh) * s / 2f).roundToInt()
        val m = shadowMask(rPx, sigmaQ)
        // The extent is in device pixels; dividing by the scale turns it into local units.
        val e = m.extent / s
        val x0 = bx - e
        val y0 = by - e
        val x3 = bx + bw + e
        val y3 = by + bh + e
        // Capped at half the padded size so the two end slices meet rather than cross. The middle
        // slice then has zero width and is skipped by the emptiness check below.
        val kx = min(m.slice, (x3 - x0) * s / 2f)
        val ky = min(m.slice, (y3 - y0) * s / 2f)
        val mw = m.width
        val xs = floatArrayOf(x0, x0 + kx / s, x3 - kx / s, x3)
        val ys = floatArrayOf(y0, y0 + ky / s, y3 - ky / s, y3)
        val us = floatArrayOf(0f, kx / mw, 1f - kx / mw, 1f)
        val vs = floatArrayOf(0f, ky / mw, 1f - ky / mw, 1f)
        // The hole as five inset rects (l, t, r, b) whose union steps along its rounded corners.
        val holes = if (holeW > 0f && holeH > 0f) {
            val p = 0.45f / s
            val hr = min(holeRadius, min(holeW, holeH) / 2f)
            FloatArray(20) { i ->
                val a = i / 4 * 1.5707964f / 4
                val ix = hr * (1f - cos(a)) + p
                val iy = hr * (1f - sin(a)) + p
                when (i % 4) {
                    0 -> holeX + ix
                    1 -> holeY + iy
                    2 -> holeX + holeW - ix
                    else -> holeY + holeH - iy
                }
            }
        } else null
        for (j in 0 until 3) {
            for (i in 0 until 3) {
                if (!(xs[i + 1] <= xs[i]) && !(ys[j + 1] <= ys[j])) {
                    if (holes == null) {
                        image(
                            m.bitmap, xs[i], ys[j], xs[i + 1] - xs[i], ys[j + 1] - ys[j],
                            us[i], vs[j], us[i + 1], vs[j + 1], color,
                        )
                    } else {
                        shadowPiece(
                            m.bitmap, xs[i], ys[j], xs[i + 1], ys[j + 1], xs[i], ys[j], xs[i + 1], ys[j + 1],
                            us[i], vs[j], us[i + 1], vs[j + 1], color, holes, 0,
                        )
                    }
                }
            }
        }
    }

    // Draws the piece (l, t, r, b) of the slice (cx0, cy0, cx1, cy1) minus the hole rects from
    // index [k] on, splitting it around each rect it overlaps.
    private fun shadowPiece(
        bmp: PolyBitmap, l: Float, t: Float, r: Float, b: Float, cx0: Float, cy0: Float, cx1: Float,
        cy1: Float, u0: Float, v0: Float, u1: Float, v1: Float, color: Int, holes: FloatArray, k: Int,
    ) {
        if (r <= l || b <= t) return
        if (k == holes.size) {
            image(
                bmp, l, t, r - l, b - t,
                shadowPieceU(u0, cx0, cx1, u1, l), shadowPieceV(v0, cy0, cy1, v1, t),
                shadowPieceU(u0, cx0, cx1, u1, r), shadowPieceV(v0, cy0, cy1, v1, b), color,
            )
            return
        }
        val hl = holes[k]
        val ht = holes[k + 1]
        val hr = holes[k + 2]
        val hb = holes[k + 3]
        val n = k + 4
        if (hr <= l || hl >= r || hb <= t || ht >= b) {
            shadowPiece(bmp, l, t, r, b, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
            return
        }
        // Splits the piece into bands above and below the hole, then left and right of it within
        // the middle band. The overlapped part is dropped, and the four parts never overlap, so no
        // area is drawn twice.
        val mt = max(t, ht)
        val mb = min(b, hb)
        shadowPiece(bmp, l, t, r, mt, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
        shadowPiece(bmp, l, mb, r, b, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
        shadowPiece(bmp, l, mt, max(l, hl), mb, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
        shadowPiece(bmp, min(r, hr), mt, r, mb, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
    }

    protected fun keyAdd(v: Float) {
        // Doubles the buffer when full; it never shrinks.
        if (keySize == keyScratch.size) keyScratch = keyScratch.copyOf(keySize * 2)
        keyScratch[keySize++] = v
    }

    /**
     * Appends the current state to [keyScratch]. Shared by [stateKey] and [sameState] so the
     * two always agree.
     */
    protected open fun writeStateKey() {
        val st = state
        // The markers -2, -1 and -3 tell apart present and absent parts, so states whose values
        // line up differently still give different keys.
        keyAdd(st.sx); keyAdd(st.sy); keyAdd(st.tx); keyAdd(st.ty); keyAdd(st.alpha); keyAdd(st.glyphScale)
        st.rot?.let { m -> keyAdd(-2f); for (v in m) keyAdd(v) }
        st.clip?.let { c -> for (v in c) keyAdd(v) } ?: keyAdd(-1f)
        var c = st.rclip
        while (c != null) {
            for (v in c.box) keyAdd(v)
            if (!c.rrect) for (v in c.edge) keyAdd(v)
            c = c.parent
        }
        // Hole chain, each entry marked with -3.
        var h = st.hole
        while (h != null) { keyAdd(-3f); for (v in h.edge) keyAdd(v); h = h.parent }
        // Fade masks: direction flag, stops, alphas and colors.
        var m = st.mask
        while (m != null) {
            keyAdd(if (m.fade.vertical) 1f else 0f)
            for (v in m.fade.stops) keyAdd(v)
            for (v in m.fade.alphas) keyAdd(v)
            m.fade.colors?.forEach { keyAdd(it.toFloat()) }
            m = m.parent
        }
    }

    // Snapshot of the current state, comparable by value.
    fun stateKey(): Any { keySize = 0; writeStateKey(); return StateKey(keyScratch.copyOf(keySize)) }

    // Compares the current state with a key from [stateKey] without copying.
    fun sameState(key: Any): Boolean {
        if (key !is StateKey) return false
        // Reuses the scratch buffer and compares only its first keySize values.
        keySize = 0
        writeStateKey()
        return java.util.Arrays.equals(
            key.values, 0, key.values.size, keyScratch, 0, keySize,
        )
    }

    // [State] is mutable, so both directions copy it.
    fun saveState(): Any = state.copy()
    /**
     * Copies again so the same snapshot can be restored more than once.
     */
    fun restoreState(saved: Any) { state = (saved as State).copy() }

    override fun save() {
        // The pushed object is kept and work continues on a copy. [rotate] and [clipRect] replace
        // the rot and clip arrays rather than writing into them, so saved states keep their
        // values.
        stack.addLast(state)
        state = state.copy()
    }

    override fun restore() {
        // Close the layer opened at this depth before popping.
        layers.lastOrNull()?.takeIf { it.depth == stack.size }?.let { endLayer(it) }
        state = stack.removeLast()
    }

    override fun saveLayerAlpha(alpha: Float) {
        save()
        if (alpha >= 1f) return // full alpha: plain save, nothing to fade
        // Layered renderers open a layer that is faded when it closes; otherwise the alpha
        // folds into the state.
        if (layered && !(alpha <= 0f)) {
            // The outer alpha is carried into the layer and the state alpha reset to 1. This way
            // content is not faded twice, once while drawing and again when the layer closes.
            layers.add(Layer(stack.size, state.alpha * alpha, count, boxCount))
            state.alpha = 1f
            return
        }
        state.alpha *= alpha
    }

    private fun endLayer(l: Layer) {
        val mark = l.mark
        // Scaling each batched color only matches fading the composed layer when no draws overlap.
        // So overlapping boxes, or a mark that [fade] refuses, need a real layer.
        if (overlapping(l.box) || (mark != null && !fade(mark, l.alpha))) {
            // Draw what is batched, then let [layer] apply the alpha to the marked group.
            flush()
            layers.removeAt(layers.lastIndex)
            val m = l.mark
            layer(m!!, l.alpha)
            collapseBoxes(l.box)
            return
        }
        layers.removeAt(layers.lastIndex)
        // Fold the layer alpha into the batched colors: from the layer start without a mark,
        // the whole batch with one.
        var j = if (mark == null) l.start else 0
        while (j < count) {
            colors[j] = if (batchPremul) scaleArgb(colors[j], l.alpha) else mulAlpha(colors[j], l.alpha)
            j++
        }
    }

    /**
     * The device mapping as (sx, sy, tx, ty), or null under a rotation.
     */
    override fun deviceTransform(): FloatArray? =
        if (state.rot != null) null else floatArrayOf(state.sx, state.sy, state.tx, state.ty)

    /**
     * Saves and pushes a [Mask] frame whose stops are mapped into device space along the fade's
     * axis. Under a rotation the axis with the larger component is used.
     */
    override fun saveLayerFade(fade: PolyFade) {
        save()
        var vertical = fade.vertical
        var s = if (vertical) state.sy else state.sx
        var t = if (vertical) state.ty else state.tx
        state.rot?.let { m ->
            val sa = if (vertical) m[1] else m[0]
            val sb = if (vertical) m[3] else m[2]
            val tx = state.tx
            val ty = state.ty
            // With rotation angle 90 and scale 1 the map is (0, -1, 1, 0): a horizontal fade gets
            // sa = 0 and sb = 1, so it becomes vertical.
            vertical = kotlin.math.abs(sb) >= kotlin.math.abs(sa) // axis the stops travel after mapping
            s = s * if (vertical) sb else sa
            t = if (vertical) m[2] * tx + m[3] * ty + m[5] else m[0] * tx + m[1] * ty + m[4]
        }
        // With scale 2 and offset 10, stop 5 maps to 20.
        val stops = FloatArray(fade.stops.size) { s * fade.stops[it] + t }
        // A negative scale mirrors the axis: reverse the stops, alphas and colors.
        val px = if (s >= 0f) PolyFade(vertical, stops, fade.alphas, fade.colors)
            else PolyFade(vertical, stops.reversedArray(), fade.alphas.reversedArray(),
                fade.colors?.reversedArray())
        state.mask = Mask(px, state.mask)
    }

    override fun translate(dx: Float, dy: Float) {
        // The offset is scaled first, so translating 5 under scale 2 moves the device origin by
        // 10.
        state.tx += dx * state.sx; state.ty += dy * state.sy
    }

    override fun scale(sx: Float, sy: Float) {
        state.sx *= sx; state.sy *= sy
    }

    // Rotates about the local origin: the device point (tx, ty) stays fixed, the scale's aspect is
    // accounted for, and the result is composed with any earlier rotation.
    override fun rotate(degrees: Float) {
        val s = state
        // A zero scale would divide by zero in the aspect terms below.
        if (degrees % 360f == 0f || s.sx == 0f || s.sy == 0f) return
        val rad = Math.toRadians(degrees.toDouble())
        val cs = cos(rad).toFloat()
        val sn = sin(rad).toFloat()
        val lb = -sn * s.sx / s.sy
        val lc = sn * s.sy / s.sx
        // Chosen so the point (tx, ty) maps to itself: cs * tx + lb * ty + le = tx.
        val le = s.tx - cs * s.tx - lb * s.ty
        val lf = s.ty - lc * s.tx - cs * s.ty
        val m = s.rot
        // The new rotation is applied first, then the earlier one.
        s.rot = if (m == null) floatArrayOf(cs, lb, lc, cs, le, lf)
        else floatArrayOf(
            m[0] * cs + m[1] * lc, m[0] * lb + m[1] * cs,
            m[2] * cs + m[3] * lc, m[2] * lb + m[3] * cs,
            m[0] * le + m[1] * lf + m[4], m[2] * le + m[3] * lf + m[5],
        )
    }

    // Also folds the mean scale into the glyph scale.
    override fun animatedScale(sx: Float, sy: Float) { scale(sx, sy); state.glyphScale *= (sx + sy) / 2f }

    override fun clipRect(x: Float, y: Float, w: Float, h: Float) {
        var x0 = x * state.sx + state.tx
        var y0 = y * state.sy + state.ty
        var x1 = x0 + w * state.sx
        var y1 = y0 + h * state.sy
        state.rot?.let { m -> // AABB the rect corners through the rotated map
            val px = floatArrayOf(x0, x1, x1, x0); val py = floatArrayOf(y0, y0, y1, y1)
            x0 = Float.MAX_VALUE; y0 = Float.MAX_VALUE; x1 = -Float.MAX_VALUE; y1 = -Float.MAX_VALUE
            for (i in 0..3) {
                val mx = m[0] * px[i] + m[1] * py[i] + m[4]
                val my = m[2] * px[i] + m[3] * py[i] + m[5]
                x0 = min(x0, mx); y0 = min(y0, my); x1 = max(x1, mx); y1 = max(y1, my)
            }
        }
        val prev = state.clip
        // Rounds outward to whole pixels, so 10.3..20.6 becomes 10..21, then intersects with the
        // outer clip.
        val next = if (prev == null) floatArrayOf(floor(x0), floor(y0), ceil(x1), ceil(y1))
        else floatArrayOf(
            max(floor(x0), prev[0]), max(floor(y0), prev[1]),
            min(ceil(x1), prev[2]), min(ceil(y1), prev[3]),
        )
        state.clip = next
    }

    // Rounded clip: the bounding rect goes through [clipRect]; without a rotation the rounded
    // shape is also pushed as an [RClip].
    override fun clipRRect(x: Float, y: Float, w: Float, h: Float, radius: Float) {
        clipRect(x, y, w, h)
        // Under a rotation only the bounding rect clips.
        if (radius <= 0f || state.rot != null) return
        val p = rrectPoints(x, y, w, h, radius)
        orient(p)
        val n = p.size / 2
        val inner = FloatArray(p.size); val outer = FloatArray(p.size)
        offsetPolygon(p, n, 1f, inner, outer)
        val box = boxPx(x, y, w, h, radius)
        val l = box[0]; val t = box[1]; val rt = box[2]; val b = box[3]
        val rx = box[4] + 1f; val ry = box[5] + 1f
        // Two rects inside the rounded shape, each inset by the radius on one axis and 1px on the other.
        val safe = floatArrayOf(l + rx, t + 1f, rt - rx, b - 1f, l + 1f, t + ry, rt - 1f, b - ry)
        state.rclip = RClip(p, inner, outer, state.rclip, safe, box)
    }

}
