package org.melmevik.compose.render

import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Shared glyph atlas: small coverage rasters packed row by row into
 * [SIZE]x[SIZE] pages.
 *
 * Glyph pixels are written as `0x00FFFFFF | coverage << 24`, so a text shader reads out
 * `texel.rgb` as constant white and tints by `texel.a` — one code path for every
 * color, no glyph duplication per tint.
 *
 * Rasterization happens elsewhere and is injected through a [Rasterizer].
 */
object PolyGlyphPage {

    /** A font with enough metrics to lay out and rasterize glyphs. */
    interface Face {
        fun glyph(codepoint: Int): Int

        /** Rasterize at [pixelSize] px; null for a blank glyph. */
        fun raster(glyph: Int, pixelSize: Float): Raster?

        /** As [raster] with the pen x shifted by [shiftX] px. Faces without
         *  shifted rasters ignore [shiftX] and fall back to origin rasterization. */
        fun raster(glyph: Int, pixelSize: Float, shiftX: Float): Raster? = raster(glyph, pixelSize)

        /** Horizontal advance in ems; callers scale it by the font size. */
        fun advance(glyph: Int): Float
    }

    interface Rasterizer {
        /** A face for [name], or null if it can't be loaded. */
        fun face(name: String): Face?
    }

    @JvmStatic
    var rasterizer: Rasterizer? = null

    /** Bumped whenever a page is created or written to, so consumers can
     *  notice atlas changes. */
    @JvmStatic
    var revision = 0L
        private set

    class Glyph(
        val page: Page,
        val offX: Int, val offY: Int, val w: Int, val h: Int,
        /** Texture coordinates on [page], 0..1. */
        val u0: Float, val v0: Float, val u1: Float, val v1: Float,
    ) {
        fun u(t: Float) = u0 + (u1 - u0) * t
        fun v(t: Float) = v0 + (v1 - v0) * t
    }

    class Page {
        @JvmField
        val pixels = IntArray(SIZE * SIZE) // ARGB; glyphs are 0x00FFFFFF | coverage<<24
        /**
         * The pen starts to the right of the white patch on the first row.
         */
        private var penX = PAD + WHITE + PAD
        private var penY = PAD
        private var rowH = WHITE

        /** View version of this page: bumped on every placement, read
         *  through [dirtyRows]. */
        var version = 1
            private set

        /** The view version each row's pixels were last written at; lets a
         *  wrapper view re-upload only rows it hasn't synced. */
        private val rowVersions = IntArray(SIZE) { if (it in PAD until PAD + WHITE) 1 else 0 }

        /** Rows written after [since], as a single first..last range;
         *  empty if there are none. */
        fun dirtyRows(since: Int): IntRange {
            var lo = -1
            var hi = -1
            for (y in 0 until SIZE) {
                if (rowVersions[y] > since) {
                    if (lo < 0) lo = y
                    hi = y
                }
            }
            // A single range can include clean rows between the dirty ones; a caller re-uploads
            // them as well.
            return if (lo < 0) IntRange.EMPTY else lo..hi
        }

        init {
            // Opaque 2x2 white patch near the corner (see [WHITE_UV]).
            for (y in 0 until WHITE) for (x in 0 until WHITE) pixels[(PAD + y) * SIZE + PAD + x] = -1
            revision++
        }

        /** Reserves a [w]x[h] rect; returns its x shl 16 or y, or -1 when the page is full. */
        private fun alloc(w: Int, h: Int): Int {
            var x = penX
            var y = penY
            var row = rowH
            // The row wraps when the rect plus its trailing PAD won't fit. The next row starts PAD
            // below the tallest rect of the current row.
            if (x + w + PAD > SIZE) { x = PAD; y += row + PAD; row = 0 }
            // Nothing has been committed yet, so a full page keeps its pen state.
            if (y + h + PAD > SIZE) return -1
            penX = x + w + PAD; penY = y; rowH = maxOf(row, h)
            version++
            revision++
            rowVersions.fill(version, y, y + h)
            // x and y are both below SIZE (1024), so each fits in 16 bits and the packed value is
            // never negative. That keeps -1 free to mean "page full".
            return x shl 16 or y
        }

