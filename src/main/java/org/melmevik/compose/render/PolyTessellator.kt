package org.melmevik.compose.render

import java.util.Arrays
import java.util.Collections
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.melmevik.compose.mc.McGlyph
import org.melmevik.compose.mc.McGlyphs

/**
 * Base [PolyRenderer] with the shared tessellation state and helpers: the CPU tessellator behind the
 * [PolyRenderer] surface. A backend supplies [submit] and [bitmapTexture].
 */
public abstract class PolyTessellator : PolyRenderer {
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

    private class ShadowMask(
        val bitmap: PolyBitmap,
        /** Half the mask width (its center line), scaled back up by the downsample factor. */
        val slice: Float,
        /** Blur margin around the shape, scaled back up by the downsample factor. */
        val extent: Float,
        /** Full mask width, scaled back up by the downsample factor. */
        val width: Float,
    )

    /** A [PolyFade] mask, chained to the enclosing one. */
    protected class Mask(
        val fade: PolyFade,
        val parent: Mask?,
    )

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

    protected class State(
        @JvmField var sx: Float, @JvmField var sy: Float,
        @JvmField var tx: Float, @JvmField var ty: Float,
        @JvmField var alpha: Float,
        @JvmField var clip: FloatArray?,
        @JvmField var rclip: RClip?,
        @JvmField var mask: Mask? = null,
        @JvmField var glyphScale: Float = 1f,
        @JvmField var rot: FloatArray? = null,
        @JvmField var hole: RClip? = null,
    ) {
        /**
         * Shallow copy: clip, rot, rclip, mask and hole stay shared with the original.
         */
        fun copy(): State = State(sx, sy, tx, ty, alpha, clip, rclip, mask, glyphScale, rot, hole)
    }

    /** Growable vertex list: position, texture coordinate and color per vertex. */
    private class Poly {
        var x = FloatArray(8)
        var y = FloatArray(8)
        var u = FloatArray(8)
        var v = FloatArray(8)
        var c = IntArray(8)
        var size = 0

        fun add(px: Float, py: Float, pu: Float, pv: Float, pc: Int) {
            // Doubles all five arrays together so they keep the same length; c.size is the shared
            // capacity.
            if (size == c.size) {
                val n = size * 2
                x = x.copyOf(n); y = y.copyOf(n); u = u.copyOf(n); v = v.copyOf(n); c = c.copyOf(n)
            }
            x[size] = px; y[size] = py; u[size] = pu; v[size] = pv; c[size] = pc
            size++
        }

        fun addFrom(p: Poly, i: Int) = add(p.x[i], p.y[i], p.u[i], p.v[i], p.c[i])
    }

    protected class RClip(
        val edge: FloatArray,
        val inner: FloatArray,
        val outer: FloatArray,
        val parent: RClip?,
        val safe: FloatArray,
        val box: FloatArray,
        val rrect: Boolean = true,
    ) {
        /** Reciprocal length of each side of the closed [edge] polygon. */
        val invLen = FloatArray(edge.size / 2) { i ->
            val n = edge.size / 2
            // The wrapped index closes the polygon from the last point to the first; the floor
            // keeps repeated points from dividing by zero.
            1f / max(hypot(edge[(i + 1) % n * 2] - edge[i * 2], edge[(i + 1) % n * 2 + 1] - edge[i * 2 + 1]), 0.0001f)
        }
    }

    protected var state: State = State(1f, 1f, 0f, 0f, 1f, null, null)

    private val stack = ArrayDeque<State>()

    private val layers = ArrayList<Layer>()

    // four floats per draw box: x0, y0, x1, y1
    private var boxes = FloatArray(64)

    private var boxCount = 0

    /**
     * Four floats per vertex, so 4096 floats match the 1024 colors, one per vertex.
     */
    private var verts = FloatArray(4096)

    /**
     * Holds one colour per vertex; verts always holds four floats per colour, so 4096 floats match
     * these 1024 colours.
     */
    private var colors = IntArray(1024)

    private var count = 0

    private var batchTexture: Any = PolyGlyphPage.pages[0]

    private var batchPremul = false

    private var batchNearest = false

    /**
     * Extremes start inverted so the first vertex sets all four; -Float.MAX_VALUE is used because
     * Float.MIN_VALUE is the smallest positive float.
     */
    private var minX = Float.MAX_VALUE

    private var minY = Float.MAX_VALUE

    private var maxX = -Float.MAX_VALUE

    private var maxY = -Float.MAX_VALUE

    // UV mapping used while a gradient fill is being emitted, or null for flat fills.
    private var shading: ((Float, Float, FloatArray) -> Unit)? = null

    private var shearX = 0f

    private var shearBase = 0f

    private var keyScratch = FloatArray(32)

    private var keySize = 0

    // Scratch (u, v) pair filled by a uv callback.
    private val uvTmp = FloatArray(2)

    // corners of the quad currently tested against the clip
    private val qx = FloatArray(4)

    private val qy = FloatArray(4)

    private val qu = FloatArray(4)

    private val qv = FloatArray(4)

    private val qc = IntArray(4)

    private var qn = 0

    /** Hands one batch (texture, vertices, colours, bounds) to the backend. */
    protected abstract fun submit(
        texture: Any, premultiplied: Boolean, nearest: Boolean,
        verts: FloatArray, colors: IntArray, bounds: FloatArray,
    )

    /** Backend texture handle for [bitmap]. */
    protected abstract fun bitmapTexture(bitmap: PolyBitmap): Any

    protected open val cpuOnly: Boolean get() = false

    protected open val layered: Boolean get() = false

    // Layer hooks; no-ops unless a backend overrides them.
    protected open fun layerMark(): Any = Unit

    protected open fun layer(mark: Any, alpha: Float) {}

    protected open fun fade(mark: Any, alpha: Float): Boolean = false

    protected fun beginDraw() {
        // Opens a new item box set to inverted extents, so the first touch replaces every side and
        // an untouched box keeps x0 > x1. The array doubles when full.
        if (boxCount * 4 == boxes.size) boxes = boxes.copyOf(boxes.size * 2)
        val o = boxCount++ * 4
        boxes[o] = Float.MAX_VALUE; boxes[o + 1] = Float.MAX_VALUE
        boxes[o + 2] = -Float.MAX_VALUE; boxes[o + 3] = -Float.MAX_VALUE
    }

    /** Grows the current draw box with a px-space region this item touches. */
    protected fun touch(x0: Float, y0: Float, x1: Float, y1: Float) {
        // Without an open box there is nothing to grow, so regions touched before any beginDraw
        // are dropped.
        if (boxCount == 0) return
        val o = boxCount * 4 - 4
        if (x0 < boxes[o]) boxes[o] = x0
        if (y0 < boxes[o + 1]) boxes[o + 1] = y0
        if (x1 > boxes[o + 2]) boxes[o + 2] = x1
        if (y1 > boxes[o + 3]) boxes[o + 3] = y1
    }

    /** Widens the current draw box to the whole plane. */
    protected fun touchAll() = touch(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)

    /** The live draw-box count; pair with [drawBoxesSince]. */
    protected val drawBoxMark: Int get() = boxCount

    /** Copy of the draw-box ledger since [mark], item N = box N - mark (see [drawBoxMark]). */
    protected fun drawBoxesSince(mark: Int): FloatArray =
        boxes.copyOfRange(mark.coerceAtMost(boxCount) * 4, boxCount * 4)

    /** Appends boxes recorded elsewhere (four floats each) to the draw-box ledger. */
    protected fun appendDrawBoxes(b: FloatArray) {
        while (boxes.size < (boxCount * 4) + b.size) boxes = boxes.copyOf(boxes.size * 2)
        System.arraycopy(b, 0, boxes, boxCount * 4, b.size)
        boxCount += b.size / 4
    }

    /** Whether any two item boxes from [from] overlap; untouched boxes match nothing. */
    private fun overlapping(from: Int): Boolean {
        // Beyond 16 boxes the pair scan is skipped and overlap is assumed, which bounds the scan
        // to 120 pairs.
        if (boxCount - from > MAX_FADE_DRAWS) return true // cap the pair scan; assume overlap
        for (i in from until boxCount) {
            if (boxes[i * 4] > boxes[i * 4 + 2]) continue
            for (j in i + 1 until boxCount) {
                if (boxes[j * 4] > boxes[j * 4 + 2]) continue
                // Strict comparisons mean boxes that only share an edge do not overlap.
                if (boxes[i * 4] < boxes[j * 4 + 2] && boxes[j * 4] < boxes[i * 4 + 2] &&
                    boxes[i * 4 + 1] < boxes[j * 4 + 3] && boxes[j * 4 + 1] < boxes[i * 4 + 3]) return true
            }
        }
        return false
    }

    /** Collapses boxes from [from] into one union. */
    private fun collapseBoxes(from: Int) {
        if (boxCount <= from) return
        val o = from * 4
        // Untouched boxes hold MAX/-MAX extents, so min and max ignore them. If all are untouched,
        // the union stays inverted.
        for (j in from + 1 until boxCount) {
            boxes[o] = min(boxes[o], boxes[j * 4])
            boxes[o + 1] = min(boxes[o + 1], boxes[j * 4 + 1])
            boxes[o + 2] = max(boxes[o + 2], boxes[j * 4 + 2])
            boxes[o + 3] = max(boxes[o + 3], boxes[j * 4 + 3])
        }
        boxCount = from + 1
    }

