package org.melmevik.compose.text

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.mc.McGlyph
import org.melmevik.compose.mc.McGlyphs
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.stubs.StubHost

class McTextTest {
    private val white = -1
    private val black = 0xFF000000.toInt()
    private val opaque = { c: Int -> { px: Int -> px == c } }

    /** A glyph on a 16x16 sheet: a 4x7 white block with a 2x3 hole, advance 5, bold offset 1. */
    private val sheetGlyph = ByteArray(16 * 16 * 4).let { px ->
        for (y in 0 until 7) for (x in 0 until 4) if (x !in 1..2 || y !in 2..4) px.fill(-1, (y * 16 + x) * 4, (y * 16 + x) * 4 + 4)
        McGlyph(PolyBitmap(16, 16, px), 0f, 0f, 4 / 16f, 7 / 16f, 0f, 4f, 7f, 5f, 1f)
    }

    /** Installs [source] as McGlyphs.source for [block], then removes every callback again. */
    private fun withCallbacks(source: ((Int) -> McGlyph?)?, block: () -> Unit) {
        McGlyphs.source = source
        try { block() } finally { McGlyphs.source = null; McFontQueue.measureWidth = null; McFontQueue.measureHeight = null }
    }

    @Test
    fun mcTextDrawsColourBoldShadowOutlineAndLiveFromTheBundledFaces() {
        val s = TextSurface(200, 100)
        s.ctx.mcText("§9II", 2f, 2f, white, true, 2f)
        s.ctx.mcText("I", 60f, 2f, white, false, 2f)
        s.ctx.mcText("§lI", 90f, 2f, white, false, 2f)
        s.ctx.mcTextOutline("I§nI", 2f, 40f, white, black, 2f)
        var reads = 0
        s.ctx.mcTextLive("I", 120f, 2f, { reads++; 0xFFFF0000.toInt() }, false, 2f)

        // §9 is blue 0x5555FF; the shadow, a quarter of each channel, is one scaled pixel down right.
        val text = s.bounds(0, 60, hit = opaque(0xFF5555FF.toInt()))!!
        val shadow = s.bounds(0, 60, hit = opaque(0xFF15153F.toInt()))!!
        assertEquals(text.map { it + 2 }, shadow.toList())
        // The text ends within one advance before its measured width.
        val width = McFontQueue.measureTextWidth("§9II", 2f)
        assertTrue(text[2] <= 2 + width && text[2] > 2 + width / 2, "ink ends at ${text[2]}, width $width")
        // §l draws from the bold face.
        val px = s.argb()
        val ink = { x0: Int -> px.indices.count { it % 200 in x0 until x0 + 30 && it / 200 < 30 && px[it] ushr 24 >= 128 } }
        assertTrue(ink(90) > ink(60) * 5 / 4, "bold ${ink(90)}, plain ${ink(60)}")
        // The outline, 1 line pixel (2 px) out, lies around the glyphs and the underline bar.
        val whiteish = { c: Int -> c ushr 24 >= 128 && (c shr 16 and 0xFF) >= 128 }
        val glyphs = s.bounds(0, 60, 30, 100, whiteish)!!
        val outline = s.bounds(0, 60, 30, 100, opaque(black))!!
        assertTrue((0..3).all { k -> (outline[k] - glyphs[k]) * (if (k < 2) -1 else 1) in 1..3 }, "${outline.toList()} around ${glyphs.toList()}")
        // On the underline bar's last row the outline begins 2 px left of the bar.
        val row = px.copyOfRange(57 * 200, 57 * 200 + 60).toList()
        assertEquals(black, row.first { it ushr 24 >= 128 })
        assertEquals(row.indexOfFirst { it ushr 24 >= 128 } + 2, row.indexOfFirst(whiteish))
        // The live colour is read when the text is drawn.
        assertTrue(reads > 0)
        assertNotNull(s.bounds(120, 150, hit = opaque(0xFFFF0000.toInt())))
    }