        internal fun place(r: Raster): Glyph? {
            val at = alloc(r.w, r.h)
            if (at < 0) return null
            val x = at ushr 16; val y = at and 0xFFFF
            for (gy in 0 until r.h) for (gx in 0 until r.w) {
                // The mask turns the signed byte into coverage 0..255.
                val c = r.coverage[gy * r.w + gx].toInt() and 0xFF
                pixels[(y + gy) * SIZE + x + gx] = (c shl 24) or 0x00FFFFFF
            }
            return Glyph(
                this, r.offX, r.offY, r.w, r.h,
                x.toFloat() / SIZE, y.toFloat() / SIZE,
                (x + r.w).toFloat() / SIZE, (y + r.h).toFloat() / SIZE,
            )
        }

        /** Copy [b] verbatim (RGBA bytes) into the page. */
        internal fun place(b: PolyBitmap): Glyph? {
            val w = b.width; val h = b.height
            // Two extra pixels per side length make room for the 1px border. The bitmap itself
            // starts one pixel in.
            val at = alloc(w + 2, h + 2)
            if (at < 0) return null
            val x = (at ushr 16) + 1; val y = (at and 0xFFFF) + 1
            val p = b.pixels
            // 1px border repeating the edge pixels, so sampling at the rect
            // edge doesn't pull in neighboring texels.
            for (gy in -1..h) for (gx in -1..w) {
                // Clamping gx/gy to the bitmap's bounds makes the border ring repeat the nearest
                // edge pixel. The bytes are read as R,G,B,A and repacked as an ARGB int.
                val o = (gy.coerceIn(0, h - 1) * w + gx.coerceIn(0, w - 1)) * 4
                pixels[(y + gy) * SIZE + x + gx] = (p[o + 3].toInt().and(0xFF) shl 24) or
                    (p[o + 2].toInt().and(0xFF) shl 16) or
                    (p[o + 1].toInt().and(0xFF) shl 8) or
                    p[o].toInt().and(0xFF)
            }
            return Glyph(
                this, 0, 0, w, h,
                x.toFloat() / SIZE, y.toFloat() / SIZE,
                (x + w).toFloat() / SIZE, (y + h).toFloat() / SIZE,
            )
        }

    }

    class Raster(val offX: Int, val offY: Int, val w: Int, val h: Int, val coverage: ByteArray)

    /** The page list. Pages are only ever appended: when the last page is
     *  full ([place]) or for bitmaps ([bitmap]). */
    private val _pages = arrayListOf(Page())
    @JvmStatic
    val pages: List<Page> get() = _pages

    // --- Text glyphs ---

    private val atlases = HashMap<Triple<Face, Int, Int>, HashMap<Int, Glyph?>>()
    private val outlineAtlases = HashMap<Triple<Face, Int, Int>, HashMap<Int, Glyph?>>()

    /** The glyph slots for one (face, bucket, tint band), keyed by
     *  glyph id * SUBPIXELS + phase. A negative [lum] places rasters as they
     *  are; otherwise [PolyMaskGamma] is applied with it. */
    fun atlas(face: Face, bucket: Int, lum: Int = -1): HashMap<Int, Glyph?> =
        atlases.getOrPut(Triple(face, bucket, lum)) { HashMap() }

    /** [atlas] for outlined glyphs, keyed by the outline radius in
     *  1/SUBPIXELS px (positive for round joins, negative for square). */
    fun atlas(face: Face, bucket: Int, outlinePx: Float, round: Boolean, lum: Int = -1): HashMap<Int, Glyph?> {
        if (outlinePx <= 0f) return atlas(face, bucket, lum)
        // The radius is quantized to 1/SUBPIXELS px, e.g. 1.3px → 5 → 1.25px. Tiny radii round up
        // to 1 (0.25px), and the sign carries the join style.
        val q = (outlinePx * SUBPIXELS).roundToInt().coerceAtLeast(1)
        return outlineAtlases.getOrPut(Triple(face, bucket, if (round) q else -q)) { HashMap() }
    }

    /**
     * bucket / SUBPIXELS is the pixel size: bucket 48 is 12px, and phase 2 shifts the pen by
     * 0.5px.
     */
    private fun raster(face: Face, bucket: Int, id: Int, phase: Int): Raster? =
        if (phase == 0) face.raster(id, bucket / SUBPIXELS.toFloat())
        else face.raster(id, bucket / SUBPIXELS.toFloat(), phase.toFloat() / SUBPIXELS)

