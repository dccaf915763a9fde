package org.melmevik.compose.render

import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.melmevik.compose.render.PolyGradient.Companion.lerpArgb

class RenderRulesTest {
    @Test
    fun gradientSamplingAndStops() {
        val even = PolyGradient.horizontal(RED, GREEN, BLUE)
        assertEquals(RED, even.sample(0f))
        assertEquals(lerpArgb(GREEN, BLUE, 0.5f), even.sample(0.75f)) // three colours sit at 0, 0.5, 1
        assertEquals(BLUE, even.sample(1.5f)) // clamped
        val stops = PolyGradient.Linear(listOf(RED, GREEN, BLUE).map { PolyColor(it) }, listOf(0f, 0.25f, 1f))
        assertEquals(lerpArgb(RED, GREEN, 0.5f), stops.sample(0.125f))
        assertEquals(lerpArgb(GREEN, BLUE, 0.5f), stops.sample(0.625f))
        val hard = PolyGradient.Linear(listOf(RED, RED, BLUE, BLUE).map { PolyColor(it) }, listOf(0f, 0.5f, 0.5f, 1f))
        assertEquals(RED, hard.sample(0.49f))
        assertEquals(BLUE, hard.sample(0.51f))
        assertEquals(0xFF808080.toInt(), lerpArgb(0xFF000000.toInt(), WHITE, 0.5f)) // 127.5 rounds up
        assertEquals(GREEN, PolyGradient.horizontal(GREEN).sample(0.3f))

        // Positions of a pixel in the box (10, 20, 40, 40).
        fun pos(g: PolyGradient, px: Float, py: Float) = g.position(px, py, 10f, 20f, 40f, 40f)
        assertEquals(0.25f, pos(even, 20f, 99f), 1e-4f)
        assertEquals(0.75f, pos(PolyGradient.vertical(RED, BLUE), 0f, 50f), 1e-4f)
        assertEquals(0.5f, pos(PolyGradient.radial(PolyColor(RED), PolyColor(BLUE)), 40f, 40f), 1e-4f)
        val sweep = PolyGradient.Sweep(listOf(PolyColor(RED), PolyColor(BLUE)))
        assertEquals(0.25f, pos(sweep, 30f, 45f), 1e-4f) // below the centre: a quarter turn clockwise
        assertEquals(0.75f, pos(sweep, 30f, 35f), 1e-4f)
        assertEquals(0.5f, pos(PolyGradient.Points(listOf(PolyColor(RED)), null, 0f, 0f, 0f, 8f), 5f, 4f), 1e-4f)

        // On screen: a linear gradient goes through the ramp, a radial one through a baked box raster.
        val radial = PolyGradient.radial(PolyColor(RED), PolyColor(BLUE))
        val bm = canvas(64, 32) {
            renderer.rectGradient(0f, 0f, 32f, 32f, stops, 0f)
            renderer.rectGradient(32f, 0f, 32f, 32f, radial, 0f)
        }
        for (x in intArrayOf(1, 3, 10, 30)) assertColor(stops.colorAt(x + .5f, 8f, 0f, 0f, 32f, 32f), bm, x, 8)
        assertColor(radial.colorAt(48.5f, 16.5f, 32f, 0f, 32f, 32f), bm, 48, 16, 8)
        assertColor(BLUE, bm, 33, 1, 8)
    }

    @Test
    fun fadeAlphaColoursAndSpans() {
        val f = PolyFade(false, floatArrayOf(10f, 20f, 30f), floatArrayOf(0f, 1f, 1f))
        assertEquals(0f, f.alphaAt(5f))
        assertEquals(0.25f, f.alphaAt(12.5f), 1e-6f)
        assertEquals(1f, f.alphaAt(40f))
        assertEquals(0xFFFFFF, f.colorAt(12f))
        assertEquals(listOf(0, 1, 2, 3), listOf(5f, 10f, 25f, 30f).map { f.span(it) }) // a stop opens the next span
        assertEquals(listOf(false, false, true, true), (0..3).map { f.opaque(it) })
        val tinted = PolyFade(true, floatArrayOf(0f, 32f), floatArrayOf(1f, 1f), intArrayOf(0xFF0000, 0x0000FF))
        assertEquals(0x800080, tinted.colorAt(16f))
        assertFalse(tinted.opaque(1)) // colours always need the per-vertex pass
        assertFailsWith<IllegalArgumentException> { PolyFade(true, floatArrayOf(0f), floatArrayOf(1f, 0f)) }
        assertFailsWith<IllegalArgumentException> { PolyFade(true, FloatArray(0), FloatArray(0)) }

        // On screen the fade multiplies alpha along its axis and tints by its colours.
        val across = PolyFade(false, floatArrayOf(0f, 32f), floatArrayOf(1f, 0f))
        val bm = canvas(32, 32) {
            renderer.saveLayerFade(tinted)
            renderer.saveLayerFade(across)
            renderer.rect(0f, 0f, 32f, 32f, WHITE, 0f)
            renderer.restore()
            renderer.restore()
            renderer.rect(0f, 0f, 2f, 2f, GREEN, 0f) // the fades are gone after restore
        }
        for ((x, y) in listOf(8 to 0, 16 to 16, 16 to 31, 30 to 8)) {
            val a = (across.alphaAt(x + .5f) * 255f).roundToInt()
            assertColor((a shl 24) or tinted.colorAt(y + .5f), bm, x, y, 3)
        }
        assertColor(GREEN, bm, 0, 0)
    }

