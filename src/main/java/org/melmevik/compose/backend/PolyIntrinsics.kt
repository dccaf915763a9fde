/*
 * Measures a paragraph for Compose layout by splitting the text into style runs, resolving a font
 * per run, and storing a width for each character. A running prefix sum over those widths lets any
 * range's width be read with one subtraction. Line height comes from the tallest run spacing
 * unless the style sets its own. Both intrinsic widths are computed lazily from the stored widths,
 * one by splitting at newlines and the other at line-break opportunities.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphIntrinsics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isUnspecified
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont
import java.text.BreakIterator
import kotlin.math.max
import kotlin.math.round

internal class PolyIntrinsics(
    val text: String,
    val style: TextStyle,
    annotations: List<AnnotatedString.Range<out AnnotatedString.Annotation>>,
    val placeholderCount: Int,
    val density: Density,
    resolver: FontFamily.Resolver,
) : ParagraphIntrinsics {

    /**
     * Sizes in em scale a 14px base, so 1.5.em gives 21; unspecified gives 14, and other units
     * convert through density.
     */
    private val baseSize: Float = style.fontSize.let { f ->
        when {
            f.isUnspecified -> 14f
            f.isEm -> f.value * 14f
            else -> with(density) { f.toPx() }
        }
    }

    /**
     * Contiguous, non-overlapping runs in text order; init always leaves at least one run.
     */
    val runs = mutableListOf<TextRun>()

    val glyphs: String = Icu.shape(text)

    /**
     * For a surrogate pair only the first index receives the advance, because the loop steps by
     * whole code points and leaves the second slot at 0.
     */
    val advances = FloatArray(text.length)
    // prefix[i] is the summed advance of the first i chars
    private val prefix = DoubleArray(text.length + 1)

    val lineHeightPx: Float
    val align: TextAlign = style.textAlign

    init {
        val base = style.toSpanStyle()
        // Only SpanStyle annotations count, and their ranges are clamped to the text so every cut
        // is a valid offset.
        val spans = annotations.mapNotNull {
            (it.item as? SpanStyle)?.let {
                    span -> AnnotatedString.Range(span, it.start.coerceIn(0, text.length), it.end.coerceIn(0, text.length))
            }
        }
        // split the text at every span edge so each run has one uniform style
        val cuts = sortedSetOf(0, text.length).apply { spans.forEach { add(it.start); add(it.end) } }
        val bounds = cuts.toList()
        val fontCache = HashMap<Pair<String, Float>, PolyFont>()

        for (i in 0 until bounds.size - 1) {
            val a = bounds[i]; val b = bounds[i + 1]
            if (a >= b) continue

            var s = base
            var spanColor: Color = Color.Unspecified
            var spanDecoration: TextDecoration? = null
            var spanShadow: Shadow? = null
            // Because every span edge is a cut, a span either covers the whole run or none of it;
            // covering spans merge in list order, so later ones win.
            spans.forEach { sp ->
                if (sp.start <= a && sp.end >= b) {
                    s = s.merge(sp.item)
                    if (sp.item.color.isSpecified) spanColor = sp.item.color
                    sp.item.textDecoration?.let { spanDecoration = it }
                    sp.item.shadow?.let { spanShadow = it }
                }
            }
            val fontFamily = s.fontFamily
            val fontWeight = s.fontWeight ?: FontWeight.Normal
            val synthesis = s.fontSynthesis ?: FontSynthesis.All
            val name = (resolver.resolve(
                fontFamily,
                fontWeight,
                s.fontStyle ?: FontStyle.Normal,
                synthesis,
            ).value as? String) ?: FontManager.DEFAULT_KEY
            // A run whose size differs from the paragraph's resolves em against the base, so 2.em
            // with a 14px base gives 28.
            val size = if (s.fontSize == style.fontSize) baseSize else px(s.fontSize, baseSize)
            // italic requested but the font has no italic face: slant it by skewing instead
            val fakeItalic = s.fontStyle == FontStyle.Italic && name !in italicFonts &&
                    (synthesis == FontSynthesis.All || synthesis == FontSynthesis.Style)
            // For example, fake italic with no geometric transform gives a skew of 0.25.
            val skew = (s.textGeometricTransform?.skewX ?: 0f) + if (fakeItalic) 0.25f else 0f
            // Runs with the same font name and size share one PolyFont within this paragraph.
            val font = fontCache.getOrPut(name to size) { PolyFont(name, size) }
            runs += TextRun(a, b, font, s, spanColor, spanDecoration, spanShadow, skew)
        }

        // Empty text yields a single cut and no runs, so a zero-length run is added to give line
        // height and runAt a font.
        if (runs.isEmpty()) {
            val fontFamily = base.fontFamily
            val fontWeight = base.fontWeight ?: FontWeight.Normal
            val name = (resolver.resolve(
                fontFamily,
                fontWeight,
                base.fontStyle ?: FontStyle.Normal,
            ).value as? String) ?: FontManager.DEFAULT_KEY
            runs += TextRun(0, 0, PolyFont(name, baseSize), base)
        }

        for (run in runs) {
            // Letter spacing is added to every code point's advance; unspecified spacing adds
            // nothing.
            val letter = px(run.style.letterSpacing, 0f)
            var i = run.start
            while (i < run.end) {
                val cp = glyphs.codePointAt(i)
                val n = Character.charCount(cp)
                advances[i] = when (cp) {
                    0xFFFF, '\n'.code -> 0f
                    else -> Advances.of(run.font, cp) + letter
                }
                i += n
            }
        }
        // Advances [5, 3, 4] give prefix [0, 5, 8, 12], so width(1, 3) is 7.
        for (i in advances.indices) prefix[i + 1] = prefix[i] + advances[i]

        // The largest spacing among all runs sets the natural height; an explicit em line height
        // scales the base size instead.
        val natural = runs.fold(runs.first().metrics.spacing) { acc, r -> max(acc, r.metrics.spacing) }
        lineHeightPx = if (!style.lineHeight.isUnspecified) px(style.lineHeight, natural)
        else round(natural)
    }

    /**
     * Widest newline-separated line; the newline itself adds no width.
     */
    override val maxIntrinsicWidth: Float by lazy {
        var best = 0f; var cur = 0f
        for (i in text.indices) {
            if (text[i] == '\n') { best = max(best, cur); cur = 0f } else cur += advances[i]
        }
        max(best, cur)
    }

    /**
     * Widest unbreakable segment; trailing whitespace is dropped before measuring, so a segment
     * "ab " counts as "ab".
     */
    override val minIntrinsicWidth: Float by lazy {
        val bi = BreakIterator.getLineInstance()
        bi.setText(text)
        var best = 0f
        var start = bi.first()
        var end = bi.next()
        while (end != BreakIterator.DONE) {
            var e = end
            while (e > start && text[e - 1].isWhitespace()) e--
            best = max(best, width(start, e))
            start = end; end = bi.next()
        }
        best
    }

    override val hasStaleResolvedFonts: Boolean
        get() = false

    // em units are relative to the paragraph's base font size
    fun px(unit: TextUnit, fallback: Float): Float =
        if (unit.isUnspecified) fallback
        else with(density) { if (unit.isEm) unit.value * baseSize else unit.toPx() }

    /**
     * Returns the first run ending after the offset; offsets at or past the text end map to the
     * last run.
     */
    fun runAt(offset: Int): TextRun = runs.firstOrNull { offset < it.end } ?: runs.last()

    /**
     * Reversed or empty ranges measure 0.
     */
    fun width(start: Int, end: Int): Float =
        if (end <= start) 0f else (prefix[end] - prefix[start]).toFloat()
}