    override fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float) {
        // Called before the empty check so every rect call records exactly one box, even when
        // nothing is drawn. This keeps item N paired with box N - mark.
        beginDraw()
        if (w <= 0f || h <= 0f) return
        // Fills [poly]; when unrotated, enclosing round-rect clips that already contain the given box are
        // lifted for the fill and put back afterwards.
        fun fillUnclipped(fx: Float, fy: Float, fw: Float, fh: Float, fr: Float, poly: FloatArray) {
            val saved = state.rclip
            if (saved == null || state.rot != null) {
                fillPolygonPx(poly, poly.size / 2, color, true)
                return
            }
            val b = boxPx(fx, fy, fw, fh, fr)
            var k: RClip? = saved
            while (k != null) {
                val kb = k.box
                val e = 0.001f
                // A clip is lifted only while it is a round rect whose box holds the shape's px
                // box and whose radii do not exceed the shape's, within 0.001 px. The walk stops
                // at the first clip that fails.
                if (!k.rrect || b[0] < kb[0] - e || b[1] < kb[1] - e || b[2] > kb[2] + e ||
                    b[3] > kb[3] + e || b[4] < kb[4] - e || b[5] < kb[5] - e) break
                k = k.parent
            }
            state.rclip = k
            try {
                fillPolygonPx(poly, poly.size / 2, color, true)
            } finally { state.rclip = saved }
        }
        // Unrotated, positively scaled shape under a clip: either the shape's own outline is filled, or
        // the clip's outline (cut to the shape's box unless the shape covers the clip) stands in for it.
        val rc = state.rclip
        // The px-box tests assume axis-aligned, non-flipped mapping, so rotation or a non-positive
        // scale takes the plain path.
        if (rc != null && state.rot == null && state.sx > 0f && state.sy > 0f) {
            val dev = boxPx(x, y, w, h, radius)
            val c = rc.box
            // True when the shape covers the clip: box outside the clip's box and corner values no
            // larger than the clip's.
            val inside = dev[0] <= c[0] + 1e-3f && dev[1] <= c[1] + 1e-3f &&
                dev[2] >= c[2] - 1e-3f && dev[3] >= c[3] - 1e-3f &&
                dev[4] <= c[4] + 1e-3f && dev[5] <= c[5] + 1e-3f
            val s = rc.safe
            val safe = (dev[0] >= s[0] && dev[1] >= s[1] && dev[2] <= s[2] && dev[3] <= s[3]) ||
                (dev[0] >= s[4] && dev[1] >= s[5] && dev[2] <= s[6] && dev[3] <= s[7])
            // A shape inside one of the clip's safe rects, or with corner values over half a
            // pixel, is filled with its own outline.
            if (!inside && (safe || dev[4] > 0.5f || dev[5] > 0.5f)) {
                fillUnclipped(x, y, w, h, radius, rrectPoints(x, y, w, h, radius))
                return
            }
            val rq = if (inside) rc.edge else clipToBox(rc.edge, dev[0], dev[1], dev[2], dev[3])
            // Fewer than three points leaves nothing to fill.
            if (rq.size < 6) return
            // Draw the clip's outline with the clip itself lifted; its px box is mapped back to local units.
            state.rclip = rc.parent
            try {
                // Inverts px = local * s + t. For example, tx = 10, sx = 2 and c[0] = 30 give ax =
                // 10. The radius uses the x scale only.
                val ax = (c[0] - state.tx) / state.sx
                val ay = (c[1] - state.ty) / state.sy
                val aw = (c[2] - c[0]) / state.sx
                val ah = (c[3] - c[1]) / state.sy
                val ar = c[4] / state.sx
                fillUnclipped(ax, ay, aw, ah, ar, rq)
            } finally { state.rclip = rc }
            return
        }
        fillUnclipped(x, y, w, h, radius, rrectPoints(x, y, w, h, radius))
    }

    // Fills the rect minus a rounded hole in one batch: solid bands between the outer rect and the
    // hole, plus soft edges that fade to transparent along the outer rect and around the hole.
    // An empty rect draws nothing; an empty hole or one that misses the rect falls back to [rect].
    override fun rectWithHole(
        x: Float, y: Float, w: Float, h: Float,
        holeX: Float, holeY: Float, holeW: Float, holeH: Float, holeRadius: Float,
        color: Int,
    ) {
        beginDraw()
        if (w <= 0f || h <= 0f) return
        if (holeW <= 0f || holeH <= 0f
            || holeX >= x + w || holeY >= y + h || holeX + holeW <= x || holeY + holeH <= y
        ) {
            rect(x, y, w, h, color, 0f)
            return
        }
        // The empty-hole fallback above goes through rect with the raw color; only this path
        // applies the state alpha here.
        val c = mulAlpha(color, state.alpha)
        if (((c ushr 24) and 0xFF) == 0) return

        // Local-unit margin that maps to about two pixels, e.g. a scale of 2 gives 1 unit.
        val margin = 2f / scaleAvg()          // margin of about two pixels around the hole
        val l = min(x, holeX - margin); val t = min(y, holeY - margin)
        val r = max(x + w, holeX + holeW + margin); val b = max(y + h, holeY + holeH + margin)

        // The outer ring grows past the hole by the margin; clip back to the rect if it pokes out.
        val clipped = l < x || t < y || r > x + w || b > y + h
        // Paired with the restore at the end; the clip is pushed only when the grown bounds leave
        // the rect.
        if (clipped) { save(); clipRect(x, y, w, h) }

        val outer = FloatArray(8)
        // Corners run (l,t), (r,t), (r,b), (l,b), so outer corner j is followed by corner j + 1
        // mod 4.
        outer[0] = l; outer[1] = t; outer[2] = r; outer[3] = t; outer[4] = r; outer[5] = b; outer[6] = l; outer[7] = b
        transformInPlace(outer)
        val hole = rrectPoints(holeX, holeY, holeW, holeH, holeRadius)
        val hcount = hole.size / 2
        val per = hcount / 4                          // 4 equal arcs: lobe j = [j*per, (j+1)*per]
        // Winding is measured after the transform, since a mirroring transform reverses it; the
        // hole is offset with the opposite sign.
        val sign = if (signedArea(outer, 4) > 0f) 1f else -1f
        val oInner = FloatArray(8)
        val oOuter = FloatArray(8)
        val hInner = FloatArray(hcount * 2)
        val hOuter = FloatArray(hcount * 2)
        offsetPolygon(outer, 4, sign, oInner, oOuter)
        offsetPolygon(hole, hcount, -sign, hInner, hOuter)
        begin(whitePage(), false)
        // Every vertex samples the centre of the white patch.
        val wuv = PolyGlyphPage.WHITE_UV
        // `c` with its alpha cleared, used on the edges that fade out.
        val clear = c and 0xFFFFFF
        for (j in 0 until 4) {
            val b0 = j * per
            // Corner 3 wraps to corner 0, and its arc ends at hole point 0.
            val next = (j + 1) % 4
            val b1 = next * per
            // Solid bands from outer corner j to the hole points of its arc.
            repeat(per - 1) { i ->
                rectWithHoleQuad(wuv, oInner, j, c, hInner, b0 + i, c, hInner, b0 + i + 1, c, hInner, b0 + i + 1, c)
            }
            // Closing quad from the arc's last point across to the next arc's first point and the
            // next outer corner.
            rectWithHoleQuad(wuv, oInner, j, c, hInner, b0 + per - 1, c, hInner, b1, c, oInner, next, c)
            // Soft edge along the outer rect: fades from `c` to transparent.
            rectWithHoleQuad(wuv, oInner, j, c, oOuter, j, clear, oOuter, next, clear, oInner, next, c)
        }
        // Soft edge around the hole: fades from `c` to transparent.
        for (i in 0 until hcount) {
            // The last hole point joins back to point 0 to close the ring.
            val i1 = (i + 1) % hcount
            rectWithHoleQuad(wuv, hInner, i, c, hOuter, i, clear, hOuter, i1, clear, hInner, i1, c)
        }
        if (clipped) restore()
    }

    // ---- gradient fills -------------------------------------------------
    override fun rectGradient(x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, radius: Float) {
        beginDraw()
        // shaded skips the block for an empty box or when cpuOnly is set.
        shaded(gradient, x, y, w, h) {
            // Fills the polygon, dropping enclosing rounded clips that already contain its box.
            fun unclipped(ux: Float, uy: Float, uw: Float, uh: Float, uradius: Float, poly: FloatArray) {
                val rclip = state.rclip
                if (rclip == null) {
                    fillPolygonPx(poly, poly.size / 2, -1, true)
                } else if (state.rot == null) {
                    val b = boxPx(ux, uy, uw, uh, uradius)
                    var c: RClip? = rclip
                    while (c != null) {
                        val k = c.box
                        val e = 0.001f
                        // Climbs past clips that are rounded rects containing the box, with radii
                        // no smaller than its own, within 0.001 px; stops at the first that is
                        // not.
                        if (!c.rrect || b[0] < k[0] - e || b[1] < k[1] - e || b[2] > k[2] + e
                            || b[3] > k[3] + e || b[4] < k[4] - e || b[5] < k[5] - e
                        ) {
                            break
                        }
                        c = c.parent
                    }
                    // The skipped clips are dropped only for this fill; finally puts the chain
                    // back.
                    state.rclip = c
                    try {
                        fillPolygonPx(poly, poly.size / 2, -1, true)
                    } finally {
                        state.rclip = rclip
                    }
                } else {
                    fillPolygonPx(poly, poly.size / 2, -1, true)
                }
            }

            val saved = state.rclip
            // Needs an axis-aligned, positive scale; a NaN scale fails the tests too.
            if (saved != null && state.rot == null && state.sx > 0f && state.sy > 0f) {
                val b = boxPx(x, y, w, h, radius)
                val k = saved.box
                val e = 0.001f
                // The box encloses the whole clip with radii no larger, so the clip shape is all
                // that shows.
                val covers = b[0] <= k[0] + e && b[1] <= k[1] + e && b[2] >= k[2] - e
                    && b[3] >= k[3] - e && b[4] <= k[4] + e && b[5] <= k[5] + e
                val sf = saved.safe
                val safe = b[0] >= sf[0] && b[1] >= sf[1] && b[2] <= sf[2] && b[3] <= sf[3]
                    || b[0] >= sf[4] && b[1] >= sf[5] && b[2] <= sf[6] && b[3] <= sf[7]
                // Draws its own rounded rect unless the clip edge is needed: when the box covers
                // the clip, or it lies in neither safe rect and both radii are at most half a
                // pixel.
                if (!covers && (safe || b[4] > 0.5f || b[5] > 0.5f)) {
                    unclipped(x, y, w, h, radius, rrectPoints(x, y, w, h, radius))
                } else {
                    // Fill the clip's own edge polygon (cut to the box) instead of the rounded rect.
                    val poly = if (covers) saved.edge else clipToBox(saved.edge, b[0], b[1], b[2], b[3])
                    // Under three points there is no area to fill.
                    if (poly.size >= 6) {
                        state.rclip = saved.parent
                        try {
                            unclipped(
                                (k[0] - state.tx) / state.sx,
                                (k[1] - state.ty) / state.sy,
                                (k[2] - k[0]) / state.sx,
                                (k[3] - k[1]) / state.sy,
                                k[4] / state.sx,
                                poly,
                            )
                        } finally {
                            state.rclip = saved
                        }
                    }
                }
            } else {
                unclipped(x, y, w, h, radius, rrectPoints(x, y, w, h, radius))
            }
        }
    }

    private fun shaded(gradient: PolyGradient, x: Float, y: Float, w: Float, h: Float, draw: () -> Unit) {
        if (w <= 0f || h <= 0f) return
        val s = state
        val tex: PolyBitmap
        val uv: (Float, Float, FloatArray) -> Unit
        if (gradient.linear) {
            tex = ramp(gradient)
            // Captures the state object current at this call.
            uv = gradientUv(gradient, s, x, y, w, h)
        } else {
            tex = boxRaster(gradient, w / h)
            uv = boxUv(s, x, w, y, h)
        }
        if (cpuOnly) return
        // Linear gradients that leave the ramp's range get their own texture instead of an atlas slot.
        val g = if (gradient.linear && !inRamp(gradient, x, y, w, h)) null else PolyGlyphPage.bitmap(tex)
        val page = g?.page ?: bitmapTexture(tex)
        begin(page, false)
        shading = if (g == null) uv else glyphUv(uv, g)
        try {
            draw()
        } finally {
            // Cleared even if draw throws, so later flat fills get no gradient UVs.
            shading = null
        }
    }

    // True when all four corners of the box map into the ramp, within one 8-bit step.
    private fun inRamp(g: PolyGradient, x: Float, y: Float, w: Float, h: Float): Boolean {
        for (i in 0 until 4) {
            // i = 0..3 gives (x,y), (x+w,y), (x,y+h), (x+w,y+h).
            val t = g.position(if (i and 1 == 0) x else x + w, if (i < 2) y else y + h, x, y, w, h)
            if (t < -0.003921569f || t > 1.0039216f) return false
        }
        return true
    }

    override fun rectStroke(x: Float, y: Float, w: Float, h: Float, color: Int, strokeWidth: Float, radius: Float) {
        stroke(x, y, w, h, color, strokeWidth, radius, shade = null)
    }

    override fun rectStrokeGradient(x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, strokeWidth: Float, radius: Float) {
        val sx = state.sx
        val sy = state.sy
        val tx = state.tx
        val ty = state.ty
        // Base color is the ramp start; each point is mapped back to local units by the scale and
        // offset read above.
        stroke(x, y, w, h, gradient.sample(0f), strokeWidth, radius, !gradient.affine) { px, py ->
            val mix = gradient.position((px - tx) / sx, (py - ty) / sy, x, y, w, h)
            gradient.sample(mix)
        }
    }

    private fun stroke(
        x: Float, y: Float, w: Float, h: Float, color: Int, strokeWidth: Float,
        radius: Float, dense: Boolean = false, shade: ((Float, Float) -> Int)?,
    ) {
        beginDraw()
        if (w <= 0f || h <= 0f || strokeWidth <= 0f) return
        // A stroke whose box matches the current rounded clip exactly is redrawn
        // inset by a quarter of its width, at half the width.
        val q = strokeWidth / 4f
        val rc = state.rclip
        if (rc != null && state.rot == null && radius >= q &&
            strokeWidth * scaleAvg() >= 2f && state.sx > 0f && state.sy > 0f
        ) {
            val b = boxPx(x, y, w, h, radius)
            val k = rc.box
            var exact = true
            for (i in 0..5) if (abs(b[i] - k[i]) > 0.001f) exact = false
            if (exact) {
                // Each recursive pass halves the width, so the recursion stops once the width
                // drops below two device pixels.
                stroke(
                    x + q, y + q, w - q * 2f, h - q * 2f, color, strokeWidth / 2f,
                    radius - q, dense, shade,
                )
                return
            }
        }
        // Sub-pixel strokes are drawn one device pixel wide, with alpha scaled by coverage.
        val swPx = strokeWidth * scaleAvg()
        val alphaMul = if (swPx < 1f) swPx else 1f
        // Example: at scale 2 a 0.25 width is 0.5 px, so alpha is halved and half becomes 0.25,
        // which makes one device pixel in total.
        val half = (if (swPx < 1f) (1f / scaleAvg()) else strokeWidth) / 2f
        val segs = cornerSegments(radius + half)
        // The outer radius grows with the stroke so the outer edge stays concentric with the inner one.
        val outer = rrectPoints(x - half, y - half, w + half * 2f, h + half * 2f, if (radius > 0f) radius + half else 0f, segs)
        // The inner radius is clamped at zero when the stroke is wider than the corner.
        var inner = rrectPoints(x + half, y + half, w - half * 2f, h - half * 2f, max(0f, radius - half), segs)
        var od = outer
        if (dense) {
            val (o2, i2) = densify(outer, inner)
            od = o2; inner = i2
        }
        val saved = state.rclip
        if (saved != null) {
            if (state.rot == null) {
                // Drop enclosing rounded clips whose box already contains the stroke's outer box.
                val b = boxPx(x - half, y - half, w + 2f * half, h + 2f * half,
                    if (radius > 0f) radius + half else 0f)
                var rc = saved
                while (rc != null) {
                    val k = rc.box
                    val e = 0.001f
                    // The walk stops at the first clip that is not rounded or that fails any of
                    // the six bounds by more than 0.001.
                    if (!rc.rrect || b[0] < k[0] - e || b[1] < k[1] - e ||
                        b[2] > k[2] + e || b[3] > k[3] + e ||
                        b[4] < k[4] - e || b[5] < k[5] - e
                    ) break
                    rc = rc.parent
                }
                state.rclip = rc
                // The saved clip is put back even if drawing throws.
                try {
                    strokeRing(od, inner, od.size / 2,
                            mulAlpha(color, alphaMul), shade?.let { fadedColor(it, alphaMul) }, half * 2f * scaleAvg() > 1.001f)
                } finally { state.rclip = saved }
                return
            }
            strokeRing(od, inner, od.size / 2,
                mulAlpha(color, alphaMul), shade?.let { fadedColor(it, alphaMul) }, half * 2f * scaleAvg() > 1.001f)
            return
        }
        strokeRing(od, inner, od.size / 2,
            mulAlpha(color, alphaMul), shade?.let { fadedColor(it, alphaMul) }, half * 2f * scaleAvg() > 1.001f)
    }

    override fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, strokeWidth: Float) {
        beginDraw()
        val dx = x2 - x1; val dy = y2 - y1
        val len = hypot(dx, dy)
        if (len <= 0f) return
        // Sub-pixel lines are widened to one device pixel, with alpha scaled by coverage.
        val swPx = strokeWidth * scaleAvg()
        val alphaMul = if (swPx < 1f) swPx else 1f
        val half = (if (swPx < 1f) 1f / scaleAvg() else strokeWidth) / 2f
        // Example: a horizontal line with dx=10 and half=1 gives nx=0, ny=1.
        val nx = -dy / len * half
        val ny = dx / len * half
        // Quad around the segment, offset by half the width along its normal.
        val pts = floatArrayOf(x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny)
        // The offsets are applied before the transform, so the width is in local units.
        transformInPlace(pts)
        fillPolygonPx(pts, 4, mulAlpha(color, alphaMul), true)
    }

    override fun fillPathGradient(path: PolyPath, x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient) =
        shaded(gradient, x, y, w, h) { fillPath(path, 0xFFFFFFFF.toInt()) }

    override fun fillPath(path: PolyPath, color: Int) {
        beginDraw()
        val loops = flatten(path)
        // Loops are moved to device space first, so areas and containment tests use device pixels.
        for (l in loops) transformInPlace(l)
        // A single loop needs no containment analysis and is filled as is.
        if (loops.size == 1) {
            fillPolygonPx(loops[0], loops[0].size / 2, color, false)
            return
        }
        val n = loops.size
        val area = FloatArray(n) { signedArea(loops[it], loops[it].size / 2) }
        // Parent is the smallest larger loop that contains this one; -1 when none does.
        val parent = IntArray(n) { -1 }
        // Winding contributed by the loops enclosing each loop.
        val outside = IntArray(n)

        val eo = path.evenOdd
        for (i in 0 until n) for (j in 0 until n) if (i != j) {
            // Only a loop with a strictly larger area can contain another, so loops of equal area
            // never nest.
            if (abs(area[j]) <= abs(area[i])) continue
            if (inLoop(loops[j], loops[i])) {
                outside[i] += loopWinding(eo, area, j)
                if (parent[i] < 0 || abs(area[j]) < abs(area[parent[i]])) parent[i] = j
            }
        }
        // A loop is an outer boundary when the area outside it is unfilled and the area inside it is filled.
        val outer = BooleanArray(n) {
            !windingFilled(eo, outside[it]) && windingFilled(eo, outside[it] + loopWinding(eo, area, it))
        }
        val holes = arrayOfNulls<ArrayList<Int>>(n)
        for (i in 0 until n) {
            // A hole is filled outside and unfilled inside; it belongs to the nearest enclosing outer loop.
            val hole = !outer[i] && windingFilled(eo, outside[i]) &&
                !windingFilled(eo, outside[i] + loopWinding(eo, area, i))
            if (!hole) continue
            var o = parent[i]
            while (o >= 0 && !outer[o]) o = parent[o]
            // A hole with no enclosing outer loop is dropped.
            if (o < 0) continue
            (holes[o] ?: ArrayList<Int>().also { holes[o] = it }).add(i)
        }
        for (i in 0 until n) {
            val h = holes[i]
            when {
                // Loops that are not outer boundaries are drawn only as holes of an outer loop.
                !outer[i] -> Unit
                h == null -> fillPolygonPx(loops[i], loops[i].size / 2, color, false)
                else -> fillWithHoles(loops, area, i, h, color)
            }
        }
    }

    private fun fillWithHoles(loops: List<FloatArray>, area: FloatArray, o: Int, holes: List<Int>, color: Int) {
        val c = mulAlpha(color, state.alpha)
        // Nothing is emitted when the alpha-scaled color is fully transparent.
        if (c ushr 24 == 0) return
        val rings = ArrayList<FloatArray>(holes.size * 2 + 2)
        // The outer ring is brought to positive-area order and each hole to the opposite order
        // before bridging.
        val cw = area[o] > 0f
        val ring = fillWithHolesRing(rings, loops[o], if (cw) 1f else -1f)
        var merged = if (cw) ring else reversed(ring)
        // Holes are bridged in order of their leftmost x.
        for (h in holes.sortedBy { minX(loops[it]) }) {
            val inner = fillWithHolesRing(rings, loops[h], if (area[h] > 0f) -1f else 1f)
            merged = bridge(merged, if (area[h] > 0f) reversed(inner) else inner)
        }
        // Body: the bridged polygon, ear-clipped into triangles.
        begin(whitePage(), false)
        // Every vertex samples the same texture point, so only the vertex colors show.
        val w = PolyGlyphPage.WHITE_UV
        for (t in earClip(merged, merged.size / 2)) {
            // Each triangle goes out as a quad whose last vertex repeats the third.
            val a = t[0] * 2; val b = t[1] * 2; val d = t[2] * 2
            quadVerts(merged[a], merged[a + 1], w, w, c, merged[b], merged[b + 1], w, w, c,
                merged[d], merged[d + 1], w, w, c, merged[d], merged[d + 1], w, w, c)
        }
        // Edge fade: each ring pair fades from full color on the inner ring to transparent on the outer ring.
        val clear = c and 0xFFFFFF
        // rings holds pairs, with the inner ring at an even index and its outer ring right after
        // it.
        for (k in rings.indices step 2) {
            val inner = rings[k]; val outer = rings[k + 1]
            val n = inner.size / 2
            for (i in 0 until n) {
                // The last vertex wraps to the first to close the ring.
                val a = i * 2; val b = ((i + 1) % n) * 2
                quadVerts(inner[a], inner[a + 1], w, w, c, outer[a], outer[a + 1], w, w, clear,
                    outer[b], outer[b + 1], w, w, clear, inner[b], inner[b + 1], w, w, c)
            }
        }
    }

    private fun minX(p: FloatArray): Float {
        var m = Float.MAX_VALUE
        var i = 0
        while (i < p.size) { m = min(m, p[i]); i += 2 }
        return m
    }

    private fun reversed(p: FloatArray): FloatArray {
        val n = p.size / 2
        // Point order is reversed but each x,y pair stays together; points a,b,c become c,b,a.
        return FloatArray(p.size) { if (it % 2 == 0) p[(n - 1 - it / 2) * 2]
            else p[(n - 1 - it / 2) * 2 + 1] }
    }

    private fun inLoop(outer: FloatArray, p: FloatArray): Boolean {
        var i = 0
        while (i < p.size) {
            if (!pointInLoop(outer, p[i], p[i + 1])) return false
            i += 2
        }
        return true
    }

    private fun pointInLoop(p: FloatArray, x: Float, y: Float): Boolean {
        var inside = false
        val n = p.size / 2
        var j = n - 1
        for (i in 0 until n) {
            val yi = p[i * 2 + 1]; val yj = p[j * 2 + 1]
            // Half-open crossing test: horizontal edges never count, and yj - yi is never zero in
            // the division.
            if ((yi > y) != (yj > y)) {
                val xi = p[i * 2]; val xj = p[j * 2]
                if (x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
            }
            j = i
        }
        return inside
    }

    // Joins a hole to the outer ring with a zero-width bridge (keyhole) starting at the
    // hole's leftmost vertex, so the result can be ear-clipped as one polygon.
    private fun bridge(outer: FloatArray, hole: FloatArray): FloatArray {
        val no = outer.size / 2
        val nh = hole.size / 2
        var hi = 0
        for (i in 1 until nh)
            // The leftmost vertex is chosen, with ties going to the smaller y.
            if (hole[i * 2] < hole[hi * 2] || (hole[i * 2] == hole[hi * 2] && hole[i * 2 + 1] < hole[hi * 2 + 1])) hi = i
        val hx = hole[hi * 2]; val hy = hole[hi * 2 + 1]
        // Nearest outer edge crossed by a horizontal ray going left from the hole vertex.
        var qx = -Float.MAX_VALUE
        var m = -1
        var touch = false
        for (i in 0 until no) {
            val j = bridgeNext(no, i)
            if (hy <= bridgeY(outer,i) && hy >= bridgeY(outer,j) && bridgeY(outer,j) != bridgeY(outer,i)) {
                val ix = bridgeX(outer,i) + (hy - bridgeY(outer,i)) * (bridgeX(outer,j) - bridgeX(outer,i)) / (bridgeY(outer,j) - bridgeY(outer,i))
                if (ix <= hx && ix > qx) {
                    qx = ix
                    // Of the crossed edge's endpoints, the one with the smaller x is taken as the
                    // bridge end.
                    m = if (bridgeX(outer,i) < bridgeX(outer,j)) i else j
                    // The hit lies exactly on the hole vertex, so no blocking vertex can exist and
                    // the search below is skipped.
                    if (ix == hx) { touch = true; break }
                }
            }
        }
        // The ray hits nothing: fall back to the nearest outer vertex.
        if (m < 0) {
            var d = Float.MAX_VALUE
            for (i in 0 until no) {
                val dd = hypot(bridgeX(outer,i) - hx, bridgeY(outer,i) - hy)
                if (dd < d) { d = dd; m = i }
            }
        } else if (!touch) {
            // Vertices inside the triangle between the hole vertex, the hit point and the edge
            // endpoint may block the bridge; pick the visible one with the smallest angle to the ray.
            val stop = m
            val mx = bridgeX(outer,m); val my = bridgeY(outer,m)
            var tan = Float.MAX_VALUE
            var p = m
            do {
                val px = bridgeX(outer,p); val py = bridgeY(outer,p)
                val ax = if (hy < my) hx else qx; val cx = if (hy < my) qx else hx
                val inside = (cx - px) * (hy - py) >= (ax - px) * (hy - py) &&
                    (ax - px) * (my - py) >= (mx - px) * (hy - py) &&
                    (mx - px) * (hy - py) >= (cx - px) * (my - py)
                if (hx >= px && px >= mx && hx != px && inside) {
                    val r = abs(hy - py) / (hx - px)
                    val a = bridgePrev(no,p); val b = bridgeNext(no,p)
                    val vis = if (bridgeArea(outer,a, p, b) < 0f)
                        bridgeArea(px, py, hx, hy, bridgeX(outer,b), bridgeY(outer,b)) >= 0f &&
                            bridgeArea(px, py, bridgeX(outer,a), bridgeY(outer,a), hx, hy) >= 0f
                    else bridgeArea(px, py, hx, hy, bridgeX(outer,a), bridgeY(outer,a)) < 0f ||
                        bridgeArea(px, py, bridgeX(outer,b), bridgeY(outer,b), hx, hy) < 0f
                    if (vis) {
                        val sector = (bridgeArea(outer,bridgePrev(no,m), m, bridgePrev(no,p)) < 0f) &&
                            (bridgeArea(outer,bridgeNext(no,p), m, bridgeNext(no,m)) < 0f)
                        // Ties in angle go to the vertex further right, then to the one whose
                        // sector holds the current candidate.
                        if (r < tan || (r == tan && (px > bridgeX(outer,m) ||
                                (px == bridgeX(outer,m) && sector)))) { m = p; tan = r }
                    }
                }
                p = bridgeNext(no,p)
            } while (p != stop)
        }
        // The result has no + nh + 2 points: the hole's start vertex and the outer vertex m each
        // appear twice to close the bridge. Example: no=4, nh=3, m=1 gives 2 + 4 + 3 = 9 points.
        val out = FloatArray((no + nh + 2) * 2)
        // The write index is shared by every bridgePut call, so the three copy loops fill out back
        // to back.
        val k = Ref.IntRef()
        for (i in 0..m) bridgePut(out, k, outer, i)
        // 0..nh runs nh + 1 times, so the walk around the hole ends back on its leftmost vertex.
        for (s in 0..nh) bridgePut(out, k, hole, (hi + s) % nh)
        // Starting at m rather than m + 1 repeats the outer vertex the bridge leaves from.
        for (i in m until no) bridgePut(out, k, outer, i)
        return out
    }

    override fun strokePolylineGradient(
        points: FloatArray,
        closed: Boolean,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        gradient: PolyGradient,
        strokeWidth: Float,
        cap: Int,
        join: Int,
    ) = shaded(gradient, x, y, w, h) { strokePolyline(points, closed, -1, strokeWidth, cap, join) }

    override fun strokePolyline(points: FloatArray, closed: Boolean, color: Int, strokeWidth: Float, cap: Int, join: Int) {
        beginDraw()
        // beginDraw runs even when nothing is drawn.
        if (points.size < 4 || strokeWidth <= 0f) return
        // collapse coincident vertices
        val p = dedupe(points)
        if (p.size == 2) {
            // a single point: cap 0 draws nothing, cap 1 a dot, otherwise a square
            if (cap != 0) {
                rect(
                    p[0] - strokeWidth / 2f, p[1] - strokeWidth / 2f, strokeWidth, strokeWidth, color,
                    if (cap == 1) strokeWidth / 2f else 0f,
                )
            }
            return
        }
        // Closure is tested on the raw endpoints, before dedupe, and needs at least three distinct
        // vertices.
        val loop = (closed || hypot(points[0] - points[points.size - 2], points[1] - points[points.size - 1]) <= 1e-3f) && p.size >= 6
        transformInPlace(p)
        val n = p.size / 2
        if (n < 2) return
        val swPx = strokeWidth * scaleAvg()
        // strokes thinner than a pixel fade by their width
        val c = mulAlpha(color, if (swPx < 1f) swPx else 1f)
        // Width is at least one pixel, so a 0.5 px stroke is drawn 1 px wide at half alpha.
        val half = maxOf(swPx, 1f) / 2f
        // square cap (2): extend each open end by half the width
        if (!loop && cap == 2) {
            strokePolylineExtend(p, half, 0, 1); strokePolylineExtend(p, half, n - 1, n - 2)
        }
        // arc segment count grows with the square root of the half width
        val arcSegs = maxOf(4, minOf(32, ceil(sqrt(half) * 3.2f).toInt()))
        // A round join writes segs + 1 points per rail. Because |turn| is at most PI, segs never
        // exceeds arcSegs, so arcSegs + 1 slots per vertex always fit.
        val per = if (join == 1) arcSegs + 1 else 1
        val left = FloatArray(n * per * 2)
        val right = FloatArray(n * per * 2)
        var lo = 0
        var ro = 0
        for (i in 0 until n) {
            val prev = if (loop) (i + n - 1) % n else if (i > 0) i - 1 else -1
            val next = if (loop) (i + 1) % n else if (i < n - 1) i + 1 else -1
            var mx = 0f; var my = 0f; var d0x = 0f; var d0y = 0f; var d1x = 0f; var d1y = 0f
            if (prev >= 0) {
                var dx = p[i * 2] - p[prev * 2]; var dy = p[i * 2 + 1] - p[prev * 2 + 1]
                val l = hypot(dx, dy); dx /= l; dy /= l; d0x = dx; d0y = dy; mx -= dy; my += dx
            }
            if (next >= 0) {
                var dx = p[next * 2] - p[i * 2]; var dy = p[next * 2 + 1] - p[i * 2 + 1]
                val l = hypot(dx, dy); dx /= l; dy /= l; d1x = dx; d1y = dy; mx -= dy; my += dx
            }
            if (prev >= 0 && next >= 0) { mx /= 2f; my /= 2f }
            val d2 = mx * mx + my * my
            // miter tip rides 1/|m|^2; clamp spikes at very acute turns (miter-limit 4)
            val k = if (d2 > 1e-6f) half * minOf(1f / d2, 4f) else half
            val px = p[i * 2]
            val py = p[i * 2 + 1]
            // Signed angle from the incoming to the outgoing direction, from cross and dot
            // products, in (-PI, PI].
            val turn = if (join == 1 && prev >= 0 && next >= 0) {
                atan2(d0x * d1y - d0y * d1x, d0x * d1x + d0y * d1y)
            } else 0f
            // Straight and miter joins emit one point per rail; the arc loop also writes one point
            // to each rail per step. So lo and ro always match, and m indexes both rails.
            if (abs(turn) < 1e-3f) {
                left[lo++] = px + mx * k; left[lo++] = py + my * k
                right[ro++] = px - mx * k; right[ro++] = py - my * k
                continue
            }
            // round join: the outer side follows an arc about the vertex, the inner side stays at the miter point
            val segs = maxOf(1, ceil(arcSegs * abs(turn) / PI.toFloat()).toInt())
            // Positive turn puts the arc on the right rail; a0 is the angle of the incoming
            // segment's outer normal. The arc then sweeps by turn to the outgoing normal.
            val s = if (turn > 0f) -1f else 1f
            val a0 = atan2(d0x * s, -d0y * s)
            val ix = px - mx * k * s
            val iy = py - my * k * s
            for (ss in 0..segs) {
                val a = a0 + turn * ss / segs
                val ax = px + cos(a) * half
                val ay = py + sin(a) * half
                if (turn > 0f) { left[lo++] = ix; left[lo++] = iy; right[ro++] = ax; right[ro++] = ay }
                else { left[lo++] = ax; left[lo++] = ay; right[ro++] = ix; right[ro++] = iy }
            }
        }
        val m = lo / 2
        // Trims slots left unused when turns used fewer than per points.
        val l = if (lo == left.size) left else left.copyOf(lo)
        val r = if (ro == right.size) right else right.copyOf(ro)
        if (loop) {
            // closed stroke: the rail enclosing the larger area is the outer ring
            val outerLeft = abs(signedArea(l, m)) >= abs(signedArea(r, m))
            val lp = if (outerLeft) l else r
            val rp = if (outerLeft) r else l
            // Antialiasing is requested only for strokes wider than one pixel.
            strokeRing(lp, rp, m, c, band = half * 2f > 1.001f)
            return
        }
        val segs = if (cap == 1) arcSegs else 0
        // Round caps add segs - 1 arc points per end, because the rail endpoints close the arc.
        // Caps 0 and 2 add none; square ends were already extended.
        val ce = (segs - 1).coerceAtLeast(0)
        // outline: left rail forward, end cap, right rail backward, start cap
        val out = FloatArray((m * 2 + ce * 2) * 2)
        val o = Ref.IntRef()
        for (i in 0 until m) { out[o.element++] = l[i * 2]; out[o.element++] = l[i * 2 + 1] }
        strokePolylineCap(p, segs, out, o, half, n - 1, l, m - 1)
        for (i in m - 1 downTo 0) { out[o.element++] = r[i * 2]; out[o.element++] = r[i * 2 + 1] }
        strokePolylineCap(p, segs, out, o, half, 0, r, 0)
        // quads between the two rails, then a fan of quads over each cap
        val total = o.element / 2
        val quads = IntArray((m - 1 + ce * 2) * 4)
        val q = Ref.IntRef()
        for (k in 0 until m - 1) strokePolylineQuad(quads, q, k, k + 1, rightRailIndex(m, ce, k + 1), rightRailIndex(m, ce, k))
        // End cap fan: every quad starts at the last left point and repeats its final vertex, so
        // each quad is a triangle.
        for (j in 0 until ce) strokePolylineQuad(quads, q, m - 1, m + j, m + j + 1, m + j + 1)
        // Start cap fan is anchored at the right rail's first point. It wraps modulo total back to
        // index 0, which is l[0].
        for (j in 0 until ce) strokePolylineQuad(quads, q, rightRailIndex(m, ce, 0), rightRailIndex(m, ce, 0) + 1 + j, (rightRailIndex(m, ce, 0) + 2 + j) % total, (rightRailIndex(m, ce, 0) + 2 + j) % total)
        fillPolygonPx(out, total, c, false, quads = quads)
    }

    override fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont) =
        glyphs(text, x, y, color, font, 0f, roundJoins = false, subpixel = true)

    override fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont, letterSpacing: Float) =
        glyphs(text, x, y, color, font, 0f, roundJoins = false, subpixel = true, letterSpacing = letterSpacing)

    override fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont, letterSpacing: Float, skewX: Float) {
        // A zero y scale would divide by zero in the shear, so the text is drawn unskewed.
        if (skewX == 0f || state.sy == 0f) {
            text(text, x, y, color, font, letterSpacing)
            return
        }
        // glyph quads lean by their vertical distance from the text's y line
        shearX = skewX * state.sx / state.sy
        shearBase = y * state.sy + state.ty
        glyphs(text, x, y, color, font, 0f, roundJoins = false, subpixel = true, letterSpacing = letterSpacing)
        // Reset so later glyph quads are drawn unsheared.
        shearX = 0f
    }

    override fun textOutline(text: String, x: Float, y: Float, color: Int, font: PolyFont, width: Float) =
        glyphs(text, x, y, color, font, width * scaleAvg(), roundJoins = true, subpixel = true)

    private fun glyphs(text: String, x: Float, y: Float, color: Int, font: PolyFont, outlinePx: Float, roundJoins: Boolean, subpixel: Boolean, letterSpacing: Float = 0f) {
        beginDraw()
        val rasterizer = PolyGlyphPage.rasterizer ?: return
        val face = rasterizer.face(font.name) ?: return
        val c = mulAlpha(color, state.alpha)
        if (c ushr 24 == 0) return

        // size bucket in quarter pixels at the glyph scale
        val gs = state.glyphScale
        val outline = outlinePx / gs
        // Example: size 12, scaleAvg 2, glyph scale 2 gives bucket 48.
        val bucket = (font.size * scaleAvg() / gs * PolyGlyphPage.SUBPIXELS).roundToInt()
        // Outlines use -1; fills pick a gamma bucket from the color before alpha.
        val lum = if (outline > 0f) -1 else PolyMaskGamma.bucket(color)
        val atlas = if (cpuOnly) null else PolyGlyphPage.atlas(face, bucket, outline, roundJoins, lum)

        var fallbackFace: PolyGlyphPage.Face? = null
        var fbAtlas: HashMap<Int, PolyGlyphPage.Glyph?>? = null
        // pen position in user space, before the transform
        var penX = x
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)

            // glyph missing from the face -> try the unifont fallback
            var f = face
            var id = face.glyph(cp)
            if (id == 0 && !Character.isWhitespace(cp)) {
                // The fallback atlas stays null in cpu-only mode.
                if (fallbackFace == null) {
                    fallbackFace = PolyGlyphPage.rasterizer?.face(FALLBACK_FONT)
                    if (fallbackFace != null && !cpuOnly) fbAtlas = PolyGlyphPage.atlas(fallbackFace, bucket, outline, roundJoins, lum)
                }
                // If the fallback lacks the glyph too, id stays 0 and the primary face is used.
                if (fallbackFace != null && fallbackFace.glyph(cp).also { id = it } != 0) f = fallbackFace
            }

            val devX = penX * state.sx + state.tx
            if (gs != 1f) {
                // scaled glyphs: the fractional device x picks one of four subpixel phases
                val phase = if (subpixel) ((devX - floor(devX)) * PolyGlyphPage.SUBPIXELS).toInt() else 0
                val pg = atlasGlyph(face, atlas, fbAtlas, bucket, outline, roundJoins, lum, f, id, phase)
                if (pg != null) {
                    val px = devX + (pg.offX - phase / PolyGlyphPage.SUBPIXELS.toFloat()) * gs
                    val py = y * state.sy + state.ty + pg.offY * gs
                    begin(pg.page, false)
                    glyphQuad(px, py, px + pg.w * gs, py + pg.h * gs, pg.u0, pg.v0, pg.u1, pg.v1, c)
                }
                penX += f.advance(id) * font.size + letterSpacing
            } else {
                // x is already device px: integer when snapped, fractional -> phase variant
                var base = if (subpixel) floor(devX).toInt() else devX.roundToInt()
                // Rounds to the nearest quarter pixel. Example: devX = 10.9 gives 3.6, which rounds
                // to 4 and carries to base 11 with phase 0.
                var phase = if (subpixel) ((devX - base) * PolyGlyphPage.SUBPIXELS).roundToInt() else 0
                if (phase == PolyGlyphPage.SUBPIXELS) { base++; phase = 0 }
                val pg = atlasGlyph(face, atlas, fbAtlas, bucket, outline, roundJoins, lum, f, id, phase)
                if (pg != null) {
                    val px = base + pg.offX
                    val py = (y * state.sy + state.ty).roundToInt() + pg.offY
                    begin(pg.page, false)
                    glyphQuad(px.toFloat(), py.toFloat(), (px + pg.w).toFloat(), (py + pg.h).toFloat(), pg.u0, pg.v0, pg.u1, pg.v1, c)
                }
                penX += f.advance(id) * font.size + letterSpacing
            }
        }
    }

    override fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float) {
        if (cpuOnly) return
        val lines = text.lines()
        if (shadow) {
            // the shadow is offset by one scaled pixel on both axes
            beginDraw()
            // The shadow pass runs first so the text covers it.
            lines.forEachIndexed { i, line -> mcLine(line, x + scale, y + i * 9f * scale + scale, color, scale, shadow = true) }
        }
        beginDraw()
        lines.forEachIndexed { i, line -> mcLine(line, x, y + i * 9f * scale, color, scale, shadow = false) }
    }

    override fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float) {
        beginDraw()
        if (cpuOnly) return
        val c = mulAlpha(outlineColor, state.alpha)
        val rects = if (c ushr 24 == 0) {
            null
        } else {
            // Null when the outline is transparent or no rasterizer exists; the text is still
            // drawn.
            PolyGlyphPage.rasterizer?.let { mcOutlines.getOrPut(text to FontManager.revision) { mcOutline(it, text) } }
        }
        // outline rects in the outline color on the white page, the text is drawn on top
        if (rects != null && rects.isNotEmpty()) {
            begin(whitePage(), false)
            val s = state
            val wuv = PolyGlyphPage.WHITE_UV
            var i = 0
            while (i < rects.size) {
                // snap both corners to device pixels; boxes that collapse to zero size are skipped
                val ax = ((x + rects[i] * scale) * s.sx + s.tx).roundToInt().toFloat(); val ay = ((y + rects[i + 1] * scale) * s.sy + s.ty).roundToInt().toFloat()
                val bx = ((x + rects[i + 2] * scale) * s.sx + s.tx).roundToInt().toFloat(); val by = ((y + rects[i + 3] * scale) * s.sy + s.ty).roundToInt().toFloat()
                // min and max keep corners ordered under negative scale.
                if (ax != bx && ay != by) quadPx(minOf(ax, bx), minOf(ay, by), maxOf(ax, bx), maxOf(ay, by), wuv, wuv, wuv, wuv, c)
                i += 4
            }
        }
        mcText(text, x, y, color, shadow = false, scale)
    }

    private fun glyphQuad(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float, c: Int) {
        if (shearX == 0f) {
            quadPx(x0, y0, x1, y1, u0, v0, u1, v1, c)
            return
        }
        // Rows at shearBase stay put; with positive shearX, rows above it (smaller y) shift right.
        val s0 = shearX * (shearBase - y0)
        val s1 = shearX * (shearBase - y1)
        vertex(x0 + s0, y0, u0, v0, c)
        vertex(x0 + s1, y1, u0, v1, c)
        vertex(x1 + s1, y1, u1, v1, c)
        vertex(x1 + s0, y0, u1, v0, c)
    }

    // solid quad in the given color on the white page, corners in user coordinates
    private fun mcEffect(x0: Float, y0: Float, x1: Float, y1: Float, color: Int) {
        val c = mulAlpha(color, state.alpha)
        if (c ushr 24 == 0) return
        begin(whitePage(), false)
        val s = state
        val w = PolyGlyphPage.WHITE_UV
        quadPx(x0 * s.sx + s.tx, y0 * s.sy + s.ty, x1 * s.sx + s.tx, y1 * s.sy + s.ty, w, w, w, w, c)
    }

    /** Legacy Minecraft `§`-codes through the full vanilla font. */
    private fun mcLine(line: String, x: Float, top: Float, color: Int, scale: Float, shadow: Boolean) {
        // scaled vanilla cell geometry
        val baseline = top + 7f * scale               // scaled 8px cell, baseline ~7 from the top
        var curColor = color
        var bold = false
        var italic = false
        var under = false
        var strike = false
        var pen = x
        var i = 0
        while (i < line.length) {
            val cp = line.codePointAt(i)
            i += Character.charCount(cp)
            // A § at the very end of the line has no code after it and is drawn as an ordinary
            // character.
            if (cp == 0xA7 && i < line.length) {
                // §-code: reset styles / change colour / style
                val code = "0123456789abcdeflrmno".indexOf(line[i].lowercaseChar())
                // The character after § is consumed even when it is no known code (index -1), so
                // an unknown code draws nothing and changes no style.
                i++
                if (code in 0..15 || code == 17) { bold = false; italic = false; under = false; strike = false }
                when (code) {
                    in 0..15 -> curColor = (color and 0x00FFFFFF.inv()) or MC_COLORS[code]
                    16 -> bold = true
                    17 -> curColor = color // reset colour
                    18 -> strike = true
                    19 -> under = true
                    20 -> italic = true
                }
                continue
            }
            // shadow colour: every channel at a quarter, alpha kept
            val dim = if (shadow) {
                // Example: 0xFFFF8040 becomes 0xFF3F2010.
                val r = ((curColor shr 16) and 0xFF) / 4
                val g = ((curColor shr 8) and 0xFF) / 4
                val b = (curColor and 0xFF) / 4
                (curColor and 0x00FFFFFF.inv()) or (r shl 16) or (g shl 8) or b
            } else {
                curColor
            }
            val g = McGlyphs.source?.invoke(cp)
            // With scale 2 and offset 2 the shadow pass shifts by 2 px; the main pass never
            // shifts.
            val shadowOffsetPx = if (shadow && g != null) (g.offset - 1f) * scale else 0f

            // italic: shear around the middle of the glyph cell
            shearX = if (italic) 0.25f * state.sx / state.sy else 0f
            // Screen-space y of the cell middle (4 of 8 scaled px), so the top and bottom of a
            // glyph lean opposite ways.
            shearBase = (top + shadowOffsetPx + 4f * scale) * state.sy + state.ty
            val start = pen
            if (g != null) {
                mcGlyph(g, pen + shadowOffsetPx, top + shadowOffsetPx, scale, dim)
                // Bold draws a second copy shifted by offset and widens the advance by the same
                // amount.
                if (bold) mcGlyph(g, pen + shadowOffsetPx + g.offset * scale, top + shadowOffsetPx, scale, dim)
                pen += (g.advance + if (bold) g.offset else 0f) * scale
            } else {
                // no sheet glyph: the rasterized minecraft face, then unifont
                val mainFace = PolyGlyphPage.rasterizer?.face(if (bold) "minecraft-bold" else "minecraft")
                val unicode = Character.toChars(cp).concatToString()
                pen += if (mainFace != null && mainFace.glyph(cp) != 0) {
                    val glyphFont = PolyFont(if (bold) "minecraft-bold" else "minecraft", 10f * scale)
                    glyphs(unicode, pen, baseline, dim, glyphFont, 0f, false, false)
                    mainFace.advance(mainFace.glyph(cp)) * glyphFont.size
                } else {
                    val unicodeFont = PolyFont(FALLBACK_FONT, 8f * scale)
                    // Without a unifont face the character is skipped entirely, including its
                    // underline and strike.
                    val face = PolyGlyphPage.rasterizer?.face(FALLBACK_FONT) ?: continue
                    glyphs(unicode, pen, baseline, dim, unicodeFont, 0f, false, false)
                    face.advance(face.glyph(cp)) * unicodeFont.size
                }
            }
            // underline / strike span this character's pen advance
            if (under) {
                // Starts one scaled pixel left of the character and ends at the new pen, so
                // adjacent underlined characters join.
                mcEffect(start + shadowOffsetPx - scale, top + shadowOffsetPx + 8f * scale, pen + shadowOffsetPx, top + shadowOffsetPx + 9f * scale, dim)
            }
            if (strike) {
                mcEffect(start + shadowOffsetPx - scale, top + shadowOffsetPx + 3.5f * scale, pen + shadowOffsetPx, top + shadowOffsetPx + 4.5f * scale, dim)
            }
        }
        shearX = 0f
    }

    /**
     * One glyph of the Minecraft font sheet, scaled from its logical size
     * to [scale]. Drawn from the sheet with nearest sampling when it covers
     * at least its pixel size on screen, otherwise from the linear bitmap.
     * UVs follow the glyph's page through [PolyGlyphPage] when it has one.
     */
    private fun mcGlyph(g: McGlyph, left: Float, top: Float, scale: Float, color: Int) {
        val sheet = g.bitmap ?: return
        val alpha = mulAlpha(color, state.alpha)
        // Fully transparent glyphs return before any texture is bound.
        if ((alpha ushr 24) == 0) return
        // nearest only when the glyph is drawn at or above its pixel size
        val st = state
        // Example: width 8 at scale 1 with sx 2 covers 16 screen px, so a glyph with pixelWidth 16
        // uses nearest.
        val nearest = abs(g.width * scale * st.sx) >= g.pixelWidth
            && abs(g.height * scale * st.sy) >= g.pixelHeight
        // Without a linear bitmap, a downscaled glyph is not drawn.
        val b = if (nearest) sheet else (g.linearBitmap ?: return)
        val p = PolyGlyphPage.bitmap(b)
        val texture = p?.page ?: bitmapTexture(b)
        begin(texture, premultiplied = !nearest, nearest = nearest)
        // The linear bitmap is premultiplied, so RGB is scaled by alpha to match.
        val tint = if (nearest) alpha else scaleArgb(alpha or 0xFF000000.toInt(), (alpha ushr 24) / 255f) // premultiplied for the linear bitmap
        val x0 = left * st.sx + st.tx
        val y0 = (top + g.top * scale) * st.sy + st.ty
        val q = NEAREST_TIE_BIAS // 1/256 of a texel, in normalised units
        // The 1/256-texel shift is converted into page UV units, so it stays the same fraction of
        // a texel when the glyph lives on a shared page.
        val ou = if (nearest) q * ((p?.u1 ?: 1f) - (p?.u0 ?: 0f)) / b.width else 0f
        val ov = if (nearest) q * ((p?.v1 ?: 1f) - (p?.v0 ?: 0f)) / b.height else 0f
        glyphQuad(
            x0, y0, x0 + g.width * scale * st.sx, y0 + g.height * scale * st.sy,
            (if (nearest) (p?.u(g.u0) ?: g.u0) else (p?.u0 ?: 0f)) + ou, (if (nearest) (p?.v(g.v0) ?: g.v0) else (p?.v0 ?: 0f)) + ov,
            (if (nearest) (p?.u(g.u1) ?: g.u1) else (p?.u1 ?: 1f)) + ou, (if (nearest) (p?.v(g.v1) ?: g.v1) else (p?.v1 ?: 1f)) + ov,
            tint,
        )
    }

    // ---- images ---------------------------------------------------------

    override fun image(
        bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float,
        u0: Float, v0: Float, u1: Float, v1: Float, tint: Int, filterQuality: FilterQuality,
    ) {
        beginDraw()
        val alpha = mulAlpha(tint, state.alpha)
        // beginDraw runs even when nothing is drawn.
        if (alpha ushr 24 == 0 || cpuOnly) return
        val g = PolyGlyphPage.bitmap(bitmap)
        val texture = g?.page ?: bitmapTexture(bitmap)
        begin(texture, premultiplied = false, nearest = filterQuality == FilterQuality.None)
        val x0 = x * state.sx + state.tx
        val y0 = y * state.sy + state.ty
        val x1 = x0 + w * state.sx
        val y1 = y0 + h * state.sy
        val oc = if (filterQuality == FilterQuality.None) NEAREST_TIE_BIAS else 0f // 1/256 of a texel, in normalised units
        // nearest sampling: UVs shifted by 1/256 of a texel of the page
        val ou = if (filterQuality == FilterQuality.None) oc * (if (g != null) abs(g.u(1f) - g.u(0f)) else 1f) / bitmap.width else 0f
        val ov = if (filterQuality == FilterQuality.None) oc * (if (g != null) abs(g.v(1f) - g.v(0f)) else 1f) / bitmap.height else 0f
        val ua = (g?.u(u0) ?: u0) + ou; val va = (g?.v(v0) ?: v0) + ov
        val ub = (g?.u(u1) ?: u1) + ou; val vb = (g?.v(v1) ?: v1) + ov

        // Under a rounded clip that the image covers, or that does not safely
        // contain it, the image is filled as a clipped polygon with UVs
        // interpolated from the box; otherwise it is a plain quad.
        val clip = state.rclip
        // The polygon path needs an unrotated, positively scaled, non-empty box; anything else
        // falls back to the plain quad.
        if (clip != null && state.rot == null
            && state.sx > 0f && state.sy > 0f && x1 > x0 && y1 > y0
        ) {
            val b = clip.box
            val eps = 1e-3f
            // True when the image covers the whole clip box, within 1e-3 px.
            val insideOne =
                x0 <= b[0] + eps && y0 <= b[1] + eps && x1 >= b[2] - eps && y1 >= b[3] - eps
            val safe = clip.safe
            // safe holds two rectangles of four values each; an image inside either one needs no
            // clipping.
            val safeOne =
                x0 >= safe[0] && y0 >= safe[1] && x1 <= safe[2] && y1 <= safe[3] ||
                x0 >= safe[4] && y0 >= safe[5] && x1 <= safe[6] && y1 <= safe[7]

            if (insideOne || !safeOne) {
                val u0m = min(ua, ub); val u1m = max(ua, ub)
                val v0m = min(va, vb); val v1m = max(va, vb)
                val uv: (Float, Float, FloatArray) -> Unit = { px, py, outUv ->
                    // endpoint UVs interpolated across the pixel box, clamped to their range
                    outUv[0] = (ua + (px - x0) / (x1 - x0) * (ub - ua)).coerceIn(u0m, u1m)
                    outUv[1] = (va + (py - y0) / (y1 - y0) * (vb - va)).coerceIn(v0m, v1m)
                }
                clippedFill(x, y, w, h, 0f) { fillPolygonPx(it, it.size / 2, tint, true, uv, true) }
                return
            }
        }
        quadPx(x0, y0, x1, y1, ua, va, ub, vb, alpha)
    }

    // ---- shadows --------------------------------------------------------

    override fun shadow(x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow) {
        // A zero-size hole gives a plain shadow.
        shadowWithHole(x, y, w, h, radius, shadow, 0f, 0f, 0f, 0f, 0f)
    }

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
            FloatArray(HOLE_STEPS * 4) { i ->
                val a = i / 4 * (PI / 2).toFloat() / (HOLE_STEPS - 1)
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
        return Arrays.equals(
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
            layer(l.mark!!, l.alpha)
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
            vertical = abs(sb) >= abs(sa) // axis the stops travel after mapping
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

    /**
     * Clips subsequent fills to a convex polygon (interleaved XY in the current local space).
     * Rotated transforms and concave or degenerate polygons are left to the PolyRenderer default.
     */
    override fun clipPolygon(points: FloatArray) {
        // The default clip always applies; the polygon clip below is only added for unrotated
        // transforms.
        super.clipPolygon(points)
        if (state.rot != null) return
        // drop consecutive points closer than 0.01 px
        val p = FloatArray(points.size)
        var k = 0
        var l = Float.MAX_VALUE
        var t = Float.MAX_VALUE
        var r = -Float.MAX_VALUE
        var b = -Float.MAX_VALUE
        var i = 0
        while (i < points.size) {
            val x = points[i] * state.sx + state.tx
            val y = points[i + 1] * state.sy + state.ty
            // The first point is always kept; later points are dropped only when both coordinates
            // lie within 0.01 of the last kept point, and NaN coordinates are never dropped.
            if (k <= 0 || !(abs(x - p[k - 2]) < 0.01f) || !(abs(y - p[k - 1]) < 0.01f)) {
                p[k++] = x
                p[k++] = y
                l = min(l, x); t = min(t, y); r = max(r, x); b = max(b, y)
            }
            i += 2
        }
        // drop a closing duplicate
        if (k > 4 && abs(p[0] - p[k - 2]) < 0.01f && abs(p[1] - p[k - 1]) < 0.01f) k -= 2
        val n = k / 2
        if (n < 3) return            // degenerate: leave the clip unchanged
        val poly = p.copyOf(k)
        orient(poly)
        for (i in 0 until n) {       // convexity test (every cross >= 0 for CCW)
            val a = i * 2; val c = ((i + 1) % n) * 2; val d = ((i + 2) % n) * 2
            // The -0.01 tolerance accepts nearly collinear vertices as convex.
            if ((poly[c] - poly[a]) * (poly[d + 1] - poly[c + 1]) -
                (poly[c + 1] - poly[a + 1]) * (poly[d] - poly[c]) < -0.01f) return
        }
        val inner = FloatArray(k)
        val outer = FloatArray(k)
        offsetPolygon(poly, n, +1f, inner, outer)
        state.rclip = RClip(poly, inner, outer, state.rclip, NO_SAFE, floatArrayOf(l, t, r, b, 0f, 0f), false)
    }

    override fun clipOutRect(x: Float, y: Float, w: Float, h: Float) {
        // Holes thinner than one device pixel on either axis are ignored.
        if (w * abs(state.sx) < 1f || h * abs(state.sy) < 1f) return
        // record the rect as a hole polygon in device space
        val p = floatArrayOf(x, y, x + w, y, x + w, y + h, x, y + h)
        transformInPlace(p)
        state.rot?.let { m ->
            var i = 0
            while (i < p.size) {
                // x is saved because p[i] is overwritten before the y row uses it.
                val px = p[i]
                p[i] = m[0] * px + m[1] * p[i + 1] + m[4]
                p[i + 1] = m[2] * px + m[3] * p[i + 1] + m[5]
                i += 2
            }
        }
        orient(p)
        val inner = FloatArray(8)
        val outer = FloatArray(8)
        offsetPolygon(p, 4, +1f, inner, outer)
        state.hole = RClip(p, inner, outer, state.hole, NONE, NONE)
    }

    // Ensure non-negative signed area, reversing the vertex order otherwise.
    private fun orient(p: FloatArray) {
        if (signedArea(p, p.size / 2) >= 0f) return
        val n = p.size / 4
        // Swaps each vertex in the first half with its mirror; an odd middle vertex stays put.
        for (i in 0 until n) {
            val j = p.size / 2 - 1 - i; val tx = p[i * 2]; val ty = p[i * 2 + 1]
            p[i * 2] = p[j * 2]; p[i * 2 + 1] = p[j * 2 + 1]; p[j * 2] = tx; p[j * 2 + 1] = ty
        }
    }

    // Device-space box of a rounded rect: l, t, r, b and the corner radius scaled per axis.
    private fun boxPx(x: Float, y: Float, w: Float, h: Float, radius: Float): FloatArray {
        // Radius is clamped to [0, half the shorter side], e.g. w=10, h=4, radius=5 gives 2.
        val r = max(0f, min(radius, min(w, h) / 2f))
        val ax = x * state.sx + state.tx; val bx = (x + w) * state.sx + state.tx
        val ay = y * state.sy + state.ty; val by = (y + h) * state.sy + state.ty
        return floatArrayOf(min(ax, bx), min(ay, by), max(ax, bx), max(ay, by),
            r * abs(state.sx), r * abs(state.sy))
    }

    // Fill a rounded rect under the current polygon clip. A box that doesn't cover the clip and
    // either fits a safe box or has rounded corners draws as itself; otherwise the clip polygon,
    // cut to the box unless the box covers it, is filled in its place with that clip popped.
    private inline fun clippedFill(
        x: Float, y: Float, w: Float, h: Float, radius: Float, fill: (FloatArray) -> Unit,
    ) {
        val saved = state.rclip
        // Scale must be positive, which also rejects NaN, because the clip box is mapped back by
        // dividing by sx and sy.
        if (saved != null && state.rot == null && state.sx > 0f && state.sy > 0f) {
            val b = boxPx(x, y, w, h, radius)
            val k = saved.box; val e = 1e-3f
            val covers = b[0] <= k[0] + e && b[1] <= k[1] + e && b[2] >= k[2] - e && b[3] >= k[3] - e
                && b[4] <= k[4] + e && b[5] <= k[5] + e
            val sf = saved.safe
            // The box is safe if it lies inside either rect stored in safe, the first four values
            // or the last four.
            val safe = b[0] >= sf[0] && b[1] >= sf[1] && b[2] <= sf[2] && b[3] <= sf[3]
                || b[0] >= sf[4] && b[1] >= sf[5] && b[2] <= sf[6] && b[3] <= sf[7]
            if (!covers && (safe || b[4] > 0.5f || b[5] > 0.5f)) {
                val r = rrectPoints(x, y, w, h, radius)
                unclipped(x, y, w, h, radius) { fill(r) }
                return
            }
            val poly = if (covers) saved.edge else clipToBox(saved.edge, b[0], b[1], b[2], b[3])
            // Fewer than three vertices leave nothing to fill.
            if (poly.size < 6) return
            state.rclip = saved.parent
            try {
                // Maps the device box back to local space, e.g. k[0]=110, tx=10, sx=2 gives x=50.
                unclipped((k[0] - state.tx) / state.sx, (k[1] - state.ty) / state.sy,
                    (k[2] - k[0]) / state.sx, (k[3] - k[1]) / state.sy, k[4] / state.sx) { fill(poly) }
            } finally { state.rclip = saved }
            return
        }
        val r = rrectPoints(x, y, w, h, radius)
        unclipped(x, y, w, h, radius) { fill(r) }
    }

    // Sutherland-Hodgman clip of a polygon against an axis-aligned box.
     private fun clipToBox(p: FloatArray, l: Float, t: Float, r: Float, b: Float): FloatArray {
        var cur = p
        for (side in 0..3) {
            val n = cur.size / 2; if (n == 0) break
            val bound = when (side) { 0 -> l; 1 -> t; 2 -> r; else -> b }
            // Sides 0 to 3 keep x >= l, y >= t, x <= r and y <= b.
            val axis = side % 2; val keepAbove = side < 2   // inside: v>=bound when keepAbove
            fun inside(i: Int): Boolean {
                val v = cur[i * 2 + axis]
                return if (keepAbove) v >= bound else v <= bound
            }
            // Sized for n+1 vertices, the most a convex polygon yields when cut by one line.
            val out = FloatArray((n + 1) * 2); var k = 0
            for (i in 0 until n) {
                val j = (i + 1) % n
                val ii = inside(i)
                val ij = inside(j)
                if (ii) { out[k++] = cur[i * 2]; out[k++] = cur[i * 2 + 1] }
                if (ii != ij) {
                    val a0 = cur[i * 2 + axis]; val a1 = cur[j * 2 + axis]
                    // ii != ij means one end is on each side, so a0 != a1 and f is finite.
                    val f = (bound - a0) / (a1 - a0)
                    val x = cur[i * 2] + (cur[j * 2] - cur[i * 2]) * f
                    val y = cur[i * 2 + 1] + (cur[j * 2 + 1] - cur[i * 2 + 1]) * f
                    // The clipped coordinate is set to the bound exactly rather than interpolated.
                    if (axis == 0) { out[k++] = bound; out[k++] = y } else { out[k++] = x; out[k++] = bound }
                }
            }
            cur = out.copyOf(k)
        }
        return cur
    }

    // Run `draw` with the leading rounded clips that contain the box and have no larger corner
    // radius popped, then restore the clip.
    private inline fun unclipped(x: Float, y: Float, w: Float, h: Float, radius: Float, draw: () -> Unit) {
        val saved = state.rclip
        if (saved == null) { draw(); return }
        // Under rotation the box test does not apply, so the whole clip chain is kept.
        if (state.rot != null) { draw(); return }
        val b = boxPx(x, y, w, h, radius); var c: RClip? = saved
        while (c != null) {
            val k = c.box; val e = 1e-3f
            // Stops at the first clip that is not a rounded rect or does not contain the box, so
            // only leading clips are popped.
            if (!c.rrect || b[0] < k[0] - e || b[1] < k[1] - e || b[2] > k[2] + e
                    || b[3] > k[3] + e || b[4] < k[4] - e || b[5] < k[5] - e) break
            c = c.parent
        }
        state.rclip = c
        try { draw() } finally { state.rclip = saved }
    }

    // Texture for untextured fills: the batch texture while shading, else the current glyph page
    // or the first page.
    private fun whitePage(): Any =
        if (shading != null) batchTexture
        else batchTexture as? PolyGlyphPage.Page ?: PolyGlyphPage.pages[0]

    protected fun begin(texture: Any, premultiplied: Boolean, nearest: Boolean = false) {
        // Pending vertices are flushed only when texture identity or a flag changes.
        if (count > 0 && (texture !== batchTexture || premultiplied != batchPremul || nearest != batchNearest)) flush()
        batchTexture = texture; batchPremul = premultiplied; batchNearest = nearest
    }

    // Emit a quad from already-transformed pixel-space corners and per-corner UVs.
    protected fun quadPx(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float, color: Int) {
        vertex(x0, y0, u0, v0, color); vertex(x0, y1, u0, v1, color)
        vertex(x1, y1, u1, v1, color); vertex(x1, y0, u1, v0, color)
    }

    protected fun resetTessellator() {
        state = State(1f, 1f, 0f, 0f, 1f, null, null); stack.clear()
        layers.clear(); boxCount = 0
        count = 0; qn = 0
        batchTexture = PolyGlyphPage.pages[0]; batchPremul = false; batchNearest = false
        minX = Float.MAX_VALUE; minY = Float.MAX_VALUE; maxX = -Float.MAX_VALUE; maxY = -Float.MAX_VALUE
    }

    protected fun flush() {
        // give every unmarked layer its marker, submitting its recorded prefix first
        layers.forEach {
            if (it.mark == null) {
                if (it.start > 0) submitPrefix(it.start)
                it.mark = layerMark()
            }
        }
        if (count == 0) return
        // hand the backend trimmed copies of the scratch arrays
        val v = verts.copyOf(count * 4); val c = colors.copyOf(count)
        val bnd = floatArrayOf(minX, minY, maxX, maxY)
        submit(batchTexture, batchPremul, batchNearest, v, c, bnd)
        count = 0; minX = Float.MAX_VALUE; minY = Float.MAX_VALUE; maxX = -Float.MAX_VALUE; maxY = -Float.MAX_VALUE
    }

    /** Hand the leading [n] vertices to the backend and drop them;
     * the remaining vertices move to the front and layer starts shift with them. */
    private fun submitPrefix(n: Int) {
        // Each vertex is four floats, so n vertices take n * 4 of them.
        val v = verts.copyOf(n * 4)
        submit(batchTexture, batchPremul, batchNearest, v, colors.copyOf(n), boundsOf(v))
        System.arraycopy(verts, n * 4, verts, 0, (count - n) * 4)
        System.arraycopy(colors, n, colors, 0, count - n)
        count -= n
        // Layer starts stay relative to the compacted buffer.
        for (l in layers) l.start -= n
        // fresh bounds, the leading ones just flushed don't count
        val b = boundsOf(verts.copyOf(count * 4)); minX = b[0]; minY = b[1]; maxX = b[2]; maxY = b[3]
    }

    private fun boundsOf(v: FloatArray): FloatArray {
        val b = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        // With no vertices the bounds stay inverted, with min at MAX_VALUE and max at -MAX_VALUE.
        for (i in 0 until v.size / 4) {
            b[0] = minOf(b[0], v[i * 4]); b[1] = minOf(b[1], v[i * 4 + 1])
            b[2] = maxOf(b[2], v[i * 4]); b[3] = maxOf(b[3], v[i * 4 + 1])
        }
        return b
    }

    private fun scaleArgb(color: Int, alpha: Float): Int {
        var out = 0
        // All four channels are scaled, alpha included. 0x80FF0000 at 0.5 becomes 0x40800000,
        // since 127.5 rounds to 128.
        for (shift in 0..24 step 8) {
            val c = ((color ushr shift) and 0xFF) * alpha
            out = out or (c.roundToInt().coerceIn(0, 255) shl shift)
        }
        return out
    }

    protected fun mulAlpha(color: Int, alpha: Float): Int {
        // Only alpha changes. 0x80FF0000 at 0.5 becomes 0x40FF0000.
        if (alpha >= 1f) return color
        val a = ((color ushr 24) * alpha).roundToInt().coerceIn(0, 255)
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    // mean of the x and y scale
    private fun scaleAvg() = (state.sx + state.sy) / 2f

    /**
     * Segments per rounded corner for [radius] after scaling: none at half a
     * pixel or less, otherwise about 1.6 * sqrt(r), kept between 2 and 16.
     */
    internal fun cornerSegments(radius: Float): Int {
        // Examples: r=1 gives 2 segments, r=4 gives ceil(3.2) = 4, r=100 gives 16.
        val r = radius * scaleAvg()
        if (r <= 0.5f) return 0
        return minOf(16, maxOf(2, ceil(sqrt(r) * 1.6f).toInt()))
    }

    /**
     * Outline points of a rounded rect in device px, [segs] + 1 per corner.
     * [segs] = 0 yields the plain rectangle. [radius] is clamped to half the
     * smaller side.
     */
    private fun rrectPoints(
        x: Float, y: Float, w: Float, h: Float, radius: Float,
        segs: Int = cornerSegments(radius)
    ): FloatArray {
        val r = maxOf(0f, minOf(radius, minOf(w, h) / 2f))
        // The radius is ignored here and the four corners come out already in device px.
        if (segs == 0) return floatArrayOf(x, y, x + w, y, x + w, y + h, x, y + h).also { transformInPlace(it) }
        // Holds (segs + 1) points per corner, two floats per point, for four corners.
        val out = FloatArray(4 * (segs + 1) * 2)
        val trig = cornerTrig(segs)  // unit offsets for all four corners
        val per = (segs + 1) * 2
        for (corner in 0..3) {
            val cx: Float
            val cy: Float
            when (corner) {
                0 -> { cx = x + r; cy = y + r }   // tl
                1 -> { cx = x + w - r; cy = y + r } // tr
                2 -> { cx = x + w - r; cy = y + h - r } // br
                else -> { cx = x + r; cy = y + h - r }  // bl
            }
            val base = corner * per
            // unit offsets scaled by r around the corner centre
            for (k in base until base + per step 2) {
                // trig is laid out per corner in the same order as out, so the same index k reads
                // the unit offset.
                out[k] = cx + trig[k] * r
                out[k + 1] = cy + trig[k + 1] * r
            }
        }
        transformInPlace(out)
        return out
    }

    /** Apply the current scale and translation to every (x, y) pair in place. */
    private fun transformInPlace(p: FloatArray) {
        val s = state
        for (i in p.indices step 2) {
            val x = p[i]; val y = p[i + 1]
            p[i] = x * s.sx + s.tx
            p[i + 1] = y * s.sy + s.ty
        }
    }

    /**
     * Fill the px-space polygon [p] of [n] points with [color] and a 1px
     * antialiased fringe. [convex] fans from the first point; otherwise
     * [quads] (four vertex indices per quad) or ear-clipping triangulates it.
     * [uv] maps a point to texture coordinates; without it every vertex gets
     * the same fixed coordinate.
     *
     * [keepBatch] skips starting a new batch on the white page.
     */
    private fun fillPolygonPx(
        p: FloatArray, n: Int, color: Int, convex: Boolean,
        uv: ((Float, Float, FloatArray) -> Unit)? = null,
        keepBatch: Boolean = false,
        quads: IntArray? = null
    ) {
        if (n < 3) return
        val c = mulAlpha(color, state.alpha)
        // Nothing is emitted once the alpha left after state.alpha is zero.
        if (c ushr 24 == 0) return
        // Fringe vertices keep the RGB with zero alpha, so the edge fades to transparent without
        // shifting toward black.
        val clear = c and 0x00FFFFFF
        // offset direction follows the winding
        val clockwise = signedArea(p, n) > 0
        val inner = FloatArray(n * 2)
        val outer = FloatArray(n * 2)
        offsetPolygon(p, n, if (clockwise) 1f else -1f, inner, outer)

        // Callers that pass keepBatch have already begun their own batch, and the uv callback maps
        // into that texture.
        if (!keepBatch) begin(whitePage(), premultiplied = false)
        val iuv = uvs(inner, n, uv)
        val ouv = uvs(outer, n, uv)
        // Fans from point 0 as quads (0,i,i+1,i+2), with a final triangle when the count is odd.
        // n=5 gives quad 0-1-2-3 and triangle 0-3-4; n=4 gives one quad; n=3 gives one triangle.
        if (convex) {
            var i = 1
            while (i + 2 < n) {
                quadVerts(inner[0], inner[1], iuv[0], iuv[1], c,
                    inner[i * 2], inner[i * 2 + 1], iuv[i * 2], iuv[i * 2 + 1], c,
                    inner[i * 2 + 2], inner[i * 2 + 3], iuv[i * 2 + 2], iuv[i * 2 + 3], c,
                    inner[i * 2 + 4], inner[i * 2 + 5], iuv[i * 2 + 4], iuv[i * 2 + 5], c)
                i += 2
            }
            if (i + 1 < n) fillPolygonPxTri(inner, iuv, c, 0, i, i + 1)
        } else if (quads != null) {
            // caller-supplied decomposition, four vertex indices per quad
            var q = 0; while (q < quads.size) {
                val a = quads[q] * 2; val b = quads[q + 1] * 2
                val d = quads[q + 2] * 2; val e = quads[q + 3] * 2
                quadVerts(inner[a], inner[a + 1], iuv[a], iuv[a + 1], c,
                    inner[b], inner[b + 1], iuv[b], iuv[b + 1], c,
                    inner[d], inner[d + 1], iuv[d], iuv[d + 1], c,
                    inner[e], inner[e + 1], iuv[e], iuv[e + 1], c)
                q += 4
            }
        } else {
            // Ears are cut from the path itself: the inset ring can cross itself at sharp tips.
            for (t in earClip(p, n)) fillPolygonPxTri(inner, iuv, c, t[0], t[1], t[2])
        }
        // Fringe quad per edge, running from the opaque inner ring to the clear outer ring.
        for (i in 0 until n) {
            val j = (i + 1) % n
            quadVerts(inner[i * 2], inner[i * 2 + 1], iuv[i * 2], iuv[i * 2 + 1], c,
                outer[i * 2], outer[i * 2 + 1], ouv[i * 2], ouv[i * 2 + 1], clear,
                outer[j * 2], outer[j * 2 + 1], ouv[j * 2], ouv[j * 2 + 1], clear,
                inner[j * 2], inner[j * 2 + 1], iuv[j * 2], iuv[j * 2 + 1], c)
        }
    }

    /** Texture coordinates for the [n] points of [p]; without [uv] all get the same fixed value. */
    private fun uvs(p: FloatArray, n: Int, uv: ((Float, Float, FloatArray) -> Unit)?): FloatArray {
        val out = FloatArray(n * 2)
        if (uv == null) {
            out.fill(1f / 512)
            return out
        }
        for (i in 0 until n) {
            // uvTmp is shared scratch, so each result is copied out before the next call.
            uv(p[i * 2], p[i * 2 + 1], uvTmp)
            out[i * 2] = uvTmp[0]
            out[i * 2 + 1] = uvTmp[1]
        }
        return out
    }

    /**
     * Stroke the closed ring between [outerPts] and [innerPts], [n] points
     * each. Emits a quad strip for the band (when [band]) plus an
     * antialiased fringe along the outer and the inner edge. [shade], if
     * given, feeds the per-vertex colours.
     */
    private fun strokeRing(
        outerPts: FloatArray, innerPts: FloatArray, n: Int,
        color: Int,
        shade: ((Float, Float) -> Int)? = null,
        band: Boolean = true
    ) {
        val c = mulAlpha(color, state.alpha)
        // With shade the colours come per vertex, so a transparent base colour is no reason to
        // skip.
        if (shade == null && (c ushr 24) == 0) return
        if (n < 3) return
        val dir = if (signedArea(outerPts, n) > 0) 1f else -1f
        // [oIn, oOut] outer fringe, [iIn, iOut] inner fringe
        val oIn = FloatArray(n * 2); val oOut = FloatArray(n * 2)
        val iIn = FloatArray(n * 2); val iOut = FloatArray(n * 2)
        offsetPolygon(outerPts, n, dir, oIn, oOut)
        // The inner ring is offset with the opposite sign so its fringe faces away from the band.
        offsetPolygon(innerPts, n, -dir, iIn, iOut)
        begin(whitePage(), premultiplied = false)
        val uvW = PolyGlyphPage.WHITE_UV
        val oc = IntArray(n); val ic = IntArray(n); val ocl = IntArray(n); val icl = IntArray(n)
        for (i in 0 until n) {
            oc[i] = ringColor(shade, c, oIn, i); ic[i] = ringColor(shade, c, iIn, i)
            ocl[i] = clearRingColor(shade, c, oOut, i); icl[i] = clearRingColor(shade, c, iOut, i)
        }
        for (i in 0 until n) {
            val j = (i + 1) % n
            // When band is false only the two fringes are drawn.
            if (band) quadVerts(oIn[i * 2], oIn[i * 2 + 1], uvW, uvW, oc[i],
                iIn[i * 2], iIn[i * 2 + 1], uvW, uvW, ic[i],
                iIn[j * 2], iIn[j * 2 + 1], uvW, uvW, ic[j],
                oIn[j * 2], oIn[j * 2 + 1], uvW, uvW, oc[j])
            quadVerts(oIn[i * 2], oIn[i * 2 + 1], uvW, uvW, oc[i],
                oOut[i * 2], oOut[i * 2 + 1], uvW, uvW, ocl[i],
                oOut[j * 2], oOut[j * 2 + 1], uvW, uvW, ocl[j],
                oIn[j * 2], oIn[j * 2 + 1], uvW, uvW, oc[j])
            quadVerts(iIn[i * 2], iIn[i * 2 + 1], uvW, uvW, ic[i],
                iOut[i * 2], iOut[i * 2 + 1], uvW, uvW, icl[i],
                iOut[j * 2], iOut[j * 2 + 1], uvW, uvW, icl[j],
                iIn[j * 2], iIn[j * 2 + 1], uvW, uvW, ic[j])
        }
    }

    /** Subdivided copy of two n-gon rings: each outer edge split into chords of at most [step] px,
     * the matching inner edge split at the same fractions, same ring order. */
    private fun densify(outer: FloatArray, inner: FloatArray, step: Float = 4f): Pair<FloatArray, FloatArray> {
        val n = outer.size / 2
        val ks = IntArray(n) { i ->
            val j = (i + 1) % n
            // Chords per edge are ceil(length / step), at least 1. A 10px edge with step 4 gives 3
            // chords at t = 0, 1/3, 2/3. The end point is emitted as the start of the next edge,
            // so no point repeats.
            maxOf(1, ceil(hypot(outer[j * 2] - outer[i * 2], outer[j * 2 + 1] - outer[i * 2 + 1]) / step).toInt())
        }
        val outerOut = FloatArray(ks.sum() * 2)
        val innerOut = FloatArray(outerOut.size)
        var p = 0
        for (i in 0 until n) {
            val j = (i + 1) % n
            val k = ks[i]
            for (t in 0 until k) {
                val f = t.toFloat() / k
                outerOut[p] = outer[i * 2] + (outer[j * 2] - outer[i * 2]) * f
                outerOut[p + 1] = outer[i * 2 + 1] + (outer[j * 2 + 1] - outer[i * 2 + 1]) * f
                // Inner points use the same fractions, so index i on both rings still pairs up for
                // the band quads.
                innerOut[p] = inner[i * 2] + (inner[j * 2] - inner[i * 2]) * f
                innerOut[p + 1] = inner[i * 2 + 1] + (inner[j * 2 + 1] - inner[i * 2 + 1]) * f
                p += 2
            }
        }
        return outerOut to innerOut
    }

    /** Positive for clockwise (y-down screen), negative for counter-clockwise. */
    private fun signedArea(p: FloatArray, n: Int): Float {
        var a = 0f
        for (i in 0 until n) {
            val j = (i + 1) % n
            // Shoelace term. The unit square (0,0),(1,0),(1,1),(0,1) sums to 2, so its area is +1.
            a += p[i * 2] * p[j * 2 + 1] - p[j * 2] * p[i * 2 + 1]
        }
        return a / 2f
    }

    /** Two px-space polygon rings straddling the centerline by 0.5px
     * (miter, clamped). [dir] flips the normals to match the winding. */
    private fun offsetPolygon(p: FloatArray, n: Int, dir: Float, inner: FloatArray, outer: FloatArray) {
        for (i in 0 until n) {
            // skip neighbours that coincide with this vertex
            var prev = (i + n - 1) % n
            var next = (i + 1) % n
            // Walk outward past neighbours that samePoint reports as equal to this vertex,
            // so the edge direction comes from a distinct point. s < n stops the walk on a fully
            // degenerate ring.
            var s = 2; while (s < n && samePoint(p, prev, i)) { prev = (i + n - s) % n; s++ }
            s = 2; while (s < n && samePoint(p, next, i)) { next = (i + s) % n; s++ }
            var e0x = p[i * 2] - p[prev * 2]; var e0y = p[i * 2 + 1] - p[prev * 2 + 1]
            var e1x = p[next * 2] - p[i * 2]; var e1y = p[next * 2 + 1] - p[i * 2 + 1]
            // A zero-length edge is divided by 1 instead of 0 and contributes a zero normal.
            val l0 = hypot(e0x, e0y).let { if (it > 1e-4f) it else 1f }
            val l1 = hypot(e1x, e1y).let { if (it > 1e-4f) it else 1f }
            e0x /= l0; e0y /= l0; e1x /= l1; e1y /= l1
            // left-hand normal flipped by winding sign
            val n0x = -e0y * dir; val n0y = e0x * dir
            val n1x = -e1y * dir; val n1y = e1x * dir
            var mx = (n0x + n1x) / 2f; var my = (n0y + n1y) / 2f
            // scale the mean normal up to miter length, clamped
            val d2 = mx * mx + my * my
            // Normals that cancel, as in a 180° hairpin, leave m near zero, and both rings
            // collapse onto the vertex.
            if (d2 > 1e-6f) {
                // Mean of two unit normals has squared length cos²(θ/2) for a turn of θ, so
                // scaling by 1/d2 gives the miter length 1/cos(θ/2). A right angle gives m = (0.5,
                // 0.5), scale 2, length √2; a straight edge keeps length 1. The cap of 4 stops
                // sharp spikes.
                val scale = min(1f / d2, 4f)
                mx *= scale; my *= scale
            }
            val x = p[i * 2]; val y = p[i * 2 + 1]
            // Each ring sits 0.5px from the centerline, giving a 1px fringe in total.
            inner[i * 2] = x + mx * 0.5f; inner[i * 2 + 1] = y + my * 0.5f
            outer[i * 2] = x - mx * 0.5f; outer[i * 2 + 1] = y - my * 0.5f
        }
    }

    /** Earcut, so concave paths (stars, borders) tessellate correctly. */
    private fun earClip(p: FloatArray, n: Int): List<IntArray> {
        val idx = ArrayList<Int>(n).apply { for (i in 0 until n) add(i) }
        /**
         * The winding decides which sign of the corner cross product marks a convex corner.
         */
        val ccw = signedArea(p, n) < 0f
        val out = ArrayList<IntArray>(n)
        /**
         * Caps the number of passes so that input with no ear cannot loop forever.
         */
        var guard = n * n
        while (idx.size > 3 && guard-- > 0) {
            var clipped = false
            for (k in 0 until idx.size) {
                val a = idx[(k + idx.size - 1) % idx.size]
                val b = idx[k]
                val c = idx[(k + 1) % idx.size]
                val cross = (p[b * 2] - p[a * 2]) * (p[c * 2 + 1] - p[a * 2 + 1]) -
                    (p[b * 2 + 1] - p[a * 2 + 1]) * (p[c * 2] - p[a * 2])
                // Reflex or degenerate corner: not an ear.
                if (if (ccw) cross >= 0f else cross <= 0f) continue
                var inside = false
                for (o in idx) {
                    if (o == a || o == b || o == c) continue
                    val ox = p[o * 2]
                    val oy = p[o * 2 + 1]
                    // Vertices coinciding with a corner do not block the ear.
                    if ((ox != p[a * 2] || oy != p[a * 2 + 1]) &&
                        (ox != p[b * 2] || oy != p[b * 2 + 1]) &&
                        (ox != p[c * 2] || oy != p[c * 2 + 1]) &&
                        pointInTri(ox, oy, p, a, b, c)
                    ) {
                        inside = true
                        break
                    }
                }
                if (inside) continue
                out.add(intArrayOf(a, b, c))
                idx.removeAt(k)
                clipped = true
                break
            }
            // No ear was found in a full pass, so the remaining vertices yield no triangles.
            if (!clipped) break
        }
        if (idx.size == 3) {
            out.add(intArrayOf(idx[0], idx[1], idx[2]))
        }
        return out
    }

    private fun pointInTri(px: Float, py: Float, p: FloatArray, a: Int, b: Int, c: Int): Boolean {
        fun side(x1: Float, y1: Float, x2: Float, y2: Float): Float =
            (px - x2) * (y1 - y2) - (x1 - x2) * (py - y2)

        val d1 = side(p[a * 2], p[a * 2 + 1], p[b * 2], p[b * 2 + 1])
        val d2 = side(p[b * 2], p[b * 2 + 1], p[c * 2], p[c * 2 + 1])
        val d3 = side(p[c * 2], p[c * 2 + 1], p[a * 2], p[a * 2 + 1])
        val neg = d1 < 0f || d2 < 0f || d3 < 0f
        val pos = d1 > 0f || d2 > 0f || d3 > 0f
        // Zero side values count as neither sign, so points on an edge, and any point of a
        // zero-area triangle, count as inside.
        return !neg || !pos
    }

    /** Flattens [path] into closed loops of x, y pairs, dropping loops under three points. */
    private fun flatten(path: PolyPath): List<FloatArray> {
        val loops = ArrayList<FloatArray>()
        var cur = ArrayList<Float>()
        var lastX = 0f
        var lastY = 0f
        path.visit(object : PolyPath.Visitor {
            override fun moveTo(x: Float, y: Float) {
                // Loops of fewer than three points (six floats) are dropped.
                if (cur.size >= 6) loops.add(cur.toFloatArray())
                cur = ArrayList()
                cur.add(x)
                cur.add(y)
                lastX = x
                lastY = y
            }

            override fun lineTo(x: Float, y: Float) {
                cur.add(x)
                cur.add(y)
                lastX = x
                lastY = y
            }

            override fun close() {
                if (cur.size >= 6) loops.add(cur.toFloatArray())
                cur = ArrayList()
            }
        })
        if (cur.size >= 6) {
            loops.add(cur.toFloatArray())
        }
        return loops.map { dedupe(it) }
    }

    /** Drops consecutive points closer than 0.001, including a closing duplicate. */
    private fun dedupe(p: FloatArray): FloatArray {
        val out = FloatArray(p.size)
        var n = 0
        for (i in p.indices step 2) {
            val x = p[i]
            val y = p[i + 1]
            // The first point is always kept. For example, (1,0) followed by (1,0.0005) keeps only
            // (1,0), since they are 0.0005 apart.
            if (n < 2 || hypot(out[n - 2] - x, out[n - 1] - y) > 0.001f) {
                out[n++] = x
                out[n++] = y
            }
        }
        // A last point within 0.001 of the first is a closing duplicate and is removed.
        if (n >= 4 && hypot(out[0] - out[n - 2], out[1] - out[n - 1]) <= 0.001f) {
            n -= 2
        }
        return if (n == out.size) out else out.copyOf(n)
    }

    /** Feeds a quad to vertex(), reversing its winding when the area is positive. */
    private fun quadVerts(
        x0: Float, y0: Float, u0: Float, v0: Float, c0: Int,
        x1: Float, y1: Float, u1: Float, v1: Float, c1: Int,
        x2: Float, y2: Float, u2: Float, v2: Float, c2: Int,
        x3: Float, y3: Float, u3: Float, v3: Float, c3: Int,
    ) {
        // This is twice the signed area. For the square (0,0),(1,0),(1,1),(0,1) it is 2, so that
        // quad is fed as 0,3,2,1.
        val area = x0 * y1 - x1 * y0 + (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3)
        if (area > 0f) {
            vertex(x0, y0, u0, v0, c0)
            vertex(x3, y3, u3, v3, c3)
            vertex(x2, y2, u2, v2, c2)
            vertex(x1, y1, u1, v1, c1)
            return
        }
        vertex(x0, y0, u0, v0, c0)
        vertex(x1, y1, u1, v1, c1)
        vertex(x2, y2, u2, v2, c2)
        vertex(x3, y3, u3, v3, c3)
    }

    private fun vertex(x: Float, y: Float, u: Float, v: Float, color: Int) {
        val m = state.rot
        if (m == null) {
            qx[qn] = x
            qy[qn] = y
        } else {
            // Affine transform stored as [a, b, c, d, tx, ty]. Shading below still gets the
            // untransformed x and y.
            qx[qn] = m[0] * x + m[1] * y + m[4]
            qy[qn] = m[2] * x + m[3] * y + m[5]
        }
        val sh = shading
        if (sh == null) {
            qu[qn] = u
            qv[qn] = v
        } else {
            sh(x, y, uvTmp)
            qu[qn] = uvTmp[0]
            qv[qn] = uvTmp[1]
        }
        qc[qn] = color
        qn++
        if (qn < 4) return
        // Reset before clipping, so an early return still starts the next quad at slot 0.
        qn = 0

        // Which clip box edges the quad crosses: 1 left, 2 right, 4 top, 8 bottom.
        val box = state.clip
        var crosses = 0
        if (box != null) {
            val x0 = minOf(minOf(qx[0], qx[1]), minOf(qx[2], qx[3]))
            val x1 = maxOf(maxOf(qx[0], qx[1]), maxOf(qx[2], qx[3]))
            val y0 = minOf(minOf(qy[0], qy[1]), minOf(qy[2], qy[3]))
            val y1 = maxOf(maxOf(qy[0], qy[1]), maxOf(qy[2], qy[3]))
            // The box is [left, top, right, bottom]. A quad that only touches an edge from outside
            // is dropped.
            if (x1 <= box[0] || x0 >= box[2] || y1 <= box[1] || y0 >= box[3]) return
            if (x0 < box[0]) crosses = 1
            if (x1 > box[2]) crosses = crosses or 2
            if (y0 < box[1]) crosses = crosses or 4
            if (y1 > box[3]) crosses = crosses or 8
            if (crosses != 0 && clearOutside(box)) crosses = 0
        }
        var rclip = state.rclip
        // Skips the innermost clips that contain the whole quad. From the first one that does not,
        // it and all its parents are cut.
        while (rclip != null && quadInside(rclip)) rclip = rclip.parent
        var mask = state.mask
        while (mask != null && maskOpaque(mask.fade)) mask = mask.parent
        val hole = state.hole
        // Fast path: nothing to cut or fade, so the four vertices go straight out.
        if (crosses == 0 && rclip == null && mask == null && hole == null) {
            for (i in 0 until 4) {
                emit(qx[i], qy[i], qu[i], qv[i], qc[i])
            }
        } else {
            val quad = Poly()
            for (i in 0 until 4) {
                quad.add(qx[i], qy[i], qu[i], qv[i], qc[i])
            }
            var polys: List<Poly> = listOf(quad)
            if (crosses != 0) {
                polys = boxCut(quad, box!!, crosses)
            }
            if (rclip != null && polys.isNotEmpty()) {
                var c: RClip? = rclip
                while (c != null && polys.isNotEmpty()) {
                    val next = ArrayList<Poly>()
                    for (p in polys) cut(p, c, next)
                    polys = next
                    c = c.parent
                }
            }
            if (hole != null && polys.isNotEmpty()) {
                var c: RClip? = hole
                while (c != null && polys.isNotEmpty()) {
                    val next = ArrayList<Poly>()
                    for (p in polys) cutHole(p, c, next)
                    polys = next
                    c = c.parent
                }
            }
            while (mask != null) {
                val fade = mask.fade
                polys = polys.flatMap { faded(it, fade) }
                mask = mask.parent
            }
            for (p in polys) {
                emitFan(p)
            }
        }
    }

    /** True when all four quad corners fall in the same opaque span of [fade]. */
    private fun maskOpaque(fade: PolyFade): Boolean {
        val pos = if (fade.vertical) qy else qx
        val span = fade.span(pos[0])
        // Only when all four corners share one opaque span can the fade be skipped.
        return fade.opaque(span) && (1 until 4).all { fade.span(pos[it]) == span }
    }

    /** Splits [p] at the fade's stops and applies its coverage (and tint) per vertex. */
    private fun faded(p: Poly, fade: PolyFade): List<Poly> {
        val out = ArrayList<Poly>()
        var rest = p
        for (stop in fade.stops) {
            // Once the remainder has fewer than three vertices there is nothing left to split.
            if (rest.size < 3) break
            val before = Poly()
            rest = splitAxis(rest, fade.vertical, stop, before)
            if (before.size >= 3) out.add(before)
        }
        if (rest.size >= 3) out.add(rest)
        val tint = fade.colors != null
        // With no stops, out holds p itself, so its colours are rewritten in place.
        for (piece in out) {
            for (i in 0 until piece.size) {
                val pos = if (fade.vertical) piece.y[i] else piece.x[i]
                val c = coverColor(piece.c[i], fade.alphaAt(pos), batchPremul)
                piece.c[i] = if (tint) modulate(c, fade.colorAt(pos)) else c
            }
        }
        return out
    }

    /** Multiplies the RGB channels of [color] by [rgb], keeping alpha. */
    private fun modulate(color: Int, rgb: Int): Int {
        var out = color and 0xffffff.inv()
        for (shift in 0 until 24 step 8) {
            // Rounded product over 255. For example, (200*128+127)/255 gives 100, and a channel
            // times 255 is unchanged.
            out = out or (((color ushr shift and 0xff) * (rgb ushr shift and 0xff) + 127) / 255 shl shift)
        }
        return out
    }

    /**
     * True when every corner outside [box] lies within half a pixel of it and is
     * fully transparent, so the quad needs no cutting.
     */
    private fun clearOutside(box: FloatArray): Boolean {
        val e = 0.501f
        for (i in 0 until 4) {
            val x = qx[i]
            val y = qy[i]
            // The negated comparisons also treat NaN coordinates as outside the box.
            if (!(x >= box[0]) || !(x <= box[2]) || !(y >= box[1]) || !(y <= box[3])) {
                if (x < box[0] - e || x > box[2] + e || y < box[1] - e || y > box[3] + e) return false
                // Premultiplied colours are transparent only when they are all zero. Otherwise
                // only the alpha byte must be zero.
                if (if (batchPremul) qc[i] != 0 else qc[i] ushr 24 != 0) return false
            }
        }
        return true
    }

    private fun boxCut(p: Poly, box: FloatArray, edges: Int): List<Poly> {
        var rest = p
        if (edges and 1 != 0) {
            rest = splitAxis(rest, false, box[0], null)
        }
        if (edges and 2 != 0 && rest.size >= 3) {
            // A sign of -1 keeps the side at or below the right (and, below, the bottom) edge.
            rest = splitAxis(rest, false, box[2], null, -1f)
        }
        if (edges and 4 != 0 && rest.size >= 3) {
            rest = splitAxis(rest, true, box[1], null)
        }
        if (edges and 8 != 0 && rest.size >= 3) {
            rest = splitAxis(rest, true, box[3], null, -1f)
        }
        // Cutting a convex quad by box edges leaves at most one polygon.
        return if (rest.size >= 3) listOf(rest) else emptyList()
    }

    /**
     * Returns the part of [p] on the side of [at] that [sign] points to; the other
     * part goes into [before] when given.
     */
    private fun splitAxis(p: Poly, vertical: Boolean, at: Float, before: Poly?, sign: Float = 1f): Poly {
        val after = Poly()
        for (i in 0 until p.size) {
            val j = (i + 1) % p.size
            val di = ((if (vertical) p.y[i] else p.x[i]) - at) * sign
            val dj = ((if (vertical) p.y[j] else p.x[j]) - at) * sign
            // Points exactly on the line go to the kept side.
            if (di >= 0f) {
                after.addFrom(p, i)
            } else if (before != null) {
                before.addFrom(p, i)
            }
            if ((di >= 0f) != (dj >= 0f)) {
                // The signs differ, so di - dj is never zero and t falls in [0, 1]. For example,
                // di=2 and dj=-1 give t=2/3.
                val t = di / (di - dj)
                val x = p.x[i] + (p.x[j] - p.x[i]) * t
                val y = p.y[i] + (p.y[j] - p.y[i]) * t
                val u = p.u[i] + (p.u[j] - p.u[i]) * t
                val v = p.v[i] + (p.v[j] - p.v[i]) * t
                val c = PolyGradient.lerpArgb(p.c[i], p.c[j], t)
                // The crossing point is shared by both halves, so they meet without a gap.
                after.add(x, y, u, v, c)
                before?.add(x, y, u, v, c)
            }
        }
        return after
    }

    private fun emit(x: Float, y: Float, u: Float, v: Float, color: Int) {
        // Doubling both buffers together keeps verts at four floats per colour.
        if (count == colors.size) {
            colors = colors.copyOf(count * 2)
            verts = verts.copyOf(count * 8)
        }
        val o = count * 4
        verts[o] = x
        verts[o + 1] = y
        verts[o + 2] = u
        verts[o + 3] = v
        colors[count++] = color
        // Bounds for touch() are tracked only while boxCount is positive.
        if (boxCount > 0) touch(x, y, x, y)
        if (x < minX) minX = x
        if (y < minY) minY = y
        if (x > maxX) maxX = x
        if (y > maxY) maxY = y
    }

    /** Cross product telling which side of clip edge [e] the point lies on. */
    private fun edgeSide(clip: FloatArray, e: Int, x: Float, y: Float): Float {
        val n = clip.size / 2
        val ax = clip[e * 2]
        val ay = clip[e * 2 + 1]
        val bx = clip[(e + 1) % n * 2]
        val by = clip[(e + 1) % n * 2 + 1]
        // Zero when the point is on the line through the edge from point e to point e+1
        // (wrapping). Its sign tells the side.
        return (bx - ax) * (y - ay) - (by - ay) * (x - ax)
    }

    /**
     * Reads the corners from qx and qy, which the caller must fill first.
     */
    private fun quadInside(clip: RClip): Boolean {
        for (i in 0 until 4) {
            if (!inside(clip, qx[i], qy[i])) return false
        }
        return true
    }

    /**
     * The safe rectangles are a quick test tried before the edge-by-edge one.
     */
    private fun inside(clip: RClip, x: Float, y: Float): Boolean =
        inSafe(clip, x, y) || insideConvex(clip.inner, x, y)

    // two axis-aligned rectangles that lie fully inside the clip
    private fun inSafe(clip: RClip, x: Float, y: Float): Boolean {
        val s = clip.safe
        return x >= s[0] && x <= s[2] && y >= s[1] && y <= s[3] ||
            x >= s[4] && x <= s[6] && y >= s[5] && y <= s[7]
    }

    private fun insideConvex(clip: FloatArray, x: Float, y: Float): Boolean {
        for (e in 0 until clip.size / 2) {
            // A point lying on an edge counts as inside. An empty edge array accepts every point.
            if (edgeSide(clip, e, x, y) < 0f) return false
        }
        return true
    }

    /** Splits [p] along edge [e] of [clip]; returns the inner part and adds the outer part to [outside]. */
    private fun split(p: Poly, clip: FloatArray, e: Int, outside: Poly?): Poly {
        var allIn = true
        var allOut = true
        for (i in 0 until p.size) {
            if (edgeSide(clip, e, p.x[i], p.y[i]) >= 0f) allOut = false else allIn = false
        }
        // Returns the same object, not a copy, so later changes to the result also change p.
        if (allIn) return p
        if (allOut) {
            if (outside != null) {
                for (i in 0 until p.size) outside.addFrom(p, i)
            }
            return Poly()
        }
        val inside = Poly()
        // End point of the edge; see the crossing below.
        val k = (e + 1) % (clip.size / 2) * 2
        for (i in 0 until p.size) {
            val j = (i + 1) % p.size
            val di = edgeSide(clip, e, p.x[i], p.y[i])
            val dj = edgeSide(clip, e, p.x[j], p.y[j])
            if (di >= 0f) inside.addFrom(p, i) else outside?.addFrom(p, i)
            if ((di >= 0f) != (dj >= 0f)) {
                // A side value of zero counts as inside. t is where the side value crosses zero;
                // for di = 2 and dj = -1, t = 2 / 3, two thirds of the way from i to j.
                val t = di / (di - dj)
                // On a vertical or horizontal edge the crossing is put exactly on the edge's line,
                // so pieces cut from other polygons along the same edge meet it without a crack.
                val x = if (clip[k] == clip[e * 2]) clip[k] else p.x[i] + (p.x[j] - p.x[i]) * t
                val y = if (clip[k + 1] == clip[e * 2 + 1]) clip[k + 1] else p.y[i] + (p.y[j] - p.y[i]) * t
                val u = p.u[i] + (p.u[j] - p.u[i]) * t
                val v = p.v[i] + (p.v[j] - p.v[i]) * t
                val c = PolyGradient.lerpArgb(p.c[i], p.c[j], t)
                // The crossing point goes to both halves, so the inner and outer pieces share the
                // seam exactly.
                inside.add(x, y, u, v, c)
                outside?.add(x, y, u, v, c)
            }
        }
        return inside
    }

    private fun cutHole(p: Poly, hole: RClip, out: MutableList<Poly>) {
        var rest = p
        // Parts outside the outer edges are kept unshaded; a piece of two or fewer points has no
        // area and ends the work.
        for (e in 0 until 4) {
            val outside = Poly()
            rest = split(rest, hole.outer, e, outside)
            if (outside.size >= 3) out.add(outside)
            if (rest.size < 3) return
        }
        // Bands along the inner edges fade out as coverage rises. Whatever is left after this loop
        // lies inside every inner edge and is dropped, which makes the hole.
        for (e in 0 until 4) {
            rest = band(rest, hole.inner, e, true) { b ->
                for (i in 0 until b.size) {
                    b.c[i] = coverColor(b.c[i], 1f - coverage(hole, b.x[i], b.y[i]), batchPremul)
                }
                out.add(b)
            }
            if (rest.size < 3) return
        }
    }

    /** Cuts off the part of [rest] beyond inner edge [e], passing it (split at the corners if asked) to [add]. */
    private inline fun band(rest: Poly, inner: FloatArray, e: Int, corners: Boolean, add: (Poly) -> Unit): Poly {
        var past = Poly()
        val inside = split(rest, inner, e, past)
        if (corners && past.size >= 3) {
            var corner = Poly()
            // Only edges after e are tried, so each corner piece is cut off once and no area is
            // passed on twice.
            for (f in e + 1 until inner.size / 2) {
                past = split(past, inner, f, corner)
                if (corner.size > 0) {
                    if (corner.size >= 3) add(corner)
                    corner = Poly()
                }
                if (past.size < 3) break
            }
        }
        if (past.size >= 3) add(past)
        return inside
    }

    private fun cut(p: Poly, clip: RClip, out: MutableList<Poly>) {
        for (i in 0 until p.size) {
            if (!inside(clip, p.x[i], p.y[i])) {
                cutCorners(p, clip, out)
                return
            }
        }
        out.add(p)
    }

    private fun cutCorners(p: Poly, clip: RClip, out: MutableList<Poly>) {
        val k = clip.box
        val cols = ArrayList<Poly>(3)
        var rest = p
        // Makes up to three columns and then up to three rows in each. Pieces whose points are all
        // inside skip the edge work in cutInside.
        for (x in floatArrayOf(k[0] + k[4], k[2] - k[4])) {
            if (crosses(rest.x, rest.size, x)) {
                val before = Poly()
                rest = splitAxis(rest, false, x, before)
                if (before.size >= 3) cols.add(before)
            }
        }
        if (rest.size >= 3) cols.add(rest)
        for (col in cols) {
            var r = col
            for (y in floatArrayOf(k[1] + k[5], k[3] - k[5])) {
                if (crosses(r.y, r.size, y)) {
                    val before = Poly()
                    r = splitAxis(r, true, y, before)
                    if (before.size >= 3) cutInside(before, clip, out)
                }
            }
            if (r.size >= 3) cutInside(r, clip, out)
        }
    }

    // true if the values reach more than one unit past [at] on both sides
    private fun crosses(v: FloatArray, n: Int, at: Float): Boolean {
        var lo = false
        var hi = false
        for (i in 0 until n) {
            // The one-unit margin keeps a split from making slivers thinner than a pixel.
            if (v[i] < at - 1f) lo = true
            if (v[i] > at + 1f) hi = true
        }
        return lo && hi
    }

    private fun cutInside(p: Poly, clip: RClip, out: MutableList<Poly>) {
        for (i in 0 until p.size) {
            if (!inside(clip, p.x[i], p.y[i])) {
                cutPiece(p, clip, out)
                return
            }
        }
        out.add(p)
    }

    private fun cutPiece(p: Poly, clip: RClip, out: MutableList<Poly>) {
        var rest = p
        for (e in 0 until clip.outer.size / 2) {
            if (rest.size < 3) return
            // Parts outside the outer edges are thrown away, because the outside list is null.
            rest = split(rest, clip.outer, e, null)
        }
        for (e in 0 until clip.inner.size / 2) {
            if (rest.size < 3) return
            rest = band(rest, clip.inner, e, !clip.rrect) { out.add(covered(it, clip)) }
        }
        // The remaining core lies inside every inner edge, so it keeps full coverage. Measuring its
        // vertices would not: at an acute corner the clamped miter puts the inner ring less than
        // half a pixel from the edge, and one such vertex would shade a whole fan triangle.
        if (rest.size >= 3) out.add(rest)
    }

    private fun covered(p: Poly, clip: RClip): Poly {
        for (i in 0 until p.size) {
            // Vertices in a safe rectangle already have full coverage, so their color is left as
            // it is.
            if (!inSafe(clip, p.x[i], p.y[i])) {
                p.c[i] = coverColor(p.c[i], coverage(clip, p.x[i], p.y[i]), batchPremul)
            }
        }
        return p
    }

    // emits the polygon as a fan of quads around vertex 0; an odd last triangle repeats its final vertex
    private fun emitFan(p: Poly) {
        if (p.size < 3) return
        var i = 1
        while (i + 1 < p.size) {
            // For 5 points this gives (0,1,2,3) and then (0,3,4,4). For 3 points it gives
            // (0,1,2,2).
            val k = if (i + 2 < p.size) i + 2 else i + 1
            emit(p.x[0], p.y[0], p.u[0], p.v[0], p.c[0])
            emit(p.x[i], p.y[i], p.u[i], p.v[i], p.c[i])
            emit(p.x[i + 1], p.y[i + 1], p.u[i + 1], p.v[i + 1], p.c[i + 1])
            emit(p.x[k], p.y[k], p.u[k], p.v[k], p.c[k])
            i += 2
        }
    }

    // antialiasing coverage from the nearest clip edge, in pixels, centred on the edge
    private fun coverage(clip: RClip, x: Float, y: Float): Float {
        var d = Float.MAX_VALUE
        for (e in clip.invLen.indices) {
            d = min(d, edgeSide(clip.edge, e, x, y) * clip.invLen[e])
        }
        // d is the signed distance in pixels to the nearest edge. Adding 0.5 centres the ramp on
        // the edge: d = -0.5 gives 0, d = 0 gives 0.5, and d = 0.5 gives 1.
        return (d + 0.5f).coerceIn(0f, 1f)
    }

    // premultiplied colors scale every channel, straight ones only alpha
    private fun coverColor(color: Int, cov: Float, premul: Boolean): Int {
        if (cov >= 1f) return color
        if (!premul) return mulAlpha(color, cov)
        var out = 0
        // Covers all four bytes. With cov = 0.5, the channel 0xFF becomes 128.
        for (shift in 0..24 step 8) {
            out = out or ((((color ushr shift) and 0xFF) * cov).roundToInt().coerceIn(0, 255) shl shift)
        }
        return out
    }

    override fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float) {
        super.mcTextLive(text, x, y, color, shadow, scale)
    }

    override fun image(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, filterQuality: FilterQuality) {
        super.image(bitmap, x, y, w, h, filterQuality)
    }

    private fun rectWithHoleQuad(
        wuv: Float,
        a: FloatArray, i: Int, ca: Int,
        b: FloatArray, j: Int, cb: Int,
        d: FloatArray, k: Int, cd: Int,
        e: FloatArray, o: Int, ce: Int,
    ) {
        quadVerts(
            a[i * 2], a[i * 2 + 1], wuv, wuv, ca,
            b[j * 2], b[j * 2 + 1], wuv, wuv, cb,
            d[k * 2], d[k * 2 + 1], wuv, wuv, cd,
            e[o * 2], e[o * 2 + 1], wuv, wuv, ce,
        )
    }

    /**
     * A NaN area fails the > 0 test, so it gets -1 in nonzero mode. In even-odd mode every ring
     * counts +1.
     */
    private fun loopWinding(eo: Boolean, area: FloatArray, i: Int): Int =
        if (!eo && !(area[i] > 0f)) -1 else 1

    /**
     * In even-odd mode a negative w still works: -1 % 2 is -1, which is not 0.
     */
    private fun windingFilled(eo: Boolean, w: Int): Boolean =
        if (eo) w % 2 != 0 else w != 0

    private fun fillWithHolesRing(rings: ArrayList<FloatArray>, p: FloatArray, dir: Float): FloatArray {
        val inner = FloatArray(p.size)
        val outer = FloatArray(p.size)
        offsetPolygon(p, p.size / 2, dir, inner, outer)
        rings.add(inner)
        rings.add(outer)
        return inner
    }

    private fun bridgeX(outer: FloatArray, i: Int): Float = outer[i * 2]

    private fun bridgeY(outer: FloatArray, i: Int): Float = outer[i * 2 + 1]

    /**
     * Adding no keeps the remainder non-negative; for i = 0 and no = 5 it gives 4.
     */
    private fun bridgePrev(no: Int, i: Int): Int = (i + no - 1) % no

    private fun bridgeNext(no: Int, i: Int): Int = (i + 1) % no

    /**
     * Twice the signed area, with the sign flipped from the usual cross product. For (0,0), (1,0),
     * (1,1) it gives -1.
     */
    private fun bridgeArea(ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float): Float =
        (by - ay) * (cx - bx) - (bx - ax) * (cy - by)

    private fun bridgeArea(outer: FloatArray, a: Int, b: Int, c: Int): Float =
        bridgeArea(
            bridgeX(outer, a), bridgeY(outer, a),
            bridgeX(outer, b), bridgeY(outer, b),
            bridgeX(outer, c), bridgeY(outer, c),
        )

    private fun bridgePut(out: FloatArray, k: Ref.IntRef, a: FloatArray, i: Int) {
        out[k.element++] = a[i * 2]
        out[k.element++] = a[i * 2 + 1]
    }

    // moves point i away from point [from] by [half] along their direction
    private fun strokePolylineExtend(p: FloatArray, half: Float, i: Int, from: Int) {
        val dx = p[i * 2] - p[from * 2]
        val dy = p[i * 2 + 1] - p[from * 2 + 1]
        val l = hypot(dx, dy)
        // From (0,0) to (3,4) with half = 1, the point moves to (3.6, 4.8).
        p[i * 2] += dx / l * half
        p[i * 2 + 1] += dy / l * half
    }

    // half-circle of radius [half] around point i, starting from the direction of from[at]
    private fun strokePolylineCap(
        p: FloatArray, segs: Int, out: FloatArray, o: Ref.IntRef, half: Float, i: Int,
        from: FloatArray, at: Int,
    ) {
        val cx = p[i * 2]
        val cy = p[i * 2 + 1]
        val a0 = atan2(from[at * 2 + 1] - cy, from[at * 2] - cx)
        // Writes segs - 1 points and leaves out both end angles. Each step turns clockwise by PI /
        // segs, so out needs room for 2 * (segs - 1) floats.
        for (s in 1 until segs) {
            val a = a0 - PI.toFloat() * s / segs
            out[o.element++] = cx + cos(a) * half
            out[o.element++] = cy + sin(a) * half
        }
    }

    /**
     * Counts down as k rises. For m = 4 and ce = 2, k = 0 gives 9 and k = 3 gives 6.
     */
    private fun rightRailIndex(m: Int, ce: Int, k: Int): Int = m + ce + (m - 1 - k)

    private fun strokePolylineQuad(quads: IntArray, q: Ref.IntRef, a: Int, b: Int, d: Int, e: Int) {
        quads[q.element++] = a
        quads[q.element++] = b
        quads[q.element++] = d
        quads[q.element++] = e
    }

    private fun atlasGlyph(
        face: PolyGlyphPage.Face,
        atlas: HashMap<Int, PolyGlyphPage.Glyph?>?,
        fallbackAtlas: HashMap<Int, PolyGlyphPage.Glyph?>?,
        bucket: Int,
        outline: Float,
        round: Boolean,
        lum: Int,
        f: PolyGlyphPage.Face,
        id: Int,
        phase: Int,
    ): PolyGlyphPage.Glyph? {
        // The atlas is chosen by face identity (===), not by equality.
        val a = if (f === face) atlas else fallbackAtlas
        if (a != null) return PolyGlyphPage.glyph(a, f, bucket, id, outline, round, phase, lum)
        // When there is no atlas, outlined glyphs are not prerasterized, and null is returned
        // either way.
        if (outline <= 0f) PolyGlyphPage.prerasterize(f, bucket, id, phase)
        return null
    }

    /**
     * A linear map: x = cx0 gives u0, and x = cx1 gives u1.
     */
    private fun shadowPieceU(u0: Float, cx0: Float, cx1: Float, u1: Float, x: Float): Float =
        u0 + (x - cx0) / (cx1 - cx0) * (u1 - u0)

    private fun shadowPieceV(v0: Float, cy0: Float, cy1: Float, v1: Float, y: Float): Float =
        v0 + (y - cy0) / (cy1 - cy0) * (v1 - v0)

    // a triangle sent as a quad with the last vertex repeated
    private fun fillPolygonPxTri(inner: FloatArray, iuv: FloatArray, c: Int, a: Int, b: Int, d: Int) {
        quadVerts(
            inner[a * 2], inner[a * 2 + 1], iuv[a * 2], iuv[a * 2 + 1], c,
            inner[b * 2], inner[b * 2 + 1], iuv[b * 2], iuv[b * 2 + 1], c,
            inner[d * 2], inner[d * 2 + 1], iuv[d * 2], iuv[d * 2 + 1], c,
            inner[d * 2], inner[d * 2 + 1], iuv[d * 2], iuv[d * 2 + 1], c,
        )
    }

    /**
     * Shaded colors are scaled by the current alpha; a plain c is used as is.
     */
    private fun ringColor(shade: ((Float, Float) -> Int)?, c: Int, p: FloatArray, i: Int): Int =
        if (shade == null) c else mulAlpha(shade(p[i * 2], p[i * 2 + 1]), state.alpha)

    /**
     * Keeps the RGB of the color but sets its alpha to zero.
     */
    private fun clearRingColor(shade: ((Float, Float) -> Int)?, c: Int, p: FloatArray, i: Int): Int =
        ringColor(shade, c, p, i) and 0xFFFFFF

    /**
     * Points closer than 0.0001 on both axes count as the same point.
     */
    private fun samePoint(p: FloatArray, a: Int, b: Int): Boolean =
        abs(p[a * 2] - p[b * 2]) < 0.0001f && abs(p[a * 2 + 1] - p[b * 2 + 1]) < 0.0001f

    // Maps a fill position onto the gradient ramp texture: the middle of the matching texel.
    private fun gradientUv(
        gradient: PolyGradient, s: State, x: Float, y: Float, w: Float, h: Float,
    ): (Float, Float, FloatArray) -> Unit = { fx, fy, out ->
        out[0] = (0.5f + 255.0f * gradient.position((fx - s.tx) / s.sx, (fy - s.ty) / s.sy, x, y, w, h)) / 256.0f
        out[1] = 0.5f
    }

    // Maps a fill position to 0..1 across the untransformed box.
    private fun boxUv(s: State, x: Float, w: Float, y: Float, h: Float): (Float, Float, FloatArray) -> Unit =
        { fx, fy, out ->
            out[0] = ((fx - s.tx) / s.sx - x) / w
            out[1] = ((fy - s.ty) / s.sy - y) / h
        }

    // Remaps box coordinates into the glyph's region of the atlas page.
    private fun glyphUv(uv: (Float, Float, FloatArray) -> Unit, g: PolyGlyphPage.Glyph): (Float, Float, FloatArray) -> Unit =
        { fx, fy, out ->
            uv(fx, fy, out)
            out[0] = g.u(out[0])
            out[1] = g.v(out[1])
        }

    private fun fadedColor(f: (Float, Float) -> Int, alphaMul: Float): (Float, Float) -> Int =
        { px, py -> mulAlpha(f(px, py), alphaMul) }

    companion object {
        /** The 16 section-sign text colours 0-9, a-f as 0x00RRGGBB; alpha 0 keeps the caller's. */
        private val MC_COLORS = intArrayOf(
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
        )
        private const val MAX_FADE_DRAWS = 16
        private const val NEAREST_TIE_BIAS = 0.00390625f
        private val NONE = FloatArray(0)

        /**
         * Both safe rects are inverted, so no box with x0 <= x1 can pass the safe test in rect.
         */
        private val NO_SAFE = floatArrayOf(0f, 0f, -1f, -1f, 0f, 0f, -1f, -1f)
        const val FALLBACK_FONT = "unifont"
        private val cornerTrigs = arrayOfNulls<FloatArray>(17)
        private val ramps: MutableMap<Pair<List<PolyColor>, List<Float>?>, PolyBitmap> = lru(64)
        private val boxRasters: MutableMap<Pair<PolyGradient, Int>, PolyBitmap> = lru(32)
        private val masks: MutableMap<Long, ShadowMask> = lru(32)
        private val mcOutlines: MutableMap<Pair<String, Int>, FloatArray> = lru(256)
        private val mcRasters = HashMap<Pair<PolyGlyphPage.Face, Int>, PolyGlyphPage.Raster?>()

        // One ink cache for upright glyphs, one for italic ones.
        private val mcInks = arrayOf(WeakHashMap<Any, McInk?>(), WeakHashMap<Any, McInk?>())
        private const val MC_GRID = 2
        private const val MC_RUN_MASK = 2097151
        private const val MAX_MASK_SIGMA = 6.0f
        private const val HOLE_STEPS = 5

        private class McInk(val left: Int, val top: Int, val rows: Array<IntArray>)

        /**
         * Never shrinks. Growth rounds the needed size up to a multiple of 64, e.g. 100 becomes
         * 128.
         */
        fun layerTargetSize(current: Int, needed: Int): Int =
            if (current >= needed) current else (needed + 63) / 64 * 64

        // cos/sin pairs for the four quarter arcs of a rounded rectangle, cached per segment count.
        private fun cornerTrig(segs: Int): FloatArray = cornerTrigs[segs] ?: FloatArray(4 * (segs + 1) * 2).also { t ->
            var k = 0
            for (corner in 0 until 4) {
                // Corners start at 180°, 270°, 360° and 450°, each sweeping 90°. The table holds
                // segs + 1 cos/sin pairs per corner, e.g. 24 floats for segs = 2.
                val start = PI.toFloat() * (1.0f + corner * 0.5f)
                for (i in 0..segs) {
                    val a = start + (PI / 2).toFloat() * i / segs
                    t[k++] = cos(a)
                    t[k++] = sin(a)
                }
            }
            cornerTrigs[segs] = t
        }

        private fun <K, V> lru(max: Int): MutableMap<K, V> =
            Collections.synchronizedMap(object : LinkedHashMap<K, V>(16, 0.75f, true) {
                // The map is in access order, so the least recently used entry is dropped once
                // size exceeds max.
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > max
            })

        // Samples the glyph's alpha from its atlas bitmap at twice the glyph's size.
        private fun mcRaster(g: McGlyph): PolyGlyphPage.Raster? {
            val b = g.bitmap ?: return null
            val w = (g.width * MC_GRID).roundToInt()
            val h = (g.height * MC_GRID).roundToInt()
            if (w > 0 && h > 0) {
                val coverage = ByteArray(w * h) { i ->
                    val sx = ((g.u0 + (g.u1 - g.u0) * (i % w + 0.5f) / w) * b.width).toInt().coerceIn(0, b.width - 1)
                    val sy = ((g.v0 + (g.v1 - g.v0) * (i / w + 0.5f) / h) * b.height).toInt().coerceIn(0, b.height - 1)
                    // Byte 3 of each 4-byte pixel is alpha.
                    b.pixels[(sy * b.width + sx) * 4 + 3]
                }
                // All glyph coordinates are doubled, half a line pixel per unit. Vertical offsets
                // are measured from the baseline at line pixel 7.
                return PolyGlyphPage.Raster(0, ((g.top - 7.0f) * MC_GRID).roundToInt(), w, h, coverage)
            }
            return null
        }

        // Grows the glyph's ink by a few pixels (leaning it when italic) and stores it as horizontal runs per row.
        private fun mcInk(g: PolyGlyphPage.Raster, italic: Boolean): McInk? {
            if (g.w > 0 && g.h > 0) {
                val grow = 2
                val lean = IntArray(g.h) { y ->
                    if (italic) ((1.0f - 0.25f * ((14 + g.offY + y + 0.5f) / 2)) * 2).roundToInt() else 0
                }
                val lo = lean.min() - grow
                val w = g.w + lean.max() + grow - lo
                val h = g.h + 2 * grow
                val grown = BooleanArray(w * h)
                for (py in 0 until g.h) {
                    for (px in 0 until g.w) {
                        // Only pixels with at least half coverage count as ink.
                        if ((g.coverage[py * g.w + px].toInt() and 0xff) >= 128) {
                            // Each covered pixel grows into a (2 × grow + 1)-square. Subtracting
                            // lo keeps x >= 0, and the width above fits the rightmost lean plus
                            // grow.
                            val x = px + lean[py] - lo - grow
                            for (y in py..py + 2 * grow) {
                                grown.fill(true, y * w + x, y * w + x + 2 * grow + 1)
                            }
                        }
                    }
                }
                val rows = Array(h) { y ->
                    val runs = ArrayList<Int>()
                    var x = 0
                    while (x < w) {
                        if (!grown[y * w + x]) {
                            x++
                            continue
                        }
                        val start = x
                        while (x < w && grown[y * w + x]) x++
                        runs.add(start + lo + g.offX)
                        runs.add(x + lo + g.offX)
                    }
                    runs.toIntArray()
                }
                // left and top locate the grown grid relative to the placement point.
                return McInk(lo + g.offX, g.offY - grow, rows)
            }
            return null
        }

        // Builds the outline of formatted text as rectangles, merging equal runs of consecutive rows.
        private fun mcOutline(r: PolyGlyphPage.Rasterizer, text: String): FloatArray {
            val inks = ArrayList<McInk>()
            val at = ArrayList<Int>()
            val effects = ArrayList<Int>()
            text.lines().forEachIndexed { index, line ->
                val lineTop = index * 9
                // Lines are 9 line pixels apart, and the baseline sits 7 below each line's top,
                // doubled.
                val baseline = (lineTop + 7) * MC_GRID
                var pen = 0.0f

                fun place(g: McInk?, x: Float) {
                    if (g == null) return
                    inks.add(g)
                    at.add((x * MC_GRID).roundToInt())
                    at.add(baseline)
                }

                // an underline or strikethrough bar from 1px before start to the pen, as mcLine
                // draws it, top in line pixels
                fun effect(start: Float, top: Float) {
                    effects.add(((start - 1f) * MC_GRID).roundToInt())
                    effects.add(((lineTop + top) * MC_GRID).roundToInt())
                    effects.add((pen * MC_GRID).roundToInt())
                    effects.add(((lineTop + top + 1) * MC_GRID).roundToInt())
                }

                var bold = false
                var italic = false
                var under = false
                var strike = false
                var i = 0
                while (i < line.length) {
                    val cp = line.codePointAt(i)
                    i += Character.charCount(cp)
                    // section sign: formatting code
                    if (cp == 167 && i < line.length) {
                        // 0-15 are colour codes and 17 is 'r'. Both clear every style, and an
                        // unlisted letter is consumed and ignored.
                        when ("0123456789abcdeflrmno".indexOf(line[i++].lowercaseChar())) {
                            in 0..15, 17 -> {
                                bold = false
                                italic = false
                                under = false
                                strike = false
                            }
                            16 -> bold = true
                            18 -> strike = true
                            19 -> under = true
                            20 -> italic = true
                        }
                        continue
                    }
                    val start = pen
                    val cache = mcInks[if (italic) 1 else 0]
                    val sheetGlyph = McGlyphs.source?.invoke(cp)
                    if (sheetGlyph != null) {
                        val g = cache.getOrPut(sheetGlyph) { mcRaster(sheetGlyph)?.let { mcInk(it, italic) } }
                        place(g, pen)
                        // Bold draws the ink twice, shifted by the glyph's offset, and widens the
                        // advance by the same amount.
                        if (bold) place(g, pen + sheetGlyph.offset)
                        pen += sheetGlyph.advance + (if (bold) sheetGlyph.offset else 0.0f)
                    } else {
                        val main = r.face(if (bold) "minecraft-bold" else "minecraft")
                        val face: PolyGlyphPage.Face
                        val em: Float
                        // glyph id 0 means the face lacks the character, so unifont is used at em
                        // 8.
                        if (main != null && main.glyph(cp) != 0) {
                            face = main
                            em = 10.0f
                        } else {
                            // Without unifont the character is skipped. The pen does not advance
                            // and no underline or strike is added for it.
                            face = r.face(FALLBACK_FONT) ?: continue
                            em = 8.0f
                        }
                        val id = face.glyph(cp)
                        // Rasterised at em × 2 to match the doubled coordinates.
                        val raster = mcRasters.getOrPut(face to id) { face.raster(id, em * MC_GRID) }
                        place(raster?.let { cache.getOrPut(it) { mcInk(it, italic) } }, pen)
                        pen += face.advance(id) * em
                    }
                    // Bars are one line pixel tall: underline at line pixel 8, strikethrough at
                    // 3.5.
                    if (under) effect(start, 8.0f)
                    if (strike) effect(start, 3.5f)
                }
            }
            // Text with no ink and no bars yields an empty array.
            if (inks.isEmpty() && effects.isEmpty()) return FloatArray(0)

            val grow = 2
            var x0 = Int.MAX_VALUE
            var y0 = Int.MAX_VALUE
            var y1 = Int.MIN_VALUE
            var n = 0
            for (k in inks.indices) {
                val g = inks[k]
                x0 = minOf(x0, at[k * 2] + g.left)
                y0 = minOf(y0, at[k * 2 + 1] + g.top)
                y1 = maxOf(y1, at[k * 2 + 1] + g.top + g.rows.size)
                for (row in g.rows) n += row.size / 2
            }
            for (k in effects.indices step 4) {
                x0 = minOf(x0, effects[k] - grow)
                y0 = minOf(y0, effects[k + 1] - grow)
                y1 = maxOf(y1, effects[k + 3] + grow)
                // Each bar adds one run per row, including grow rows above and below.
                n += effects[k + 3] - effects[k + 1] + 2 * grow
            }

            val runs = LongArray(n)
            var m = 0

            // packs row, start and end (relative to the bounds) so sorting orders runs by row, then start
            fun run(y: Int, s: Int, e: Int) {
                // Packs row, start and end into 21-bit fields, so offsets from the bounds must
                // stay between 0 and 2^21 - 1. Sorting then orders runs by row, then start, then
                // end.
                runs[m++] = ((y - y0).toLong() shl 42) or ((s - x0).toLong() shl 21) or (e - x0).toLong()
            }

            for (k in inks.indices) {
                val g = inks[k]
                val x = at[k * 2]
                val y = at[k * 2 + 1] + g.top
                for (ry in g.rows.indices) {
                    val row = g.rows[ry]
                    for (i in row.indices step 2) run(y + ry, x + row[i], x + row[i + 1])
                }
            }
            for (k in effects.indices step 4) {
                // Empty bars add no runs, so m can end up below n.
                if (effects[k + 2] > effects[k] && effects[k + 3] > effects[k + 1]) {
                    for (y in effects[k + 1] - grow until effects[k + 3] + grow) {
                        run(y, effects[k] - grow, effects[k + 2] + grow)
                    }
                }
            }
            runs.sort(0, m)

            var out = FloatArray(64)
            var o = 0

            fun emit(s: Int, e: Int, top: Int, bottom: Int) {
                if (o + 4 > out.size) out = out.copyOf(out.size * 2)
                out[o++] = (x0 + s) / MC_GRID.toFloat()
                out[o++] = (y0 + top) / MC_GRID.toFloat()
                out[o++] = (x0 + e) / MC_GRID.toFloat()
                out[o++] = (y0 + bottom) / MC_GRID.toFloat()
            }

            // open spans carry (start, end, top row); a span is emitted once the next row no longer continues it
            var open = IntArray(48)
            var next = IntArray(48)
            var opened = 0
            var i = 0
            // This runs one row past the last row with runs, so every span still open gets
            // emitted.
            for (y in 0..y1 - y0) {
                var j = 0
                var count = 0
                while (i < m && (runs[i] ushr 42).toInt() == y) {
                    val s = (runs[i] ushr 21).toInt() and MC_RUN_MASK
                    var e = runs[i++].toInt() and MC_RUN_MASK
                    // Runs in the same row that overlap or touch the current one, with start <= e,
                    // merge into a single span.
                    while (i < m && (runs[i] ushr 42).toInt() == y && ((runs[i] ushr 21).toInt() and MC_RUN_MASK) <= e) {
                        e = maxOf(e, runs[i++].toInt() and MC_RUN_MASK)
                    }
                    // Open spans from the previous row that start left of this span cannot
                    // continue, so they close with this row as their exclusive bottom.
                    while (j < opened && open[j * 3] < s) {
                        emit(open[j * 3], open[j * 3 + 1], open[j * 3 + 2], y)
                        j++
                    }
                    var top = y
                    // A span continues the rectangle above only when start and end match exactly;
                    // otherwise it starts a new rectangle at this row.
                    if (j < opened && open[j * 3] == s && open[j * 3 + 1] == e) {
                        top = open[j++ * 3 + 2]
                    }
                    if (count * 3 + 3 > next.size) next = next.copyOf(next.size * 2)
                    next[count * 3] = s
                    next[count * 3 + 1] = e
                    next[count * 3 + 2] = top
                    count++
                }
                while (j < opened) {
                    emit(open[j * 3], open[j * 3 + 1], open[j * 3 + 2], y)
                    j++
                }
                // Swaps buffers so each row reuses storage instead of allocating.
                val t = open
                open = next
                next = t
                opened = count
            }
            return out.copyOf(o)
        }

        private fun bitmapOf(w: Int, h: Int, argb: (Int, Int) -> Int): PolyBitmap {
            val px = ByteArray(w * h * 4)
            for (y in 0 until h) for (x in 0 until w) {
                val c = argb(x, y); val o = (y * w + x) * 4
                // Writes R, G, B, A from the ARGB int; toByte keeps only the low 8 bits.
                px[o] = (c shr 16).toByte(); px[o + 1] = (c shr 8).toByte()
                px[o + 2] = c.toByte(); px[o + 3] = (c ushr 24).toByte()
            }
            return PolyBitmap(w, h, px)
        }

        /** 1-D color ramp for a gradient (256 texels), cached by its colors and stops. */
        private fun ramp(g: PolyGradient): PolyBitmap =
            ramps.getOrPut(g.colors to g.stops) { bitmapOf(256, 1) { x, _ -> g.sample(x / 255f) } }

        /** A baked box gradient raster, cached by the aspect quantized to 1/16 so nearby aspects
         *  share one bitmap. */
        private fun boxRaster(g: PolyGradient, aspect: Float): PolyBitmap {
            // Rounds to sixteenths and clamps, so a 1.53 aspect shares the 1.5 raster; the cached
            // range is 1/16 to 64.
            val q = (aspect * 16f).roundToInt().coerceIn(1, 1024)
            return boxRasters.getOrPut(g to q) {
                val a = q / 16f
                // The longer side is 64 texels and the shorter at least 8; an aspect of 1.5 gives
                // 64 by 43.
                val w = if (a >= 1f) 64 else max(8, (64 * a).roundToInt())
                val h = if (a >= 1f) max(8, (64 / a).roundToInt()) else 64
                bitmapOf(w, h) { x, y ->
                    g.colorAt((x + .5f) / w * a, (y + .5f) / h, 0f, 0f, a, 1f)
                }
            }
        }

        private fun shadowMask(rPx: Int, sigmaQ: Int): ShadowMask {
            // Downsample by d so the blur sigma stays near 6 texels or less; masks are cached by
            // their scaled radius, scaled sigma and d.
            val d = max(1, ceil((sigmaQ / 2f) / MAX_MASK_SIGMA).toInt())
            /**
             * sigmaQ holds twice the sigma; for sigmaQ = 30 (sigma 15), d = ceil(15 / 6) = 3, qT =
             * 10, so the mask is blurred with sigma 5.
             */
            val rT = (rPx.toFloat() / d).roundToInt()
            val qT = max(1, (sigmaQ.toFloat() / d).roundToInt())
            /**
             * Packs rT into the high 32 bits, qT into bits 16 to 31 and d into the low 16, so each
             * pair of scaled radius, scaled sigma and factor gets its own cache entry while qT and
             * d stay below 65536.
             */
            val key = (rT.toLong() shl 32) or (qT.toLong() shl 16) or d.toLong()
            return masks.getOrPut(key) { shadowMask(rT, qT, d) }
        }

        private fun shadowMask(rT: Int, sigmaQ: Int, d: Int): ShadowMask {
            val sigma = sigmaQ / 2f
            // Three sigmas of blur margin on each side; beyond that the Gaussian weight is
            // negligible.
            val e = ceil(sigma * 3f).toInt()
            // Odd width so the shape has a center texel; for rT = 4 and sigma = 2, e = 6, core =
            // 21 and m = 33.
            val core = 2 * (rT + e) + 1
            val m = core + 2 * e
            val cov = FloatArray(m * m)
            val lo = e.toFloat(); val hi = (e + core).toFloat(); val r = rT.toFloat()
            for (y in 0 until m) for (x in 0 until m) {
                val px = x + .5f; val py = y + .5f
                val qx = max(lo + r - px, px - (hi - r)).coerceAtLeast(0f)
                val qy = max(lo + r - py, py - (hi - r)).coerceAtLeast(0f)
                // Signed distance to the rounded rectangle: inside values are negative up to the nearest
                // edge; outside values are positive into the blur margin.
                val inX = min(px - lo, hi - px); val inY = min(py - lo, hi - py)
                val dist = if (qx > 0f && qy > 0f) hypot(qx, qy) - r else -min(inX, inY)
                // Half a texel of ramp on each side of the edge gives one texel of antialiased
                // coverage.
                cov[y * m + x] = (.5f - dist).coerceIn(0f, 1f)
            }
            // Separable Gaussian blur: horizontal pass into tmp, vertical pass while filling the bitmap.
            val k = FloatArray(e * 2 + 1) { exp(-(it - e) * (it - e) / (2f * sigma * sigma)) }
            // Normalized to sum 1 so the flat interior keeps full coverage after both passes.
            k.sum().let { s -> for (i in k.indices) k[i] /= s }
            val tmp = FloatArray(m * m)
            for (y in 0 until m) for (x in 0 until m) {
                // Samples past the mask border are skipped, which treats them as zero coverage.
                var a = 0f; for (i in k.indices) { val sx = x + i - e; if (sx in 0 until m) a += cov[y * m + sx] * k[i] }
                tmp[y * m + x] = a
            }
            val bmp = bitmapOf(m, m) { x, y ->
                var a = 0f; for (i in k.indices) { val sy = y + i - e; if (sy in 0 until m) a += tmp[sy * m + x] * k[i] }
                val alpha = (a * 255f).roundToInt().coerceIn(0, 255)
                (alpha shl 24) or 0xFFFFFF
            }
            // Half of m is rT + 2e + .5; all three lengths are multiplied by d to return to pixel
            // size.
            return ShadowMask(bmp, (rT + 2 * e + .5f) * d, d * e.toFloat(), d * m.toFloat())
        }
    }
}
