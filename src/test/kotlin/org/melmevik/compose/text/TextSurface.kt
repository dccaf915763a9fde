package org.melmevik.compose.text

import org.melmevik.compose.backend.BitmapRenderer
import org.melmevik.compose.backend.PolyImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.stubs.StubHost

/** A caller's target: a PolyImageBitmap, a BitmapRenderer over it and a RenderContext over that. */
internal class TextSurface(val w: Int, val h: Int) {
    init { StubHost.install() }
    val image = PolyImageBitmap(PolyBitmap(w, h, ByteArray(w * h * 4)))
    val renderer = BitmapRenderer(image)
    val ctx = RenderContext(renderer)

    /** The drawn pixels as ARGB, row by row. */
    fun argb(): IntArray {
        renderer.sync()
        return IntArray(w * h).also { image.readPixels(it, 0, 0, w, h, 0, w) }
    }

    /**
     * Bounds (left, top, right, bottom; exclusive) of the pixels [hit] picks in columns [x0] until
     * [x1] and rows [y0] until [y1], or null when there are none.
     */
    fun bounds(x0: Int = 0, x1: Int = w, y0: Int = 0, y1: Int = h, hit: (Int) -> Boolean = { it ushr 24 >= 128 }): IntArray? {
        val px = argb()
        var l = w; var t = h; var r = -1; var b = -1
        for (y in y0 until y1) for (x in x0 until x1) if (hit(px[y * w + x])) {
            l = minOf(l, x); t = minOf(t, y); r = maxOf(r, x + 1); b = maxOf(b, y + 1)
        }
        return if (r < 0) null else intArrayOf(l, t, r, b)
    }

    /** How many pixels in columns [x0] until [x1] are exactly [argb]. */
    fun count(argb: Int, x0: Int = 0, x1: Int = w): Int {
        val px = argb()
        return (0 until h).sumOf { y -> (x0 until x1).count { x -> px[y * w + x] == argb } }
    }
}