    @Test
    fun mcTextAndWidthsFollowInstalledCallbacks() = withCallbacks({ if (it == 'A'.code) sheetGlyph else null }) {
        val s = TextSurface(100, 60)
        FontManager.invalidateMetrics() // outlines are cached per text and font revision
        s.ctx.mcText("A§lA", 2f, 2f, white, true, 2f)
        s.ctx.mcTextOutline("A", 2f, 30f, white, black, 2f)
        s.ctx.mcText("AAAA", 60f, 2f, white, false, 0.5f)
        // The sheet glyph at scale 2, then its bold copy twice, 2 px apart, 10 px on; a grey shadow.
        assertEquals(listOf(2, 2, 22, 16), s.bounds(0, 50, 0, 28, opaque(white))!!.toList())
        assertEquals(listOf(4, 4, 24, 18), s.bounds(0, 50, 0, 28, opaque(0xFF3F3F3F.toInt()))!!.toList())
        assertEquals(0, s.argb()[9 * 100 + 6] ushr 24, "the glyph's hole")
        assertEquals(listOf(0, 28, 12, 46), s.bounds(0, 50, 28, 60, opaque(black))!!.toList())
        // Drawn below its pixel size the glyph comes from its linear bitmap.
        assertNotNull(s.bounds(60, 70, 0, 8) { it ushr 24 > 0 })

        assertEquals((5 + 6) * 2f, McGlyphs.width("A§lA", 2f))
        McFontQueue.measureWidth = { text, scale -> text.length * 100f * scale }
        McFontQueue.measureHeight = { scale -> 10f * scale }
        assertEquals(400f, McFontQueue.measureTextWidth("AB", 2f))
        assertEquals(3 * 20f - 2f, McFontQueue.measureBlockHeight(3, 2f))
    }

    @Test
    fun sectionSignCodesInWidths() = withCallbacks({ if (it == 'A'.code || it == 0x1F600) sheetGlyph else null }) {
        StubHost.install()
        val mono = PolyGlyphPage.rasterizer!!.face("minecraft")!!
        val em = mono.advance(mono.glyph('B'.code)) * 10f
        // Bundled faces: codes take no width, a trailing § is a glyph, unifont fills gaps at 8 px an em.
        val uni = PolyGlyphPage.rasterizer!!.face("unifont")!!
        for ((text, width) in listOf("BC" to 2 * em, "B§cC" to 2 * em, "§lB§rC" to 2 * em, "B§" to 2 * em,
            "\u01C4" to uni.advance(uni.glyph(0x1C4)) * 8f)) {
            assertEquals(width * 3f, McFontQueue.measureTextWidth(text, 3f), 1e-3f, text)
        }
        assertEquals(3 * 18f - 2f, McFontQueue.measureBlockHeight(3, 2f))
        // Source glyphs: §l adds the bold offset until a colour code or §r; other codes keep it.
        for ((text, width) in listOf("§aA" to 5f, "§lA" to 6f, "§lA§rA" to 11f, "§lA§cA" to 11f, "§lA§kA" to 12f,
            "\uD83D\uDE00" to 5f, "A§" to 5f + em, "§lB" to em)) {
            assertEquals(width * 2f, McGlyphs.width(text, 2f), 1e-3f, text)
        }
    }

    @Test
    fun linearBitmapIsThePremultipliedSubRectOfTheSheet() {
        val px = ByteArray(4 * 2 * 4) { 0x7F }
        byteArrayOf(200.toByte(), 100, 50, 128.toByte(), -1, -1, -1, -1).copyInto(px, 4)
        val g = McGlyph(PolyBitmap(4, 2, px), 0.25f, 0f, 0.75f, 0.5f, 0f, 2f, 1f, 3f, 1f)
        val linear = g.linearBitmap!!
        assertSame(linear, g.linearBitmap)
        assertEquals(2 to 1, linear.width to linear.height)
        assertContentEquals(byteArrayOf(100, 50, 25, 128.toByte(), -1, -1, -1, -1), linear.pixels)
        assertNull(McGlyph(null, 0f, 0f, 1f, 1f, 0f, 2f, 1f, 3f, 1f).linearBitmap)
    }
}
