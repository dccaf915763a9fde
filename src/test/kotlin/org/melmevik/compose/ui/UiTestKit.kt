package org.melmevik.compose.ui

import org.melmevik.compose.backend.BitmapRenderer
import org.melmevik.compose.backend.PolyImageBitmap
import org.melmevik.compose.node.PolyNode
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext
import kotlin.test.assertTrue

val RED = PolyColor(0xFFFF0000.toInt())
val GREEN = PolyColor(0xFF00FF00.toInt())
val BLUE = PolyColor(0xFF0000FF.toInt())
val YELLOW = PolyColor(0xFFFFFF00.toInt())

fun solid(w: Int, h: Int, argb: Int) = PolyBitmap(w, h, ByteArray(w * h * 4) {
    // RGBA bytes from the ARGB int.
    (argb ushr (when (it % 4) { 0 -> 16; 1 -> 8; 2 -> 0; else -> 24 })).toByte()
})

fun whitish(argb: Int) = argb ushr 24 > 230 && (0..16 step 8).all { argb ushr it and 0xFF > 230 }

/** The node with [tag] in the subtree of this one. */
fun PolyNode.find(tag: Any): PolyNode =
    if (style.tag == tag) this else children.firstNotNullOf { runCatching { it.find(tag) }.getOrNull() }

/** Pixels of a [w] by [h] image that [draw] renders through a BitmapRenderer. */
class Pixels(val w: Int, val h: Int, draw: (RenderContext) -> Unit) {
    private val argb = IntArray(w * h)

    init {
        val image = PolyImageBitmap(PolyBitmap(w, h, ByteArray(w * h * 4)))
        val renderer = BitmapRenderer(image)
        draw(RenderContext(renderer))
        renderer.sync()
        image.readPixels(argb, 0, 0, w, h)
    }

    operator fun get(x: Int, y: Int) = argb[y * w + x]

    fun alpha(x: Int, y: Int) = this[x, y] ushr 24

    /** Asserts the pixel is [argb] within [tol] per channel. */
    fun assertNear(x: Int, y: Int, argb: Int, tol: Int = 8) {
        val p = this[x, y]
        val ok = (0..24 step 8).all { Math.abs((p ushr it and 0xFF) - (argb ushr it and 0xFF)) <= tol }
        assertTrue(ok, "pixel $x,$y is %08X, expected %08X".format(p, argb))
    }
}