    @Test
    fun clipAndLayerAlpha() {
        val bm = canvas(96, 48) {
            // Nested rect clips intersect; each restore pops one.
            save(); clipRect(0f, 0f, 20f, 20f)
            save(); clipRect(10f, 10f, 20f, 20f); renderer.rect(0f, 0f, 48f, 48f, RED, 0f); restore()
            renderer.rect(0f, 0f, 5f, 5f, GREEN, 0f); restore()
            renderer.rect(40f, 0f, 8f, 8f, BLUE, 0f)
            // Layer alphas multiply and apply to every kind of draw; restore brings each back.
            saveLayerAlpha(0.5f); saveLayerAlpha(0.5f)
            renderer.rect(0f, 24f, 8f, 8f, RED, 0f)
            renderer.image(PolyBitmap(1, 1, byteArrayOf(0, -1, 0, -1)), 8f, 24f, 8f, 8f, FilterQuality.None)
            restore()
            renderer.rectGradient(16f, 24f, 8f, 8f, PolyGradient.horizontal(BLUE, BLUE), 0f)
            restore()
            renderer.rect(24f, 24f, 8f, 8f, RED, 0f)
            // A triangle clip keeps the inside of a rounded fill opaque.
            save(); renderer.clipPolygon(floatArrayOf(48f, 0f, 96f, 0f, 48f, 48f)); renderer.rect(48f, 0f, 48f, 48f, GREEN, 4f); restore()
        }
        assertColor(RED, bm, 15, 15); assertColor(CLEAR, bm, 21, 15); assertColor(CLEAR, bm, 8, 8)
        assertColor(GREEN, bm, 2, 2); assertColor(BLUE, bm, 44, 4)
        assertColor(0x40FF0000, bm, 4, 28, 1); assertColor(0x4000FF00, bm, 12, 28, 1)
        assertColor(0x800000FF.toInt(), bm, 20, 28, 1); assertColor(RED, bm, 28, 28)
        for (x in intArrayOf(52, 60, 70, 80)) assertColor(GREEN, bm, x, 8)
        assertColor(CLEAR, bm, 80, 30)

        // A hole cut by clipOutRect next to a rounded fill leaves no crack at its corners.
        val holes = canvas(64, 64) {
            renderer.clipOutRect(8f, 8f, 16f, 16f); renderer.clipOutRect(40f, 40f, 16f, 16f)
            renderer.rect(0f, 0f, 64f, 64f, GREEN, 8f)
        }
        for ((x, y) in listOf(24 to 8, 23 to 24, 24 to 24, 8 to 24)) assertColor(GREEN, holes, x, y, what = "hole corner")
        assertColor(CLEAR, holes, 16, 16); assertColor(CLEAR, holes, 48, 48)
    }

    @Test
    fun holeFillRules() {
        val outer = square(2f, 2f, 28f)
        // Cell 0: same winding, even-odd. 1: same winding, non-zero. 2: opposite winding, non-zero.
        // 3: a ring around an island, (+, -, +) non-zero. 4: the same nesting, even-odd, all one
        // winding. 5: two holes in one outline.
        val paths = listOf(
            path(true, outer, square(10f, 10f, 12f)),
            path(false, outer, square(10f, 10f, 12f)),
            path(false, outer, square(10f, 10f, 12f, reversed = true)),
            path(false, outer, square(7f, 7f, 18f, reversed = true), square(12f, 12f, 8f)),
            path(true, outer, square(7f, 7f, 18f), square(12f, 12f, 8f)),
            path(true, outer, square(5f, 5f, 8f), square(18f, 18f, 8f)),
        )
        val bm = canvas(192, 32) {
            paths.forEachIndexed { i, p -> save(); renderer.translate(i * 32f, 0f); renderer.fillPath(p, BLUE); restore() }
        }
        fun at(i: Int, x: Int, y: Int) = bm.argb(i * 32 + x, y)
        for (i in paths.indices) assertEquals(BLUE, at(i, 4, 16), "outline of path $i")
        assertEquals(listOf(CLEAR, BLUE, CLEAR), (0..2).map { at(it, 16, 16) })
        for (i in 3..4) assertEquals(listOf(CLEAR, BLUE), listOf(at(i, 9, 16), at(i, 16, 16)), "island of path $i")
        assertEquals(listOf(CLEAR, BLUE, CLEAR), listOf(at(5, 9, 9), at(5, 16, 16), at(5, 22, 22)))
    }
}
