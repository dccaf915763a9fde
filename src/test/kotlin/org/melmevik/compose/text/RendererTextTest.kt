package org.melmevik.compose.text

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.render.PolyMaskGamma
import org.melmevik.compose.stubs.StubHost

class RendererTextTest {
    private val green = 0xFF00FF00.toInt()
    private val mono = PolyFont("minecraft", 16f)
    private val bucket = 16 * PolyGlyphPage.SUBPIXELS

    /** A fresh face over the stand-in's `minecraft` (so fresh atlas slots) that counts its rasters. */
    private class Counting(val face: PolyGlyphPage.Face) : PolyGlyphPage.Face by face {
        var rasters = 0
        override fun raster(glyph: Int, pixelSize: Float) = face.raster(glyph, pixelSize).also { rasters++ }
        override fun raster(glyph: Int, pixelSize: Float, shiftX: Float) = face.raster(glyph, pixelSize, shiftX).also { rasters++ }
    }

    private fun face(): Counting { StubHost.install(); return Counting(PolyGlyphPage.rasterizer!!.face("minecraft")!!) }

    /** The coverage bytes a glyph holds on its page. */
    private fun coverage(g: PolyGlyphPage.Glyph): ByteArray {
        val x0 = (g.u0 * PolyGlyphPage.SIZE).roundToInt(); val y0 = (g.v0 * PolyGlyphPage.SIZE).roundToInt()
        return ByteArray(g.w * g.h) { (g.page.pixels[(y0 + it / g.w) * PolyGlyphPage.SIZE + x0 + it % g.w] ushr 24).toByte() }
    }

    @Test
    fun textDrawsGlyphsWithLetterSpacingSkewOutlineAndFallback() {
        val s = TextSurface(220, 40)
        val r = s.ctx.renderer
        r.text("I", 10f, 24f, green, mono)
        r.text("II", 40f, 24f, green, mono, 12f)
        r.text("I", 100f, 24f, green, mono, 0f, 0.5f)
        r.textOutline("I", 130f, 24f, green, mono, 2f)
        r.text("\u01C4", 160f, 24f, green, mono)
        r.text("\u01C4", 190f, 24f, green, PolyFont("unifont", 16f))

        // The glyph stands on the baseline in the text colour, cap height (0.73 em) above it.
        val (l, t, rt, b) = s.bounds(0, 30)!!.toList()
        assertNull(s.bounds(0, 30) { it ushr 24 >= 128 && it and 0xFFFFFF != 0x00FF00 })
        assertEquals(24, b)
        assertTrue(t in 11..13, "top $t")
        // Letter spacing moves the second glyph by the advance (0.602 em) plus 12.
        val first = s.bounds(40, 60)!!
        assertEquals(l + 30, first[0])
        assertTrue(s.bounds(60, 90)!![0] - first[0] in 21..22)
        // Skew 0.5 leans the top rows right of the bottom ones by about half the glyph's height.
        val lean = s.bounds(100, 125, t, t + 2)!![0] - s.bounds(100, 125, b - 2, b)!![0]
        assertTrue(lean in 4..7, "lean $lean")
        // The outline grows the glyph by its width, 2 px, on every side.
        val o = s.bounds(125, 155)!!
        val grown = listOf(l + 118, t - 2, rt + 122, b + 2)
        assertTrue((0..3).all { abs(o[it] - grown[it]) <= 1 }, "outline ${o.toList()}, glyph grown by 2: $grown")
        // A code point `minecraft` lacks is drawn from `unifont`.
        val px = s.argb()
        val fallback = (0 until 40).flatMap { y -> (160 until 190).map { px[y * 220 + it] } }
        assertTrue(fallback.count { it ushr 24 >= 128 } > 20)
        assertEquals(fallback, (0 until 40).flatMap { y -> (190 until 220).map { px[y * 220 + it] } })
    }

