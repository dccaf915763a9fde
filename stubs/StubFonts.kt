// Stands in for the host bridge's font pieces: the glyph rasterizer it installs as
// PolyGlyphPage.rasterizer and the text engine it installs as PolyFont.engine. Both read the font
// bytes FontManager holds and work through java.awt.Font, headless.
package org.melmevik.compose.stubs

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.floor
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.PolyGlyphPage

/** One registered font: glyph ids, rasters and advances in ems, from the font's own bytes. */
class AwtFace(val bytes: ByteArray) : PolyGlyphPage.Face {
    /** The font at one em of [EM] px, so an advance divided by [EM] is in ems. */
    private val font: Font = Font.createFont(Font.TRUETYPE_FONT, ByteArrayInputStream(bytes)).deriveFont(EM)

    override fun glyph(codepoint: Int): Int =
        if (!font.canDisplay(codepoint)) 0
        else font.createGlyphVector(FRC, String(Character.toChars(codepoint))).getGlyphCode(0)

    override fun raster(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? = raster(glyph, pixelSize, 0f)

    override fun raster(glyph: Int, pixelSize: Float, shiftX: Float): PolyGlyphPage.Raster? {
        val outline = font.deriveFont(pixelSize).createGlyphVector(FRC, intArrayOf(glyph)).getGlyphOutline(0, shiftX, 0f)
        val b = outline.bounds2D
        if (b.isEmpty) return null
        // Offsets from the pen on the baseline: negative offY is above it.
        val offX = floor(b.minX).toInt()
        val offY = floor(b.minY).toInt()
        val w = ceil(b.maxX).toInt() - offX
        val h = ceil(b.maxY).toInt() - offY
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        g.color = Color.WHITE
        g.translate(-offX, -offY)
        g.fill(outline)
        g.dispose()
        // Coverage is the alpha of white drawn on a transparent image.
        val argb = img.getRGB(0, 0, w, h, null, 0, w)
        return PolyGlyphPage.Raster(offX, offY, w, h, ByteArray(w * h) { (argb[it] ushr 24).toByte() })
    }

    override fun advance(glyph: Int): Float =
        font.createGlyphVector(FRC, intArrayOf(glyph)).getGlyphMetrics(0).advanceX / EM

    /** Ascent (negative, above the baseline), descent, leading and the line positions at [size] px. */
    fun metrics(size: Float): PolyFont.Metrics {
        val m = font.deriveFont(size).getLineMetrics("Hg", FRC)
        return PolyFont.Metrics(
            -m.ascent, m.descent, m.leading, m.underlineOffset, m.underlineThickness,
            m.strikethroughOffset, m.strikethroughThickness,
        )
    }

    private companion object {
        const val EM = 2048f
        val FRC = FontRenderContext(null, true, true)
    }
}

/** Faces over FontManager's bytes, made again when a name is registered anew. */
object AwtRasterizer : PolyGlyphPage.Rasterizer {
    private val faces = ConcurrentHashMap<String, AwtFace>()

    override fun face(name: String): AwtFace? {
        val bytes = FontManager.fontData(name) ?: return null
        faces[name]?.let { if (it.bytes === bytes) return it }
        return AwtFace(bytes).also { faces[name] = it }
    }
}

/**
 * Widths and metrics from the same faces the rasterizer draws: a code point the font lacks is
 * measured in `unifont`, as the renderer draws it. An unregistered name measures in the default font.
 */
object AwtFontEngine : PolyFont.Engine {
    private fun face(font: PolyFont): AwtFace =
        AwtRasterizer.face(font.name) ?: AwtRasterizer.face(FontManager.DEFAULT_KEY)
            ?: error("no font registered as ${font.name} or ${FontManager.DEFAULT_KEY}")

    override fun measureTextWidth(font: PolyFont, text: String): Float {
        val main = face(font)
        var w = 0f
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            var f = main
            var id = main.glyph(cp)
            if (id == 0 && !Character.isWhitespace(cp)) {
                val uni = AwtRasterizer.face("unifont")
                if (uni != null && uni.glyph(cp).also { id = it } != 0) f = uni else id = 0
            }
            w += f.advance(id) * font.size
        }
        return w
    }

    override fun metrics(font: PolyFont): PolyFont.Metrics = face(font).metrics(font.size)
}
