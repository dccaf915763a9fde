package org.melmevik.compose.backend

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextDecoration
import org.melmevik.compose.render.PolyFont

/**
 * A run of text from [start] to [end] drawn with one [font], carrying its span color,
 * decoration, shadow and skew.
 */
internal class TextRun(
    val start: Int,
    val end: Int,
    val font: PolyFont,
    val style: SpanStyle,
    val spanColor: Color = Color.Unspecified,
    val spanDecoration: TextDecoration? = null,
    val spanShadow: Shadow? = null,
    val skew: Float = 0f,
) {
    /**
     * Read through from the font on every access; the run does not cache it.
     */
    val metrics: PolyFont.Metrics get() = font.getMetrics()
}