    @Test
    fun glyphPagePlacesRastersBitmapsAndPhasesAtTheirSlots() {
        val face = face()
        val id = face.glyph('H'.code)
        val atlas = PolyGlyphPage.atlas(face, bucket)
        assertSame(atlas, PolyGlyphPage.atlas(face, bucket))
        val g = PolyGlyphPage.glyph(atlas, face, bucket, id)!!
        assertSame(g, PolyGlyphPage.glyph(atlas, face, bucket, id))
        val r = face.face.raster(id, 16f)!!
        assertEquals(listOf(r.offX, r.offY, r.w, r.h), listOf(g.offX, g.offY, g.w, g.h))
        assertEquals(r.w, ((g.u1 - g.u0) * PolyGlyphPage.SIZE).roundToInt())
        assertContentEquals(r.coverage, coverage(g))
        // A pen phase is a slot of its own, rasterized with the pen shifted by phase/4 px.
        val shifted = PolyGlyphPage.glyph(atlas, face, bucket, id, phase = 2)!!
        assertNotSame(g, shifted)
        assertContentEquals(face.face.raster(id, 16f, 0.5f)!!.coverage, coverage(shifted))
        // A tint band places gamma-mapped coverage and leaves the cached raster as it was.
        val banded = PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, bucket, 3), face, bucket, id, lum = 3)!!
        assertContentEquals(PolyMaskGamma.apply(r, 3).coverage, coverage(banded))
        assertContentEquals(r.coverage, coverage(g))

        // A bitmap is copied with a 1px border repeating its edge, byte 3 on top and byte 0 lowest
        // as BitmapRenderer samples it; too big a bitmap is refused.
        val bmp = PolyBitmap(2, 1, byteArrayOf(10, 20, 30, 40, 50, 60, 70, 80))
        val bg = PolyGlyphPage.bitmap(bmp)!!
        assertSame(bg, PolyGlyphPage.bitmap(bmp))
        val at = (bg.v0 * PolyGlyphPage.SIZE).roundToInt() * PolyGlyphPage.SIZE + (bg.u0 * PolyGlyphPage.SIZE).roundToInt()
        assertEquals(listOf(0x281E140A, 0x281E140A, 0x50463C32, 0x50463C32), listOf(-1, 0, 1, 2).map { bg.page.pixels[at + it] })
        assertEquals(0x281E140A, bg.page.pixels[at - PolyGlyphPage.SIZE])
        assertNull(PolyGlyphPage.bitmap(PolyBitmap(300, 1, ByteArray(1200))))
    }

    @Test
    fun outlinedGlyphsDilateAndBlankGlyphsCacheAsNull() {
        val face = face()
        val id = face.glyph('.'.code)
        val plain = PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, bucket), face, bucket, id)!!
        // 1.3 px quantizes to 1.25 px (as 1.2 px does): two more pixels on every side.
        assertSame(PolyGlyphPage.atlas(face, bucket, 1.3f, true), PolyGlyphPage.atlas(face, bucket, 1.2f, true))
        val round = PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, bucket, 1.3f, true), face, bucket, id, 1.3f, true)!!
        val square = PolyGlyphPage.glyph(PolyGlyphPage.atlas(face, bucket, 1.3f, false), face, bucket, id, 1.3f, false)!!
        assertEquals(listOf(plain.offX - 2, plain.offY - 2, plain.w + 4, plain.h + 4), listOf(round.offX, round.offY, round.w, round.h))
        val p = coverage(plain); val rc = coverage(round); val sc = coverage(square)
        for (i in p.indices) assertTrue(p[i].toInt() and 0xFF <= (rc[(i / plain.w + 2) * round.w + i % plain.w + 2].toInt() and 0xFF))
        // The round kernel reaches less far into the corners than the square one.
        assertTrue(rc.indices.all { (rc[it].toInt() and 0xFF) <= (sc[it].toInt() and 0xFF) })
        assertTrue(rc.sumOf { it.toInt() and 0xFF } < sc.sumOf { it.toInt() and 0xFF })

        // A blank glyph is rasterized once and kept as a null slot.
        val space = face.glyph(' '.code)
        val atlas = PolyGlyphPage.atlas(face, bucket)
        val before = face.rasters
        assertNull(PolyGlyphPage.glyph(atlas, face, bucket, space))
        assertTrue(space * PolyGlyphPage.SUBPIXELS in atlas)
        assertNull(PolyGlyphPage.glyph(atlas, face, bucket, space))
        assertEquals(before + 1, face.rasters)
    }

    @Test
    fun prerasteredGlyphsArePlacedWithoutRasterizingUntilDropped() {
        val face = face()
        val (a, b, c) = "ABC".map { face.glyph(it.code) }
        val atlas = PolyGlyphPage.atlas(face, bucket)
        PolyGlyphPage.prerasterize(face, bucket, a, 0)
        PolyGlyphPage.prerasterize(face, bucket, a, 0)
        assertEquals(1, face.rasters)
        assertNotNull(PolyGlyphPage.glyph(atlas, face, bucket, a))
        assertEquals(1, face.rasters)
        PolyGlyphPage.prerasterize(face, bucket, b, 0)
        assertTrue(PolyGlyphPage.dropPrerastered() >= 1)
        // After the drop prerasterizing does nothing, and the dropped raster is made again on use.
        PolyGlyphPage.prerasterize(face, bucket, c, 0)
        assertEquals(2, face.rasters)
        assertNotNull(PolyGlyphPage.glyph(atlas, face, bucket, b))
        assertEquals(3, face.rasters)
    }
}