    /** Turns prerasterization off for good and frees what it produced;
     *  returns how many rasters were dropped. */
    @JvmStatic
    fun dropPrerastered(): Int {
        prerasterDropped = true
        val n = prerastered.size
        prerastered.clear()
        return n
    }

    /** Rasterizes a glyph ahead of time (may be called off-thread) so that
     *  [glyph] can place it without rasterizing inline. Does nothing after
     *  [dropPrerastered]. */
    @JvmStatic
    fun prerasterize(face: Face, bucket: Int, id: Int, phase: Int) {
        if (prerasterDropped) return
        val key = Prekey(face, bucket, id * SUBPIXELS + phase)
        if (prerastered.containsKey(key)) return
        prerastered.putIfAbsent(key, raster(face, bucket, id, phase) ?: BLANK)
        // A drop may have cleared the map between the check and the store; this removes the late
        // entry.
        if (prerasterDropped) prerastered.remove(key)
    }

    private data class Prekey(val face: Face, val bucket: Int, val slot: Int)

    @Volatile
    private var prerasterDropped = false

    /** Rasters from [prerasterize], keyed like the atlas slots. */
    private val prerastered = ConcurrentHashMap<Prekey, Raster>()

    /**
     * Every raster used for placement is kept, keyed per slot, so a glyph needed by several
     * atlases rasterizes once.
     */
    private val rasters = HashMap<Prekey, Raster>()

    /** Called with (face, bucket, id, phase) whenever a glyph has to be
     *  rasterized for placement. Null = off. */
    @JvmStatic
    var recorder: ((Face, Int, Int, Int) -> Unit)? = null

    /** The glyph for [id] at [phase] in [atlas], rasterized and placed on a
     *  miss. Blank glyphs are cached as null. */
    fun glyph(
        atlas: HashMap<Int, Glyph?>,
        face: Face, bucket: Int, id: Int, outlinePx: Float = 0f,
        round: Boolean = false, phase: Int = 0, lum: Int = -1,
    ): Glyph? {
        // Phase is expected in 0 until SUBPIXELS, so slots don't collide. For example, id 10 at
        // phase 3 gives slot 43.
        val slot = id * SUBPIXELS + phase
        atlas[slot]?.let { return it }
        // A blank glyph is stored as a null value. Only the key's presence tells it apart from a
        // glyph that was never tried.
        if (slot in atlas) return null // blank, cached
        val g = newGlyph(face, bucket, id, outlinePx, round, phase, lum)
        atlas[slot] = g
        return g
    }

    private fun newGlyph(
        face: Face, bucket: Int, id: Int, outlinePx: Float, round: Boolean,
        phase: Int, lum: Int,
    ): Glyph? {
        if (outlinePx > 0f) {
            val r = raster(face, bucket, id, phase) ?: return null
            val q = (outlinePx * SUBPIXELS).roundToInt().coerceAtLeast(1)
            // Outlined glyphs bypass [rasters] and [prerastered]. They dilate by the same
            // quantized radius the atlas key uses, so slot and pixels agree.
            return place(dilate(r, q / SUBPIXELS.toFloat(), round))
        }
        // Prefer a raster made by [prerasterize]; otherwise rasterize here.
        val key = Prekey(face, bucket, id * SUBPIXELS + phase)
        val r = rasters.getOrPut(key) {
            recorder?.invoke(face, bucket, id, phase)
            // Taking the raster out of the concurrent map moves it into [rasters], so prerastered
            // memory is freed on first use.
            prerastered.remove(key) ?: raster(face, bucket, id, phase) ?: BLANK
        }
        // This is an identity check: only the BLANK instance means blank.
        if (r === BLANK) return null
        // Mask gamma only for a tint band; otherwise the cached raster is placed as is.
        return place(if (lum < 0) r else PolyMaskGamma.apply(r, lum))
    }

