/*
 * Draws renderer primitives, clips, transforms and layers into one shared canvas, each offset into
 * its own 40 px cell, then samples a few pixels per cell. Each cell's lambda runs between save and
 * restore, so its clips, transforms and layers end before the next cell draws. The local helpers
 * turn a cell index and local point into image coordinates and compare colours within a
 * per-channel tolerance.
 */
package org.melmevik.compose.render

import kotlin.test.Test
import kotlin.test.assertTrue

class RenderJobTest {
    /**
     * Every primitive is drawn in its own 40 px cell of one image through a RenderContext over a
     * BitmapRenderer, then read back at its place in its colour.
     */
    @Test
    fun everyPrimitiveLandsAtItsPlaceInItsColour() {
        // Shared by cells 4 and 5 and by their expected colours, which come from colorAt on the
        // same gradients.
        val hGrad = PolyGradient.horizontal(RED, BLUE)
        val vGrad = PolyGradient.vertical(RED, BLUE)
        // The 2 by 2 source has red, green, blue and white quadrants, as cell 11 reads them when
        // scaled without filtering.
        val quad = PolyBitmap(2, 2, byteArrayOf(-1, 0, 0, -1, 0, -1, 0, -1, 0, 0, -1, -1, -1, -1, -1, -1))
        // List order is the layout: cell i sits in column i % 6 and row i / 6, so the 21 cells
        // fill rows 0 to 3 of the 240 by 160 canvas.
        val cells = listOf<RenderContext.() -> Unit>(
            { renderer.rect(4f, 4f, 32f, 32f, RED, 0f) },
            { renderer.rect(4f, 4f, 32f, 32f, GREEN, 12f) },
            { renderer.rectStroke(6f, 6f, 28f, 28f, BLUE, 4f, 0f) },
            { renderer.rectWithHole(4f, 4f, 32f, 32f, 12f, 12f, 16f, 16f, 3f, RED) },
            { renderer.rectGradient(4f, 4f, 32f, 32f, hGrad, 0f) },
            { renderer.rectStrokeGradient(6f, 6f, 28f, 28f, vGrad, 4f, 0f) },
            { renderer.shadow(12f, 12f, 16f, 16f, 0f, PolyShadow(PolyColor(0xFF000000.toInt()), 4f)) },
            { renderer.fillPath(path(true, square(4f, 4f, 32f), square(14f, 14f, 12f)), GREEN) },
            { renderer.fillPath(path(false, square(4f, 4f, 32f), square(14f, 14f, 12f, reversed = true)), GREEN) },
            { renderer.strokePolyline(floatArrayOf(6f, 34f, 20f, 6f, 34f, 34f), false, BLUE, 6f, 1, 1) },
            { renderer.line(4f, 20f, 36f, 20f, RED, 4f) },
            { image(quad, 4f, 4f, 32f, 32f, FilterQuality.None) },
            { image(quad, 4f, 4f, 32f, 32f) },
            { clipRect(10f, 10f, 20f, 20f); renderer.rect(0f, 0f, 40f, 40f, RED, 0f) },
            { clipRRect(4f, 4f, 32f, 32f, 12f); renderer.rect(0f, 0f, 40f, 40f, GREEN, 0f) },
            { renderer.clipPolygon(floatArrayOf(20f, 2f, 38f, 38f, 2f, 38f)); renderer.rect(0f, 0f, 40f, 40f, BLUE, 0f) },
            { renderer.clipOutRect(12f, 12f, 16f, 16f); renderer.rect(0f, 0f, 40f, 40f, RED, 0f) },
            { save(); renderer.translate(100f, 100f); clipRect(0f, 0f, 1f, 1f); restore(); renderer.rect(4f, 4f, 32f, 32f, GREEN, 0f) },
            { renderer.translate(20f, 20f); renderer.rotate(90f); renderer.scale(2f, 1f); renderer.rect(-6f, -2f, 12f, 4f, BLUE, 0f) },
            { saveLayerAlpha(0.5f); renderer.rect(4f, 4f, 32f, 32f, RED, 0f); restore() },
            { renderer.saveLayerFade(PolyFade(false, floatArrayOf(4f, 36f), floatArrayOf(1f, 0f))); renderer.rect(4f, 4f, 32f, 32f, RED, 0f); restore() },
        )
        val bm = canvas(240, 160) {
            cells.forEachIndexed { i, draw ->
                save()
                // For example, cell 13 is moved to (40, 80).
                renderer.translate(i % 6 * 40f, i / 6 * 40f)
                // restore then undoes any clip, translate or layer the cell set, so no cell
                // affects the next.
                draw()
                restore()
            }
        }
        // Cell i, local (x, y).
        fun at(i: Int, x: Int, y: Int, argb: Int, tol: Int = 2) = assertColor(argb, bm, i % 6 * 40 + x, i / 6 * 40 + y, tol, "cell $i")
        // Gives the raw alpha byte for checks that need a range rather than one colour.
        fun alphaAt(i: Int, x: Int, y: Int) = bm.argb(i % 6 * 40 + x, i / 6 * 40 + y) ushr 24

        at(0, 20, 20, RED); at(0, 2, 2, CLEAR); at(0, 37, 37, CLEAR)
        at(1, 20, 20, GREEN); at(1, 20, 5, GREEN); at(1, 5, 5, CLEAR)
        at(2, 6, 20, BLUE); at(2, 33, 20, BLUE); at(2, 20, 20, CLEAR); at(2, 2, 20, CLEAR)
        at(3, 7, 20, RED); at(3, 20, 20, CLEAR); at(3, 2, 20, CLEAR)
        // Expected colours are sampled at x + 0.5, the centre of pixel x.
        for (x in intArrayOf(5, 20, 34)) at(4, x, 20, hGrad.colorAt(x + .5f, 20.5f, 4f, 4f, 32f, 32f))
        // Stroke colours are per vertex, clamped on the outer ring, so they are looser.
        at(5, 20, 6, vGrad.colorAt(20.5f, 6.5f, 6f, 6f, 28f, 28f), 8); at(5, 20, 33, vGrad.colorAt(20.5f, 33.5f, 6f, 6f, 28f, 28f), 8)
        at(5, 20, 20, CLEAR)
        at(6, 20, 20, 0xFF000000.toInt(), 6); at(6, 1, 1, CLEAR)
        // The shadow box starts at y 12, so y 9 is outside it; partial alpha there shows the 4 px
        // blur spreading past the box.
        assertTrue(alphaAt(6, 20, 9) in 20..200, "shadow blurs past its box")
        at(7, 8, 20, GREEN); at(7, 20, 20, CLEAR)
        at(8, 8, 20, GREEN); at(8, 20, 20, CLEAR)
        at(9, 13, 20, BLUE); at(9, 20, 28, CLEAR); at(9, 34, 35, BLUE, tol = 20) // round cap past the end
        at(10, 20, 19, RED); at(10, 20, 24, CLEAR)
        at(11, 12, 12, RED); at(11, 19, 12, RED); at(11, 20, 12, GREEN); at(11, 12, 27, BLUE); at(11, 27, 27, WHITE)
        // With the default filter the four colours blend, so the centre comes out near mid grey
        // within 10, while cell 11 keeps hard edges between pixels 19 and 20.
        at(12, 4, 8, RED); at(12, 20, 20, 0xFF808080.toInt(), tol = 10)
        at(13, 20, 20, RED); at(13, 5, 5, CLEAR); at(13, 32, 20, CLEAR)
        at(14, 20, 20, GREEN); at(14, 20, 5, GREEN); at(14, 5, 5, CLEAR)
        at(15, 20, 30, BLUE); at(15, 6, 6, CLEAR); at(15, 34, 6, CLEAR)
        at(16, 6, 6, RED); at(16, 20, 20, CLEAR)
        // Cell 17's 1 px clip was set between save and restore, so the green rect draws unclipped.
        at(17, 20, 20, GREEN)
        // The rect spans x -6 to 6 and y -2 to 2, scaling makes x -12 to 12, and the 90 degree
        // turn makes it 4 wide and 24 tall; after the translate it covers x 18 to 22 and y 8 to
        // 32.
        at(18, 20, 10, BLUE); at(18, 20, 30, BLUE); at(18, 10, 20, CLEAR); at(18, 30, 20, CLEAR)
        // Half layer alpha on opaque red gives alpha 0x80 with red kept.
        at(19, 20, 20, 0x80FF0000.toInt())
        // The fade goes from 1 at x 4 to 0 at x 36, so pixel 5 at 5.5 gets 1 - 1.5 / 32, about
        // 0.953 or 0xF3, and pixel 34 at 34.5 gets about 0.047 or 0x0C.
        at(20, 5, 20, 0xF3FF0000.toInt(), tol = 3); at(20, 34, 20, 0x0CFF0000, tol = 3)
    }
}
