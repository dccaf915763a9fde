/*
 * Measures each codepoint's width once per font and serves repeats from a nested concurrent map,
 * clearing the whole map when the font manager's revision differs from the one last seen.
 */
package org.melmevik.compose.backend

import java.util.concurrent.ConcurrentHashMap
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont

// Per-codepoint advance widths, cached per font and dropped whenever the font revision changes.
internal object Advances {
    private val cache = ConcurrentHashMap<PolyFont, ConcurrentHashMap<Int, Float>>()

    @Volatile
    private var fonts = -1

    fun of(font: PolyFont, cp: Int): Float {
        val revision = FontManager.revision
        if (revision != fonts) {
            cache.clear()
            fonts = revision
        }
        // Character.toChars yields a surrogate pair above U+FFFF, so such codepoints are measured
        // as one string.
        return cache.getOrPut(font) { ConcurrentHashMap() }
            .getOrPut(cp) { font.measureTextWidth(String(Character.toChars(cp))) }
    }
}
