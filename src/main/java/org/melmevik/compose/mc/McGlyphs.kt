package org.melmevik.compose.mc

import org.melmevik.compose.render.PolyGlyphPage

/**
 * Glyph access installed by the bridge, so text is measured from the same metrics
 * the drawn glyphs use.
 */
object McGlyphs {
    /**
     * The glyph for a codepoint. One lookup yields metrics and the page slice needed to draw.
     *
     * `null` when no glyph is available for the codepoint; [width] then falls back to the
     * bundled fonts.
     */
    @JvmStatic
    @Volatile var source: ((cp: Int) -> McGlyph?)? = null

    /**
     * Sum of per-codepoint [McGlyph.advance] in font-GUI px, scaled by [scale].
     *
     * `§x`/`§r` codes are skipped (they carry no pen advance), and `§l` makes every *following*
     * glyph wider by [McGlyph.offset] (the bold overstrike). The walk is code-point-aware:
     * a non-BMP scalar consumes two units with one advance.
     */
    @JvmStatic
    fun width(text: String, scale: Float): Float {
        // The field is read once, so a source installed mid-walk can't mix metrics within one
        // string.
        val source = source
        var w = 0f
        var bold = false
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            // A § at the very end has no code to consume and is measured as a glyph.
            if (cp == 0xA7 /* § */ && i < text.length) {
                val code = text[i++].lowercaseChar()
                when {
                    code == 'l' -> bold = true
                    // Colour codes and §r clear bold. Any other code leaves bold as it was.
                    code == 'r' || code in '0'..'9' || code in 'a'..'f' -> bold = false
                }
                continue
            }
            val g = source?.invoke(cp)
            // Bundled advances already include boldness through the bold face, so the offset is
            // added only to source glyphs.
            w += if (g == null) bundledAdvance(cp, bold)
                 else if (bold) g.advance + g.offset else g.advance
        }
        // Scale is applied once to the unscaled sum.
        return w * scale
    }

    /**
     * Advance from the bundled `minecraft` (or `minecraft-bold`) face with `unifont` fallback.
     * 0f when no rasterizer or fallback face is available.
     */
    private fun bundledAdvance(cp: Int, bold: Boolean): Float {
        val r = PolyGlyphPage.rasterizer ?: return 0f
        val main = r.face(if (bold) "minecraft-bold" else "minecraft")
        return if (main != null && main.glyph(cp) != 0)
            main.advance(main.glyph(cp)) * 10f
        else {
            val uni = r.face("unifont") ?: return 0f
            uni.advance(uni.glyph(cp)) * 8f
        }
    }
}