    /** Grow a glyph's coverage by [radius] pixels with a max filter: [round]
     *  uses a circular kernel, otherwise a square one. Returns a new (bigger)
     *  Raster, never mutating the cached one. */
    private fun dilate(r: Raster, radius: Float, round: Boolean): Raster {
        val pad = ceil(radius).toInt()
        val nw = r.w + pad * 2
        val nh = r.h + pad * 2
        // Kernel weights: 1 inside the radius, fading to 0 over the last pixel.
        val k = FloatArray((pad * 2 + 1) * (pad * 2 + 1))
        for (i in k.indices) {
            val kx = i % (pad * 2 + 1) - pad
            val ky = i / (pad * 2 + 1) - pad
            val d = if (round) sqrt((kx * kx + ky * ky).toFloat())
                    else maxOf(abs(kx), abs(ky)).toFloat()
            // Example for radius 1.25, round (pad 2): d=0 or 1 gives 1, d=√2 gives about 0.84, d=2
            // gives 0.25.
            k[i] = (radius + 1f - d).coerceIn(0f, 1f)
        }
        val out = ByteArray(nw * nh)
        for (y in 0 until nh) for (x in 0 until nw) {
            var best = 0f
            for (ky in 0..pad * 2) {
                val sy = y - ky
                if (sy !in 0 until r.h) continue
                for (kx in 0..pad * 2) {
                    val sx = x - kx
                    if (sx !in 0 until r.w) continue
                    // Weights are at most 1, so best stays within 0..255 before the byte cast.
                    val v = (r.coverage[sy * r.w + sx].toInt() and 0xFF) * k[ky * (pad * 2 + 1) + kx]
                    if (v > best) best = v
                }
            }
            out[y * nw + x] = best.roundToInt().toByte()
        }
        // The raster grew by pad on the left and top, so the offsets move back by pad to keep the
        // glyph in place.
        return Raster(r.offX - pad, r.offY - pad, nw, nh, out)
    }

    // --- Bitmap glyphs. At most BITMAP_MAX px a side; up to BITMAP_PAGES
    // extra pages are appended for them. ---

    private const val BITMAP_MAX = 256
    private const val BITMAP_PAGES = 4

    /** PolyBitmap -> placed glyph. Keys are weak, so an entry goes away
     *  with its bitmap. */
    private val bitmaps = WeakHashMap<PolyBitmap, Glyph>()
    private var bitmapPages = 0 // bitmap pages appended so far

    /** At most 128 new placements per second; past that, bitmaps are not
     *  placed until the next second starts. */
    private var placedSince = 0L
    private var placed = 0

    @JvmStatic
    fun bitmap(b: PolyBitmap): Glyph? {
        bitmaps[b]?.let { return it }
        if (b.width > BITMAP_MAX || b.height > BITMAP_MAX) return null
        val now = System.nanoTime()
        if (now - placedSince > 1_000_000_000L) { placedSince = now; placed = 0 }
        // The counter goes up before placing, so placements that fail also use up the per-second
        // budget.
        if (++placed > 128) return null
        // newest page first, then a new page while the page limit allows
        var g = _pages.last().place(b)
        if (g == null) {
            if (bitmapPages < BITMAP_PAGES) {
                val p = Page(); _pages += p; bitmapPages++
                g = p.place(b)
            }
            // Once BITMAP_PAGES extra pages exist, a bitmap that fits nowhere gets null. The miss
            // is not cached, so it is retried on later calls.
            if (g == null) return null
        }
        bitmaps[b] = g
        return g
    }

    private fun place(r: Raster): Glyph? {
        // Rejects empty rasters (including BLANK) and rasters that can't fit a page with padding.
        if (r.w <= 0 || r.h <= 0 || r.w + PAD * 2 > SIZE || r.h + PAD * 2 > SIZE) return null
        // On a full last page, one fresh page is appended and tried once; null if it fails there
        // too.
        return _pages.last().place(r) ?: Page().also { _pages += it }.place(r)
    }

    const val SIZE = 1024
    private const val PAD = 1
    /** Side of the opaque white patch stamped into every page. */
    private const val WHITE = 2
    /** UV of the white patch's center. */
    const val WHITE_UV = 1f * WHITE / SIZE
    /** Sub-pixel pen phases per pixel: slots are keyed id * SUBPIXELS + phase,
     *  and a bucket is a pixel size in 1/SUBPIXELS px. */
    const val SUBPIXELS = 4
    /** Placeholder for "rasterized, came out blank" in the fill-time cache,
     *  so a blank glyph rasters once instead of every miss. */
    private val BLANK = Raster(0, 0, 0, 0, ByteArray(0))
}
