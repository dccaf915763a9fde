package org.melmevik.compose.mc

import org.melmevik.compose.render.PolyGlyphPage

/**
 * Text metrics from the active Minecraft font. Only *measuring* lives here: the bridge
 * installs these so layout uses the right advances, even though nothing is drawn here.
 *
 * All drawing happens downstream in the active [org.melmevik.compose.render.PolyRenderer].
 */
object McFontQueue {
    /**
     * The active font's width for `(text, scale)`. Null until the bridge installs it;
     * [measureTextWidth] then falls back to [bundledWidth].
     */
    var measureWidth: ((String, Float) -> Float)? = null

    /**
     * The active font's line height at `scale`. Null until the bridge installs it;
     * [measureTextHeight] then falls back to 9·[scale].
     */
    var measureHeight: ((Float) -> Float)? = null

    /**
     * Draw one string: `(fontRenderer, text, x, y, argb, shadow, scale)`.
     * The `Any` fontRenderer slot keeps this common file free of a version-specific font renderer type.
     */
    @Deprecated(
        message = "Minecraft text is drawn by the active PolyRenderer",
        level = DeprecationLevel.HIDDEN,
    )
    var renderer: ((Any, String, Float, Float, Int, Boolean, Float) -> Unit)? = null
    /**
     * Draw one string as an outlined glyph body, like [renderer] but with a second colour
     * in place of the shadow flag.
     */
    @Deprecated(
        message = "Minecraft text is drawn by the active PolyRenderer",
        level = DeprecationLevel.HIDDEN,
    )
    var outlineRenderer: ((Any, String, Float, Float, Int, Int, Float) -> Unit)? = null

    //  - bundled-font width =====
    private val advances = FloatArray(1424) { Float.NaN }
    @Volatile private var advancesFor: PolyGlyphPage.Rasterizer? = null

    /** Width of [text] at [scale], from the installed callback or the bundled fonts. */
    fun measureTextWidth(text: String, scale: Float): Float =
        measureWidth?.invoke(text, scale) ?: bundledWidth(text, scale)

    /** Line height at [scale], from the installed callback or 9·[scale]. */
    fun measureTextHeight(scale: Float): Float =
        measureHeight?.invoke(scale) ?: 9f * scale

    /** Height of a block of [lines] lines, less one [scale] unit of trailing spacing. */
    fun measureBlockHeight(lines: Int, scale: Float): Float {
        val line = measureTextHeight(scale)
        // With the 9·scale fallback, 3 lines at scale 2 give 3·18 − 2 = 52. Zero lines give
        // −scale.
        return lines * line - scale
    }

    /**
     * Text metrics when the bridge has not registered Minecraft font callbacks:
     * `§` formatting contributes no width, `minecraft` is preferred with `unifont` fallback.
     * Strings without formatting codes go through the cached [plainWidth] path first.
     */
    private fun bundledWidth(text: String, scale: Float): Float {
        // Without a rasterizer, each UTF-16 unit counts 6 px. For example, "abc" at scale 2 gives
        // 36.
        val r = PolyGlyphPage.rasterizer ?: return text.length * 6f * scale
        // A null result falls through to the code-point walk below rather than returning.
        if ('§' !in text) plainWidth(r, text, scale)?.let { return it }
        var w = 0f
        var bold = false
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            // A trailing lone § has no code after it, so it is measured as an ordinary glyph.
            if (cp == 0xA7 && i < text.length) {
                val code = text[i++].lowercaseChar()
                when {
                    code == 'l' -> bold = true
                    code == 'r' || code in '0'..'9' || code in 'a'..'f' -> bold = false
                }
                continue
            }
            val main = r.face(if (bold) "minecraft-bold" else "minecraft")
            // Glyph index 0 means the face lacks the code point, so unifont is tried.
            w += if (main != null && main.glyph(cp) != 0)
                main.advance(main.glyph(cp)) * 10f * scale
            else {
                // With neither face usable, the code point adds no width.
                val uni = r.face("unifont") ?: continue
                uni.advance(uni.glyph(cp)) * 8f * scale
            }
        }
        return w
    }

    /**
     * Sum plain-run advances through a lazily filled per-char cache keyed on the
     * [PolyGlyphPage.Rasterizer] instance, so a new rasterizer invalidates every cached advance.
     *
     * Returns null when the string can't be measured here: a char code ≥ 1424, or a glyph
     * missing from `minecraft` while no `unifont` face is available.
     */
    private fun plainWidth(r: PolyGlyphPage.Rasterizer, text: String, scale: Float): Float? {
        // Identity check, not equality: any other rasterizer instance resets every entry to NaN
        // before the cache is reused.
        if (advancesFor !== r) { advances.fill(Float.NaN); advancesFor = r }
        var w = 0f
        for (i in text.indices) {
            // A UTF-16 unit, not a code point. Surrogate halves are 0xD800 or above, so they fail
            // the size check and the string goes to the full walk.
            val cp = text[i].code
            if (cp >= advances.size) return null
            // NaN marks an unfilled entry. Stored advances are unscaled, so one entry serves every
            // scale.
            var a = advances[cp]
            if (a.isNaN()) {
                val main = r.face("minecraft")
                a = if (main != null && main.glyph(cp) != 0)
                    main.advance(main.glyph(cp)) * 10f
                else {
                    val face = r.face("unifont") ?: return null
                    face.advance(face.glyph(cp)) * 8f
                }
                advances[cp] = a
            }
            w += a * scale
        }
        return w
    }

}
