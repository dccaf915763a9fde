package org.melmevik.compose.backend

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.colorspace.ColorSpace
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import org.melmevik.compose.render.PolyBitmap

/**
 * A compose [ImageBitmap] backed by a CPU [PolyBitmap]. A [BitmapRenderer] created by
 * [PolyGraphics.createCanvas] draws into its pixels in place. Once the backing bitmap has been
 * handed out through [bitmap], the next [pixelsForDrawing] copies the pixels first, so the handed-out
 * bitmap is not changed by later drawing.
 */
class PolyImageBitmap internal constructor(
    // Replaced by a copy when the pixels have been handed out and are drawn into again.
    private var current: PolyBitmap,
    override val config: ImageBitmapConfig,
) : ImageBitmap {
    /**
     * Wrapped bitmaps are always treated as ARGB_8888.
     */
    constructor(bitmap: PolyBitmap) : this(bitmap, ImageBitmapConfig.Argb8888)

    /**
     * The backing [PolyBitmap]. Pending drawing is synced first, and the bitmap is marked as
     * handed out so [pixelsForDrawing] copies before drawing again.
     */
    val bitmap: PolyBitmap
        get() {
            // Syncing first makes pending drawing visible in the returned pixels.
            renderer?.sync()
            // This makes the next draw copy, leaving the returned bitmap unchanged afterwards.
            handedOut = true
            return current
        }

    override val width: Int get() = current.width
    override val height: Int get() = current.height

    override val colorSpace: ColorSpace get() = ColorSpaces.Srgb
    override val hasAlpha: Boolean get() = true

    /**
     * Mutable pixels for the renderer to draw into; copied first if the current bitmap has been
     * handed out.
     */
    internal fun pixelsForDrawing(): ByteArray {
        if (handedOut) {
            // The renderer must fetch the array again before each draw. Reusing an older array
            // would write into a bitmap already handed out.
            current = PolyBitmap(current.width, current.height, current.pixels.copyOf())
            handedOut = false
        }
        return current.pixels
    }

    /**
     * Reads a rect as ARGB ints from the RGBA pixels, syncing pending drawing first.
     */
    override fun readPixels(
        buffer: IntArray, startX: Int, startY: Int, width: Int, height: Int, bufferOffset: Int, stride: Int
    ) {
        renderer?.sync()
        val px = current.pixels
        for (y in 0 until height) for (x in 0 until width) {
            // Pixels are row-major RGBA, 4 bytes each, so x=2, y=1 in a width-10 image starts at
            // byte 48. There is no bounds check, and a rect outside the image throws.
            val o = ((startY + y) * current.width + (startX + x)) * 4
            buffer[bufferOffset + y * stride + x] =
                ((px[o + 3].toInt() and 0xFF) shl 24) or    // a
                ((px[o].toInt() and 0xFF) shl 16) or         // r
                ((px[o + 1].toInt() and 0xFF) shl 8) or      // g
                (px[o + 2].toInt() and 0xFF)                 // b
        }
    }

    /** The renderer drawing into this bitmap, attached by [PolyGraphics.createCanvas]. */
    internal var renderer: BitmapRenderer? = null

    /** Whether [current] has been handed out through [bitmap] since it was last copied. */
    private var handedOut = false

    /** Nothing to prepare before the first draw. */
    override fun prepareToDraw() {
    }
}
