package org.melmevik.compose.mc

import org.melmevik.compose.render.PolyBitmap
import kotlin.math.roundToInt

/**
 * One glyph's bitmap plus its font metrics, every length in font-GUI px (unscaled so callers
 * apply text scale). [top] positions the glyph below the line box top.
 *
 * @property bitmap the page holding the glyph, or null for a glyph with no bitmap (advance only).
 */
class McGlyph(
    val bitmap: PolyBitmap?,
    val u0: Float,
    val v0: Float,
    val u1: Float,
    val v1: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    /** Advance width, font-GUI px. Add [offset] for the bold pen position. */
    val advance: Float,
    /** Bold overstrike offset. */
    val offset: Float,
) {
    // Integer sub-rect in the source page, computed once at construction. [u0] etc. are
    // normalized to the full page. Only meaningful when [bitmap] is non-null.
    private val pixelX: Int = bitmap?.let { (u0 * it.width).roundToInt() } ?: 0
    private val pixelY: Int = bitmap?.let { (v0 * it.height).roundToInt() } ?: 0
    /**
     * Right edge and left edge are each rounded before subtracting, so neighbouring glyphs share
     * edges without gaps. For example, on a 256-wide page, u0 = 0.1 and u1 = 0.2 give 51 − 26 =
     * 25.
     */
    internal val pixelWidth: Int = bitmap?.let { (u1 * it.width).roundToInt() - pixelX } ?: 0
    internal val pixelHeight: Int = bitmap?.let { (v1 * it.height).roundToInt() - pixelY } ?: 0

    /**
     * The glyph's sub-rect copied into a standalone bitmap, with each pixel's RGB multiplied
     * by its alpha (rounded). Computed once per glyph, so atlas neighbours can't bleed into
     * edge samples.
     *
     * Null when there is no bitmap; the caller advances without drawing.
     */
    internal val linearBitmap: PolyBitmap? by lazy {
        // Glyphs without a page never allocate, and callers see null.
        val b = bitmap ?: return@lazy null
        val w = pixelWidth
        val h = pixelHeight
        val pixels = ByteArray(w * h * 4)
        for (row in 0 until h) {
            // Byte offset of this row's first pixel in the row-major, 4-bytes-per-pixel page.
            val src = ((pixelY + row) * b.width + pixelX) * 4
            b.pixels.copyInto(pixels, row * w * 4, src, src + w * 4) // this row's 4w bytes
        }
        for (i in 0 until pixels.size step 4) {
            val a = pixels[i + 3].toInt() and 0xFF
            for (c in 0..2)
                // The +127 rounds to nearest. Alpha 255 leaves a channel unchanged, while 200 at
                // alpha 128 becomes 100.
                pixels[i + c] = ((((pixels[i + c].toInt() and 0xFF) * a + 127) / 255).toByte())
        }
        PolyBitmap(w, h, pixels)
    }
}
