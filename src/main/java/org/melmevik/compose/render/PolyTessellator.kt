package org.melmevik.compose.render

import androidx.compose.runtime.internal.StabilityInferred
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min

@StabilityInferred(parameters = 0)
public abstract class PolyTessellator :
    PolyRenderer {

    private class Layer(
        val depth: Int,
        val alpha: Float,
        var start: Int,
        val box: Int,
    ) {
        var mark: Any? = null
    }

    private class ShadowMask(
        val bitmap: PolyBitmap,
        val slice: Float,
        val extent: Float,
        val width: Float,
    )

    protected var state: State = State(1f, 1f, 0f, 0f, 1f, null, null)

    private val stack = ArrayDeque<State>()
    private val layers = ArrayList<Layer>()
    // four floats per draw box: x0, y0, x1, y1
    private var boxes = FloatArray(64)
    private var boxCount = 0

    private var verts = FloatArray(4096)
    private var colors = IntArray(1024)
    private var count = 0
    private var batchTexture: Any = PolyGlyphPage.pages[0]
    private var batchPremul = false
    private var batchNearest = false
    /**
     * Inverted start so the first vertex sets all four bounds.
     */
    private var minX = Float.MAX_VALUE
    private var minY = Float.MAX_VALUE
    private var maxX = -Float.MAX_VALUE
    private var maxY = -Float.MAX_VALUE

    private var shading: ((Float, Float, FloatArray) -> Unit)? = null

    private var shearX = 0f
    private var shearBase = 0f

    private var keyScratch = FloatArray(32)
    private var keySize = 0

    private val uvTmp = FloatArray(2)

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
        if (boxCount - from > 16) return true // cap the pair scan; assume overlap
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

    companion object {
        private const val MAX_FADE_DRAWS = 16
        private const val NEAREST_TIE_BIAS = 0.00390625f
        private val NONE = FloatArray(0)
        /**
         * Both safe rects are inverted, so no box with x0 <= x1 can pass the safe test in rect.
         */
        private val NO_SAFE = floatArrayOf(0f, 0f, -1f, -1f, 0f, 0f, -1f, -1f)
        const val FALLBACK_FONT = "unifont"
        private val cornerTrigs = arrayOfNulls<FloatArray>(17)
        private val ramps: MutableMap<Pair<List<PolyColor>, List<Float>>, PolyBitmap> = lru(64)
        private val boxRasters: MutableMap<Pair<PolyGradient, Int>, PolyBitmap> = lru(32)
        private val masks: MutableMap<Long, ShadowMask> = lru(32)
        private val mcOutlines: MutableMap<Pair<String, Int>, FloatArray> = lru(256)
        private val mcRasters = HashMap<Pair<PolyGlyphPage.Face, Int>, PolyGlyphPage.Raster>()
        private val mcInks = Array(2) { WeakHashMap<Any, McInk>() }
        private const val MC_GRID = 2
        private const val MC_RUN_MASK = 2097151
        private const val MAX_MASK_SIGMA = 6.0f
        private const val HOLE_STEPS = 5
    }
}
