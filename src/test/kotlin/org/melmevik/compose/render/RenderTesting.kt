package org.melmevik.compose.render

import kotlin.math.abs
import kotlin.test.assertTrue
import org.melmevik.compose.backend.BitmapRenderer
import org.melmevik.compose.backend.PolyImageBitmap

// Shared by the render tests: draw through a RenderContext over a BitmapRenderer, read pixels back.

const val RED = 0xFFFF0000.toInt()
const val GREEN = 0xFF00FF00.toInt()
const val BLUE = 0xFF0000FF.toInt()
const val WHITE = -1
const val CLEAR = 0

/** Draws [draw] onto a new transparent [w] x [h] image and returns its pixels once flushed. */
fun canvas(w: Int, h: Int, draw: RenderContext.() -> Unit): PolyBitmap {
    val img = PolyImageBitmap(PolyBitmap(w, h, ByteArray(w * h * 4)))
    val r = BitmapRenderer(img)
    RenderContext(r).draw()
    // The renderer queues draws; sync hands them to the pixels.
    r.sync()
    return img.bitmap
}

/** The pixel at ([x], [y]) as ARGB. */
fun PolyBitmap.argb(x: Int, y: Int): Int {
    val o = (y * width + x) * 4
    fun b(i: Int) = pixels[o + i].toInt() and 0xFF
    return (b(3) shl 24) or (b(0) shl 16) or (b(1) shl 8) or b(2)
}

/** Every channel of the pixel within [tol] of [expected]. */
fun assertColor(expected: Int, bm: PolyBitmap, x: Int, y: Int, tol: Int = 2, what: String = "") {
    val actual = bm.argb(x, y)
    assertTrue((0..24 step 8).all { abs((expected ushr it and 0xFF) - (actual ushr it and 0xFF)) <= tol },
        "$what at ($x, $y): expected %08X, was %08X".format(expected, actual))
}

/** A path of closed polygon contours. */
fun path(evenOdd: Boolean, vararg contours: FloatArray): PolyPath = object : PolyPath {
    override val evenOdd = evenOdd
    override fun visit(visitor: PolyPath.Visitor) = contours.forEach { c ->
        visitor.moveTo(c[0], c[1])
        for (i in 2 until c.size step 2) visitor.lineTo(c[i], c[i + 1])
        visitor.close()
    }
}

/** A square contour, clockwise on screen, or counter-clockwise when [reversed]. */
fun square(x: Float, y: Float, s: Float, reversed: Boolean = false): FloatArray =
    if (reversed) floatArrayOf(x, y, x, y + s, x + s, y + s, x + s, y)
    else floatArrayOf(x, y, x + s, y, x + s, y + s, x, y + s)
