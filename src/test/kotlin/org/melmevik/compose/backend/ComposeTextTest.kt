/*
 * Tests the Compose text stack after StubHost and PolyCompose are installed, checking both layout
 * numbers and drawn pixels. Paragraphs and TextMeasurer results are built at density 1, so every
 * sp value is also a pixel width. Their line offsets, caret positions and glyph boxes are compared
 * with expected values or used to pick screen rectangles. Text drawn through composeImage is then
 * checked by counting red, blue or dark pixels in those rectangles, or by looking for a mostly
 * filled row that marks an underline or strike line.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathSegment
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.Paragraph
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.melmevik.compose.stubs.StubHost

class ComposeTextTest {
    /**
     * lazy delays both installs until resolver is first read; every paragraph and measurer below
     * reads it, so the installs happen before any text is laid out.
     */
    private val resolver by lazy {
        StubHost.install()
        PolyCompose.install()
        createFontFamilyResolver()
    }
    /**
     * At Density(1f) this 16 sp size is also 16 px.
     */
    private val style = TextStyle(fontSize = 16.sp)

    /**
     * Only the maximum width is bounded and height is free, so maxLines and overflow alone decide
     * whether text is cut.
     */
    private fun paragraph(text: String, width: Int = 200, maxLines: Int = Int.MAX_VALUE, overflow: TextOverflow = TextOverflow.Clip) =
        Paragraph(text, style, Constraints(maxWidth = width), Density(1f), resolver, maxLines = maxLines, overflow = overflow)

    /** (start, end, visible end) of every line. */
    private fun Paragraph.lines() = (0 until lineCount).map { Triple(getLineStart(it), getLineEnd(it), getLineEnd(it, true)) }

    /** Pixels in [r] for which [test] holds. */
    private fun ImageBitmap.count(r: Rect, test: (Int) -> Boolean): Int {
        // Edges are truncated to whole pixels and the right and bottom ones are exclusive, so
        // Rect(0.5, 0, 3.9, 2) scans columns 0 to 2 of rows 0 and 1.
        var n = 0
        for (y in r.top.toInt() until r.bottom.toInt()) for (x in r.left.toInt() until r.right.toInt()) if (test(at(x, y))) n++
        return n
    }

    /**
     * Each test reads an ARGB Int, so 0xFFFF0000 counts as red: alpha 255 is above 128, red 255 is
     * above 150 and blue 0 is below 90. None of the three tests looks at green.
     */
    private fun red(c: Int) = c ushr 24 > 128 && (c shr 16 and 0xFF) > 150 && (c and 0xFF) < 90
    private fun blue(c: Int) = c ushr 24 > 128 && (c and 0xFF) > 150 && (c shr 16 and 0xFF) < 90
    private fun dark(c: Int) = c ushr 24 > 128 && (c shr 16 and 0xFF) < 90 && (c and 0xFF) < 90

    /** Whether some row of [r] is [test] over at least 80% of its width. */
    private fun ImageBitmap.hasBar(r: Rect, test: (Int) -> Boolean) =
        (r.top.toInt() until r.bottom.toInt()).any { y -> count(Rect(r.left, y.toFloat(), r.right, y + 1f), test) >= r.width * 0.8f }

    @Test
    fun textMeasurerLaysOutDrawsAndHitTests() {
        val measurer = TextMeasurer(resolver, Density(1f), LayoutDirection.Ltr)
        // "Hello " fills offsets 0 to 5, so the red underlined span is offsets 6 to 8, which
        // bounding boxes 6 and 8 frame below.
        val text = buildAnnotatedString {
            append("Hello ")
            withStyle(SpanStyle(color = Color.Red, textDecoration = TextDecoration.Underline)) { append("red") }
            append(" world and more text that wraps")
        }
        // The blue shadow is offset 3 px right and down, which is why the shadow check shifts
        // glyph box 0 by 3 px.
        val shadowed = style.copy(shadow = Shadow(Color.Blue, Offset(3f, 3f)), letterSpacing = 1.sp)
        val r = measurer.measure(text, shadowed, TextOverflow.Ellipsis, maxLines = 3, constraints = Constraints(maxWidth = 120))
        assertEquals(3, r.lineCount)
        assertTrue(r.isLineEllipsized(2) && r.size.width <= 120)
        val centred = measurer.measure("ab", style.copy(textAlign = TextAlign.Center), constraints = Constraints.fixedWidth(100))
        // Centring in a fixed 100 px width leaves equal margins, so the left edge equals 100 minus
        // the right edge.
        assertEquals(100f - centred.getLineRight(0), centred.getLineLeft(0), 0.01f)
        // TextDirection.Content takes the direction from the text, which starts in Hebrew, so the
        // line is right-aligned against the 120 px edge.
        val rtl = measurer.measure("\u05e9\u05dc\u05d5\u05dd abc", style.copy(textDirection = TextDirection.Content), constraints = Constraints.fixedWidth(120))
        assertEquals(ResolvedTextDirection.Rtl, rtl.getParagraphDirection(0))
        assertEquals(120f, rtl.getLineRight(0), 0.01f)
        val strike = measurer.measure("Strike", style.copy(textDecoration = TextDecoration.LineThrough))
        // Letter spacing widens each character; a fontFamily of polyFont bytes measures in that font.
        val spaced = measurer.measure("iiii", style.copy(letterSpacing = 2.sp)).multiParagraph.intrinsics.maxIntrinsicWidth
        // 2 sp of spacing at density 1 adds 2 px to each of the four characters, 8 px in all.
        assertEquals(measurer.measure("iiii", style).multiParagraph.intrinsics.maxIntrinsicWidth + 8f, spaced, 0.01f)
        val mono = FontFamily(polyFont("test-mono", File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf").readBytes()))
        // The mono width must exceed the unspaced default width plus 16 px, which fails if the
        // default font is measured instead.
        assertTrue(measurer.measure("iiii", style.copy(fontFamily = mono)).multiParagraph.intrinsics.maxIntrinsicWidth > spaced + 8f)

        // The result sits at the origin, the right-to-left line at y 70 and the struck word at
        // (130, 70); the rectangles below use these same origins.
        val img = composeImage(240, 120) {
            drawText(r)
            drawText(rtl, topLeft = Offset(0f, 70f))
            drawText(strike, topLeft = Offset(130f, 70f))
        }
        val redBox = r.getBoundingBox(6).let { Rect(it.left, it.top, r.getBoundingBox(8).right, it.bottom) }
        assertTrue(img.count(redBox, ::red) > 20, "red span glyphs")
        // Starting at the baseline keeps the search below the glyphs, where the underline lies.
        assertTrue(img.hasBar(redBox.copy(top = r.getLineBaseline(0)), ::red), "underline")
        assertTrue(img.count(r.getBoundingBox(0).let { it.copy(left = it.left + 3, right = it.right + 3) }, ::blue) > 5, "shadow")
        assertTrue(img.count(r.getBoundingBox(0), ::dark) > 10, "black glyphs")
        // The ellipsis is drawn after the visible end, so dark pixels between that x and the
        // line's right edge come from it.
        val ellipsisAt = r.getHorizontalPosition(r.getLineEnd(2, true), true)
        assertTrue(img.count(Rect(ellipsisAt, r.getLineTop(2), r.getLineRight(2), r.getLineBottom(2)), ::dark) > 3, "ellipsis")
        assertTrue(img.count(Rect(rtl.getLineLeft(0), 70f, 120f, 90f), ::dark) > 30, "right-to-left line")
        // The 2 px gap allows for anti-aliased edges; no dark pixel before it shows that the line
        // is pushed fully right.
        assertTrue(img.count(Rect(0f, 70f, rtl.getLineLeft(0) - 2f, 90f), ::dark) == 0, "nothing left of the right-aligned line")
        val s = strike.size
        // The band from 30 to 70 percent of the height finds the strike line without counting the
        // underline's region, and the width is one pixel short of the text's.
        assertTrue(img.hasBar(Rect(130f, 70f + s.height * 0.3f, 130f + s.width - 1, 70f + s.height * 0.7f), ::dark), "line-through")

        // Hit testing.
        val third = r.getBoundingBox(3)
        // A point 1 px inside character 3's box maps to offset 3, the start of that character.
        assertEquals(3, r.getOffsetForPosition(Offset(third.left + 1f, third.center.y)))
        assertEquals(Rect(third.left, r.getLineTop(0), third.left, r.getLineBottom(0)), r.getCursorRect(3))
        // Offset 8 lies in "red", so its word runs from 6 up to, but not including, 9.
        assertEquals(TextRange(6, 9), r.getWordBoundary(8))
        assertEquals(Rect(0f, 0f, r.getBoundingBox(4).right, r.getLineBottom(0)), r.getPathForRange(0, 5).getBounds())
    }

    @Test
    fun linesBreakAtSpacesInsideLongWordsAndAtNewlines() {
        // A word that fits without its trailing space stays; the space is outside the visible end.
        assertEquals(listOf(Triple(0, 4, 3), Triple(4, 8, 7), Triple(8, 11, 11)), paragraph("aaa bbb ccc", 60).lines())
        // A word wider than the line breaks between characters, at least one per line.
        val long = paragraph("abcdefghijklmnop", 40)
        // More than two lines are needed for 16 letters, and no line may be wider than 40 px.
        assertTrue(long.lineCount > 2 && (0 until long.lineCount).all { long.getLineWidth(it) <= 40f })
        assertEquals(16, long.getLineEnd(long.lineCount - 1))
        // Even a 1 px width puts one character on the first line, so layout always advances.
        assertEquals(1, paragraph("mmmm", 1).getLineEnd(0))
        // A newline ends its line outside the visible end; a trailing one opens an empty line.
        assertEquals(listOf(Triple(0, 3, 2), Triple(3, 6, 5), Triple(6, 6, 6)), paragraph("ab\ncd\n").lines())
        assertEquals(listOf(Triple(0, 0, 0)), paragraph("").lines())
    }

    @Test
    fun ellipsisTakesTheLastLineAndGivesUpCharactersToFit() {
        val e = paragraph("aaa bbb ccc ddd", 60, maxLines = 2, overflow = TextOverflow.Ellipsis)
        assertEquals(listOf(Triple(0, 4, 3), Triple(4, 8, 7)), e.lines())
        assertTrue(e.didExceedMaxLines && e.isLineEllipsized(1) && !e.isLineEllipsized(0))
        // The "…" adds its width after the visible text.
        val clip = paragraph("aaa bbb ccc ddd", 60, maxLines = 2)
        assertFalse(clip.isLineEllipsized(1))
        // The 5 px margin shows that the ellipsis adds width, where a clip does not.
        assertTrue(e.getLineRight(1) > clip.getLineRight(1) + 5f)
        // A line too full for the "…" drops characters until it fits; offsets clamp to what is shown.
        val tight = paragraph("aaa bbbbbbb ccc", 60, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // "bbbbbbb" leaves no room for the ellipsis, so characters are dropped: the visible end
        // falls below the line end and the right edge stays within 60 px.
        assertTrue(tight.getLineEnd(1, true) < tight.getLineEnd(1) && tight.getLineRight(1) <= 60f)
        assertEquals(tight.getLineEnd(1, true), tight.getOffsetForPosition(Offset(59f, tight.getLineTop(1) + 2f)))
    }

    @Test
    fun bidiRunsReorderAndCaretsFollowTheLowerLevelRun() {
        // "שלום abc" is a right-to-left paragraph: the Hebrew word sits on the right, "abc" left of it.
        val p = paragraph("\u05e9\u05dc\u05d5\u05dd abc")
        assertEquals(ResolvedTextDirection.Rtl, p.getParagraphDirection(0))
        // Offsets 0 to 3 are Hebrew, 4 is the space and 5 to 7 are "abc"; offsets 1 and 6 sample
        // one run each.
        assertEquals(listOf(ResolvedTextDirection.Rtl, ResolvedTextDirection.Ltr), listOf(p.getBidiRunDirection(1), p.getBidiRunDirection(6)))
        val right = p.getLineRight(0)
        val left = p.getLineLeft(0)
        assertEquals(200f, right, 0.01f)
        assertEquals(right, p.getHorizontalPosition(0, true), 0.01f)
        // Offsets in the Hebrew word move leftwards; in "abc" rightwards.
        val xs = (0..8).map { p.getHorizontalPosition(it, true) }
        // Each comparison stays inside one run: Hebrew 0 to 1 and 3 to 4 step left, "abc" 6 to 7
        // steps right.
        assertTrue(xs[1] < xs[0] && xs[4] < xs[3] && xs[7] > xs[6])
        // At the boundary before "a" the primary caret stays with the Hebrew run, the secondary goes to "abc".
        assertEquals(left, p.getHorizontalPosition(5, false), 0.01f)
        // The primary caret at 5 sits at the left edge of the space at offset 4, that is, its
        // position minus its width.
        assertEquals(xs[4] - p.getBoundingBox(4).width, p.getHorizontalPosition(5, true), 0.01f)
        // A point at the right edge maps to offset 0, and a point left of the line maps to 8, the
        // text's end.
        assertEquals(0, p.getOffsetForPosition(Offset(right - 1f, 5f)))
        assertEquals(8, p.getOffsetForPosition(Offset(left - 5f, 5f)))
        // A selection across the direction change is one rect per visual run.
        val starts = p.getPathForRange(2, 7).iterator().asSequence().filter { it.type == PathSegment.Type.Move }.count()
        // Range 2 to 7 covers two Hebrew letters, the space and "ab"; each rect begins with a
        // Move, so two Moves mean two visual runs.
        assertEquals(2, starts)
    }
}
