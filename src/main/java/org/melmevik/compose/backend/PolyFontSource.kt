package org.melmevik.compose.backend

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import org.melmevik.compose.render.FontManager

/** A font backed by raw bytes: [register] hands them to [FontManager] under
 *  [key] and returns the key. */
internal class PolyFontSource(
    val key: String,
    private val bytes: () -> ByteArray,
    override val weight: FontWeight,
    override val style: FontStyle,
) : Font {
    internal fun register(): String {
        // Italic keys are recorded on every call, whether or not the font is new.
        if (style == FontStyle.Italic) italicFonts.add(key)
        // Bytes are read only for a key not yet known, and the first data registered under a key
        // stays.
        if (FontManager.fontData(key) == null) FontManager.register(key, bytes())
        return key
    }

    // Value equality, so separately built sources for the same font compare equal.
    override fun equals(other: Any?) =
        other is PolyFontSource && other.key == key && other.weight == weight && other.style == style

    override fun hashCode() = (key.hashCode() * 31 + weight.hashCode()) * 31 + style.hashCode()

    override fun toString() = "PolyFontSource($key, $weight, $style)"
}

/**
 * A Compose [Font] of the font file [bytes] (TrueType or OpenType), for a [androidx.compose.ui.text.font.FontFamily]
 * on this backend: the first time Compose resolves it, the bytes are registered in [FontManager]
 * under [key]. An italic [style] marks [key] as a true italic face, so it is not slanted again.
 */
fun polyFont(
    key: String,
    bytes: ByteArray,
    weight: FontWeight = FontWeight.Normal,
    style: FontStyle = FontStyle.Normal,
): Font = PolyFontSource(key, { bytes }, weight, style)
