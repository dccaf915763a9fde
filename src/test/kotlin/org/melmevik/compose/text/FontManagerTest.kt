/*
 * Tests FontManager registration, resource loading and default switching with DejaVu fonts from
 * the system font directory, and the isReadableFont checks on font bytes. The first test depends
 * on order: metrics cached on a PolyFont stay the same object until a later load raises
 * FontManager.revision, and a refused registration leaves both the entry and the revision
 * unchanged. The second test corrupts copies of the sans font through big-endian helpers that edit
 * its table directory and tables, then wraps it in a one-font collection.
 */
package org.melmevik.compose.text

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.isReadableFont
import org.melmevik.compose.stubs.StubHost

class FontManagerTest {
    private val dir = "/usr/share/fonts/truetype/dejavu/"
    /**
     * Every corruption below edits a copy, never this array.
     */
    private val sans = File(dir + "DejaVuSans.ttf").readBytes()

    @Test
    fun registersLoadsAndSetsDefaultFontsAndDropsCachedMetrics() {
        StubHost.install()
        val font = PolyFont("t3-sans", 20f)
        FontManager.register("t3-sans", sans, pixelAligned = true)
        assertSame(sans, FontManager.fontData("t3-sans"))
        assertTrue(FontManager.isPixelAligned("t3-sans"))
        val metrics = font.getMetrics()
        assertTrue(metrics.ascent < 0f && metrics.descent > 0f)
        // While nothing changes, the font returns the same cached metrics object.
        assertSame(metrics, font.getMetrics())

        // A null parent limits lookup to the dejavu directory, so "Missing.ttf" cannot be found
        // anywhere else.
        val loader = URLClassLoader(arrayOf(File(dir).toURI().toURL()), null)
        val revision = FontManager.revision
        assertTrue(FontManager.loadFromResource("DejaVuSansMono.ttf", "t3-mono", loader))
        assertTrue(FontManager.revision > revision)
        // Loading raised the revision, so the same PolyFont now builds new metrics.
        assertNotSame(metrics, font.getMetrics())
        assertFalse(FontManager.loadFromResource("Missing.ttf", "t3-missing", loader))
        val bad = Files.createTempDirectory("t3").toFile()
        // Cutting off the last 1000 bytes makes loading fail, and no entry is left under the key.
        File(bad, "Bad.ttf").writeBytes(sans.copyOf(sans.size - 1000))
        assertFalse(FontManager.loadFromResource("Bad.ttf", "t3-bad", URLClassLoader(arrayOf(bad.toURI().toURL()), null)))
        assertEquals(null, FontManager.fontData("t3-bad"))
        bad.deleteRecursively()

        // Malformed bytes are refused and leave the entry and the revision as they were.
        val before = FontManager.revision
        // Only the first 100 bytes of a valid font are offered, under a key that already exists.
        assertFailsWith<IllegalArgumentException> { FontManager.register("t3-sans", sans.copyOf(100)) }
        assertSame(sans, FontManager.fontData("t3-sans"))
        assertEquals(before, FontManager.revision)

        try {
            FontManager.setDefault("t3-mono")
            assertContentEquals(FontManager.fontData("t3-mono"), FontManager.fontData(FontManager.DEFAULT_KEY))
            // "il" is narrow in a proportional font but full width in a monospaced one, so the
            // wider result shows that the default is now the mono font.
            assertTrue(PolyFont.default_(20f).measureTextWidth("il") > PolyFont("t3-sans", 20f).measureTextWidth("il"))
        } finally {
            // Runs even when an assertion fails, after the default was switched to the mono font.
            StubHost.install()
        }
    }

    @Test
    fun isReadableFontRefusesMalformedStructures() {
        assertTrue(isReadableFont(sans))
        assertFalse(isReadableFont(sans.copyOf(sans.size - 1000)), "truncated table")

        val (cmap, cmapLength) = table(sans, "cmap")
        // In cmap, bytes 8 to 11 hold the first encoding record's subtable offset; setting it to
        // the table's length puts the subtable at the table's end.
        assertFalse(isReadableFont(sans.copyOf().also { putU32(it, cmap + 8, cmapLength.toLong()) }), "cmap subtable out of bounds")

        val (head, _) = table(sans, "head")
        val (maxp, _) = table(sans, "maxp")
        val (loca, _) = table(sans, "loca")
        val (_, glyfLength) = table(sans, "glyf")
        // maxp offset 4 holds the glyph count, so loca entry number count marks the end of the
        // last glyph.
        val last = u16(sans, maxp + 4)
        val pastGlyf = sans.copyOf().also {
            // The head field at offset 50 selects 32-bit loca entries when non-zero and 16-bit
            // ones storing half the offset otherwise; either way the last end moves past glyf.
            if (u16(sans, head + 50) != 0) putU32(it, loca + last * 4, glyfLength + 4L)
            else { it[loca + last * 2] = -1; it[loca + last * 2 + 1] = -1 }
        }
        assertFalse(isReadableFont(pastGlyf), "loca past glyf")

        // A collection of one font, its table offsets moved past the 16-byte header.
        fun collection(offset: Long) = ByteArray(16 + sans.size).also { c ->
            "ttcf".toByteArray().copyInto(c)
            // Collection header: version 1.0, one font, then that font's offset.
            putU32(c, 4, 0x10000)
            putU32(c, 8, 1)
            putU32(c, 12, offset)
            sans.copyInto(c, 16)
            // Each 16-byte table record starts from byte 12 and keeps its offset at +8; adding 16
            // keeps it on the same table after the font moves.
            for (i in 0 until u16(sans, 4)) putU32(c, 16 + 12 + i * 16 + 8, u32(sans, 12 + i * 16 + 8) + 16)
        }
        assertTrue(isReadableFont(collection(16)))
        assertFalse(isReadableFont(collection(16L + sans.size)), "collection offset past the end")
        // Offset 20 lands inside the font's header rather than at its start.
        assertFalse(isReadableFont(collection(20)), "collection offset off a font")
    }

    /**
     * Reads are big-endian, the byte order font tables use.
     */
    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF shl 8) or (b[o + 1].toInt() and 0xFF)
    private fun u32(b: ByteArray, o: Int) = (u16(b, o).toLong() shl 16) or u16(b, o + 2).toLong()
    private fun putU32(b: ByteArray, o: Int, v: Long) { for (i in 0..3) b[o + i] = (v shr (24 - 8 * i)).toByte() }

    /** (offset, length) of the table [tag] in the table directory. */
    private fun table(b: ByteArray, tag: String): Pair<Int, Int> {
        // first throws when the tag is absent, so a missing table fails the test at once.
        val i = (0 until u16(b, 4)).first { String(b, 12 + it * 16, 4, Charsets.ISO_8859_1) == tag }
        return u32(b, 12 + i * 16 + 8).toInt() to u32(b, 12 + i * 16 + 12).toInt()
    }
}
