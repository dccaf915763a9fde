/*
 * Lays out and paints a text paragraph through the PolyRenderer backend. The constructor breaks
 * the text into lines, caps them at maxLines, can ellipsize the last kept line, aligns each line
 * and, where RTL content or an RTL direction needs it, reorders the line into visual bidi runs.
 * Line geometry and bidi levels are computed once in init, and every later query reads them: line
 * metrics, caret x, hit testing, selection paths and bounding boxes. Lines that carry runs go
 * through runIndex, edge and bidiX, while other lines measure straight from their start with
 * intr.width. Painting happens only on a PolyDrawCanvas and reuses the same line geometry.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.PlatformParagraph
import androidx.compose.ui.text.TextGranularity
import androidx.compose.ui.text.TextInclusionStrategy
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow

import java.text.Bidi
import java.text.BreakIterator

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import org.melmevik.compose.render.PolyRenderer

/**
 * PlatformParagraph whose text, glyph string, per-character advances, style runs and widths all
 * come from intr. maxWidth may be infinite; lines then break only at newlines, and alignment uses
 * the widest kept line.
 */
@OptIn(InternalComposeUiApi::class)
internal class PolyParagraph(
    private val intr: PolyIntrinsics,
    maxLines: Int,
    overflow: TextOverflow,
    private val maxWidth: Float,
) : PlatformParagraph {
    /**
     * Every offset in this class indexes this text, and the same offsets index intr.advances and
     * intr.glyphs.
     */
    private val text = intr.text

    /**
     * Kept lines from top to bottom: logical start, end (past any newline) and visible end
     * (trailing whitespace trimmed or ellipsis cut), plus visual runs and draw segments on
     * reordered bidi lines.
     */
    private val lines: List<Line>

    /** Per-char resolved bidi level; null when no character is at or above U+0590 and the direction doesn't force RTL. */
    private val levels: ByteArray?

    override val didExceedMaxLines: Boolean
    /**
     * Equals the full maxWidth when finite, so alignment space counts; otherwise it is the widest
     * line, ellipsis included.
     */
    override val width: Float
    override val height: Float

    init {
        // Breaks with no line cap first, so didExceedMaxLines can see lines beyond the cap.
        val laid = layout()
        val cap = if (maxLines <= 0) Int.MAX_VALUE else maxLines
        didExceedMaxLines = laid.size > cap

        val kept = laid.take(cap)

        // All lines share one font box: the most extreme ascent and the largest descent over every
        // style run. The ascent is negated here and negated back in getLineAscent.
        val ascent = -intr.runs.minOf { it.metrics.ascent }
        val descent = intr.runs.maxOf { it.metrics.descent }
        val lh = intr.lineHeightPx

        // Box width used for alignment.
        val boxW = if (maxWidth.isFinite()) maxWidth else kept.maxOfOrNull { intr.width(it.first, it.third) } ?: 0.0f
        // Maps the requested direction to a java.text.Bidi base flag; the DEFAULT flags let the
        // first strong character decide, with the named direction as fallback.
        val baseArg = when (intr.style.textDirection) {
            TextDirection.Ltr -> Bidi.DIRECTION_LEFT_TO_RIGHT
            TextDirection.Rtl -> Bidi.DIRECTION_RIGHT_TO_LEFT
            TextDirection.ContentOrRtl -> Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT
            else -> Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT
        }
        // A forced RTL direction keeps levels allocated even for text with no RTL characters, so
        // alignment and carets still come from a Bidi.
        val forcedRtl = baseArg == Bidi.DIRECTION_RIGHT_TO_LEFT || baseArg == Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT
        // Bidi levels are resolved per paragraph as the lines reach it.
        val levels = if (!forcedRtl && text.none { it >= '\u0590' }) null else ByteArray(text.length)

        // A paragraph Bidi covers paraStart up to the newline at paraEnd and is reused by every
        // line inside that span.
        var para: Bidi? = null
        var paraStart = 0
        var paraEnd = 0
        lines = kept.mapIndexed { i, (s, e, ve) ->
            val ellipsize = didExceedMaxLines && i == kept.lastIndex && overflow == TextOverflow.Ellipsis
            // The ellipsized last line gives up characters to make room for the "…".
            val vEnd = if (ellipsize) ellipsisEnd(s, ve) else ve
            val ew = if (ellipsize) ellipsisWidth(vEnd) else 0f
            val w = intr.width(s, vEnd) + ew
            // Lines stack at a fixed height; with lh = 20 the third line (i = 2) spans 40 to 60.
            val top = i * lh

            // A new paragraph starts when a line begins past the previous paragraph's newline. The
            // line after a newline at paraEnd has s = paraEnd + 1. The base level covers the
            // newline too.
            if (levels != null && (para == null || s > paraEnd)) {
                paraStart = text.lastIndexOf('\n', s - 1).let { if (it < 0) 0 else it + 1 }
                val nl = text.indexOf('\n', s)
                paraEnd = if (nl < 0) text.length else nl
                val b = Bidi(text.substring(paraStart, paraEnd), baseArg)
                levels.fill(b.baseLevel.toByte(), paraStart, min(paraEnd + 1, text.length))
                para = b
            }

            val b = para
            // Always false when levels is null, because no Bidi is built then.
            val rtlPara = b != null && !b.baseIsLeftToRight()
            // Other alignments, such as Start or Justify, go right in RTL paragraphs and left
            // otherwise. left is clamped at 0, so an over-wide line keeps to the left edge.
            val left = when (intr.align) {
                TextAlign.Center -> (boxW - w) / 2f
                TextAlign.Right -> boxW - w
                TextAlign.End -> if (rtlPara) 0f else boxW - w
                TextAlign.Left -> 0f
                else -> if (rtlPara) boxW - w else 0f
            }
            // The baseline centres the shared box in the line height: lh = 20, ascent = 12 and
            // descent = 4 give top + 2 + 12.
            val line = Line(
                start = s, end = e, visibleEnd = vEnd,
                top = top, bottom = top + lh,
                baseline = top + (lh - (ascent + descent)) / 2f + ascent,
                left = max(0f, left), width = w, ellipsis = ellipsize, rtl = rtlPara,
            )
            // createLineBidi takes offsets relative to the paragraph substring, so the limit stops
            // before the paragraph's newline; an ellipsized line reorders only its kept
            // characters.
            if (b != null && levels != null) bidiLine(line, b, paraStart, if (ellipsize) vEnd else min(e, paraEnd), ew, levels)
            else line
        }
        this.levels = levels

        this.width = if (maxWidth.isFinite()) maxWidth else lines.maxOfOrNull { it.width } ?: 0f
        this.height = lines.lastOrNull()?.bottom ?: lh
    }

    /** Visually reorders one line; [limit] is the logical end handed to the line Bidi. */
    private fun bidiLine(l: Line, para: Bidi, paraStart: Int, limit: Int, ellipsisW: Float, levels: ByteArray): Line {
        val s = l.start
        // There is no line Bidi for an empty line such as a blank line between newlines.
        val line = if (limit > s) para.createLineBidi(s - paraStart, limit - paraStart) else null
        // A non-RTL line whose content is all LTR keeps plain geometry with null runs.
        if (!l.rtl && (line == null || line.isLeftToRight())) return l
        // An empty line in an RTL paragraph gets empty run arrays, which bidiX turns into a caret
        // on the right edge.
        if (line == null) return Line(s, l.end, l.visibleEnd, l.top, l.bottom, l.baseline, l.left, l.width, l.ellipsis, rtl = true, runs = IntArray(0), runX = FloatArray(0), segs = emptyArray())
        val n = line.runCount
        val order = Array(n) { it }
        // Afterwards order[v] is the logical index of the run shown at visual position v.
        Bidi.reorderVisually(ByteArray(n) { line.getRunLevel(it).toByte() }, 0, order, 0, n)
        // Runs are flattened to (start, end, level) triples in visual order; runX[v] is the left x
        // of visual run v.
        val runs = IntArray(n * 3)
        val runX = FloatArray(n)
        val out = ArrayList<Seg>()
        // In RTL lines the start moves right by the ellipsis width, since the ellipsis is drawn at
        // l.left. It also moves left by the width of characters between visibleEnd and limit, such
        // as trailing spaces, so they fall outside the aligned box.
        var x = if (l.rtl) l.left + ellipsisW - intr.width(l.visibleEnd, limit) else l.left
        for (v in 0 until n) {
            val k = order[v]
            val rs = s + line.getRunStart(k)
            val re = s + line.getRunLimit(k)
            val lvl = line.getRunLevel(k)
            // Stores each run's level for getBidiRunDirection.
            levels.fill(lvl.toByte(), rs, re)
            runs[v * 3] = rs; runs[v * 3 + 1] = re; runs[v * 3 + 2] = lvl; runX[v] = x
            // Splits the visual run by style run so each piece draws with its own font and
            // colours; characters past visibleEnd are not drawn.
            for (run in intr.runs) {
                val a = max(run.start, rs)
                val b = min(min(run.end, re), l.visibleEnd)
                if (a >= b) continue
                val str = intr.glyphs.substring(a, b)
                // An LTR piece starts after the run's characters before a. An RTL piece starts
                // after the characters from b to the run end, because those lie to its left.
                out.add(
                    if (lvl and 1 == 0) Seg(str, x + intr.width(rs, a), intr.width(a, b), run)
                    // RTL run: the glyph string is in logical order; draw it mirrored.
                    else Seg(reversedClusters(str), x + intr.width(b, re), intr.width(a, b), run),
                )
            }
            // Advances by the whole run, including the undrawn tail, so runX agrees with edge().
            x += intr.width(rs, re)
        }
        return Line(s, l.end, l.visibleEnd, l.top, l.bottom, l.baseline, l.left, l.width, l.ellipsis, l.rtl, runs = runs, runX = runX, segs = out.toTypedArray())
    }

    /** Line breaks as (start, end, visible end). */
    private fun layout(): List<Triple<Int, Int, Int>> {
        val out = ArrayList<Triple<Int, Int, Int>>()
        // Each [prev, end) segment between break opportunities is a word with its trailing spaces.
        val bi = BreakIterator.getLineInstance().also { it.setText(text) }
        var start = 0
        var lineW = 0f
        var prev = bi.first()
        var end = bi.next()
        while (end != BreakIterator.DONE) {
            // Overflow is tested on the trimmed width, so spaces may hang past maxWidth, but lineW
            // grows by the full width. With maxWidth 100 and "hello ", "world " (40 trimmed, 45
            // full each) and "again" (40): 45 + 40 fits, lineW = 90, then 90 + 40 overflows and
            // gives (0, 12, 11).
            val segW = intr.width(prev, trimmedEnd(prev, end))
            val segFull = intr.width(prev, end)
            // The 0.01 slack absorbs float rounding; prev > start keeps an empty line from being
            // emitted.
            if (lineW + segW > maxWidth + 0.01f && prev > start) {
                out.add(Triple(start, prev, trimmedEnd(start, prev)))
                start = prev; lineW = 0f
            }
            if (segW > maxWidth && prev == start) { // longer than the line: break inside
                // Cuts per character by advances, keeping at least one character on each line,
                // with visibleEnd equal to the cut; the remainder's width carries into the next
                // segment.
                var w = 0f
                for (k in prev until end) {
                    if (w + intr.advances[k] > maxWidth && k > start) {
                        out.add(Triple(start, k, k)); start = k; w = 0f
                    }
                    w += intr.advances[k]
                }
                lineW = w
            } else {
                lineW += segFull
            }
            // A segment ending in '\n' closes its line; the newline is inside end but outside
            // visibleEnd.
            if (end > 0 && text[end - 1] == '\n') {
                out.add(Triple(start, end, end - 1))
                start = end; lineW = 0f
            }
            prev = end
            end = bi.next()
        }
        // The rest becomes the last line; empty text and text ending in '\n' still produce a
        // final, possibly empty, line.
        if (start < text.length || out.isEmpty() || text.endsWith('\n')) {
            out.add(Triple(start, text.length, trimmedEnd(start, text.length)))
        }
        return out
    }

    override val minIntrinsicWidth: Float get() = intr.minIntrinsicWidth
    override val maxIntrinsicWidth: Float get() = intr.maxIntrinsicWidth

    override val firstBaseline: Float get() = lines.firstOrNull()?.baseline ?: 0f
    override val lastBaseline: Float get() = lines.lastOrNull()?.baseline ?: 0f

    override val lineCount: Int get() = lines.size

    /**
     * Holds one null per placeholder.
     */
    override val placeholderRects: List<Rect?> get() = List(intr.placeholderCount) { null }

    /**
     * Recomputed on each access, with the same values init used for baselines.
     */
    private val ascent: Float get() = -intr.runs.minOf { it.metrics.ascent }
    private val descent: Float get() = intr.runs.maxOf { it.metrics.descent }

    /**
     * Every line reports the same ascent and descent, those of the shared box.
     */
    override fun getLineAscent(lineIndex: Int): Float = -ascent
    override fun getLineDescent(lineIndex: Int): Float = descent
    override fun getLineLeft(lineIndex: Int): Float = lines[lineIndex].left
    override fun getLineRight(lineIndex: Int): Float = lines[lineIndex].left + lines[lineIndex].width
    override fun getLineTop(lineIndex: Int): Float = lines[lineIndex].top
    override fun getLineBaseline(lineIndex: Int): Float = lines[lineIndex].baseline
    override fun getLineBottom(lineIndex: Int): Float = lines[lineIndex].bottom
    override fun getLineHeight(lineIndex: Int): Float = lines[lineIndex].bottom - lines[lineIndex].top
    override fun getLineWidth(lineIndex: Int): Float = lines[lineIndex].width
    override fun getLineStart(lineIndex: Int): Int = lines[lineIndex].start
    override fun getLineEnd(lineIndex: Int, visibleEnd: Boolean): Int =
        if (visibleEnd) lines[lineIndex].visibleEnd else lines[lineIndex].end
    override fun isLineEllipsized(lineIndex: Int): Boolean = lines[lineIndex].ellipsis

    override fun getLineForOffset(offset: Int): Int = lineFor(offset)

    override fun getHorizontalPosition(offset: Int, usePrimaryDirection: Boolean): Float {
        if (lines.isEmpty()) return 0f
        val l = lines[lineFor(offset)]
        // Clamping sends an offset on a newline or in an ellipsized tail to the line's edit end.
        val o = offset.coerceIn(l.start, editEnd(l))
        return if (l.runs != null) bidiX(l, o, usePrimaryDirection) else l.left + intr.width(l.start, o)
    }

    /** Index of the visual run covering logical [i], or -1 (end/ellipsis positions map to none). */
    private fun runIndex(l: Line, i: Int): Int {
        val r = l.runs!!
        var k = 0
        while (k < r.size) {
            // Returns the triple's array index (a multiple of 3), not the run number; edge divides
            // by 3 to read runX. Offsets at or past the line Bidi limit match no run.
            if (i in r[k] until r[k + 1]) return k
            k += 3
        }
        return -1
    }

    /** An edge of run [k] facing logical [offset]; RTL runs put their logical start on the right. */
    private fun edge(l: Line, k: Int, offset: Int): Float {
        val r = l.runs!!
        val x = l.runX!![k / 3]
        // For a run at x = 50 covering offsets 10..14, each 5 wide, offset 11 sits at 55 in an LTR
        // run and at 65 in an RTL one.
        return if (r[k + 2] and 1 == 0) x + intr.width(r[k], offset) else x + intr.width(offset, r[k + 1])
    }

    private fun bidiX(l: Line, offset: Int, primary: Boolean): Float {
        val r = l.runs!!
        val runX = l.runX!!
        // With no runs the caret sits at the line's start edge, which is the right edge for RTL.
        if (r.isEmpty()) return if (l.rtl) l.left + l.width else l.left
        // a and b are the outer left and right edges of all visual runs.
        val a = runX[0]
        val b = runX[runX.size - 1] + intr.width(r[r.size - 3], r[r.size - 2])
        val base = if (l.rtl) 1 else 0
        // k0 is the run of the character before the offset and k1 the run of the one at it; a
        // missing side takes the base level.
        val k0 = if (offset > l.start) runIndex(l, offset - 1) else -1
        val k1 = runIndex(l, offset)
        val lv0 = if (k0 < 0) base else r[k0 + 2]
        val lv1 = if (k1 < 0) base else r[k1 + 2]
        // For the primary caret, the preceding character's run is used only when its level is
        // lower; otherwise the following one is used, and the secondary caret flips this choice.
        // For an LTR line "ab" followed by Hebrew, offset 2 has levels 0 and 1, so the primary x
        // is the right edge of "ab".
        val trailing = (lv0 < lv1) == primary
        return when {
            trailing && k0 >= 0 -> edge(l, k0, offset)
            !trailing && k1 >= 0 -> edge(l, k1, offset)
            // No run on the chosen side means the line's start edge (trailing) or end edge.
            trailing -> if (l.rtl) b else a
            else -> if (l.rtl) a else b
        }
    }

    /** Caret spanning the full height of the offset's line. */
    override fun getCursorRect(offset: Int): Rect {
        val x = getHorizontalPosition(offset, true)
        // With no lines the caret spans the whole paragraph height.
        val l = lines.getOrNull(lineFor(offset)) ?: return Rect(x, 0f, x, height)
        return Rect(x, l.top, x, l.bottom)
    }

    /** Base direction of the paragraph of the offset's line. */
    override fun getParagraphDirection(offset: Int): ResolvedTextDirection =
        if (lines.isEmpty() || !lines[lineFor(offset)].rtl) ResolvedTextDirection.Ltr
        else ResolvedTextDirection.Rtl

    /** Direction of the bidi run containing [offset]. */
    override fun getBidiRunDirection(offset: Int): ResolvedTextDirection {
        // Null levels means LTR throughout. Characters on lines past the cap keep level 0.
        val lv = levels ?: return ResolvedTextDirection.Ltr
        if (lv.isEmpty()) return getParagraphDirection(offset)
        return if (lv[offset.coerceIn(0, lv.size - 1)].toInt() and 1 == 0) ResolvedTextDirection.Ltr
        else ResolvedTextDirection.Rtl
    }

    override fun getLineForVerticalPosition(vertical: Float): Int {
        // Positions above the top map to the first line, and positions below the bottom map to the
        // last.
        for (i in lines.indices) if (vertical < lines[i].bottom) return i
        return lines.lastIndex.coerceAtLeast(0)
    }

    override fun getOffsetForPosition(position: Offset): Int {
        if (lines.isEmpty()) return 0
        val l = lines[getLineForVerticalPosition(position.y)]
        val limit = editEnd(l)
        if (l.runs != null) {
            // On a soft-wrapped line the offset equal to its end belongs to the next line (see
            // lineFor), so hits stop one before it. The last line and newline-ended or ellipsized
            // lines can hit their limit.
            val hi = if (l === lines.last() || limit < l.end) limit else max(l.start, limit - 1)
            var bestOffset = l.start
            var bestDist = Float.POSITIVE_INFINITY
            // Tries every candidate offset and keeps the first one at the smallest distance.
            for (o in l.start..hi) {
                // A surrogate pair is one hit slot — never return the boundary
                // between its halves.
                if (o > l.start && o < text.length && text[o].isLowSurrogate() && text[o - 1].isHighSurrogate()) {
                    continue
                }
                val x = bidiX(l, o, true)
                val d = abs(x - position.x)
                if (d < bestDist) {
                    bestDist = d
                    bestOffset = o
                }
            }
            return bestOffset
        }
        // Returns the first character whose midpoint lies right of position.x; zero-advance
        // characters never take the hit. With advances 10 and 10 from x = 0, position 14 fails 14
        // < 5, then passes 14 < 15, giving start + 1.
        var x = l.left
        for (i in l.start until limit) {
            val a = intr.advances[i]
            if (a == 0f) continue
            if (position.x < x + a / 2f) return i
            x += a
        }
        return if (l === lines.last() || limit < l.end) limit else max(l.start, limit - 1)
    }

    override fun getRangeForRect(
        rect: Rect,
        granularity: TextGranularity,
        inclusionStrategy: TextInclusionStrategy,
    ): TextRange {
        // The offsets hit at the two corners bound the range; an empty or reversed pair gives
        // TextRange.Zero.
        val a = getOffsetForPosition(rect.topLeft)
        val b = getOffsetForPosition(rect.bottomRight)
        return if (a < b) TextRange(a, b) else TextRange.Zero
    }

    override fun getBoundingBox(offset: Int): Rect {
        val l = lines.getOrNull(lineFor(offset)) ?: return Rect.Zero
        // Inside a bidi run the box spans the edges at offset and offset + 1, ordered by min and
        // max because edges decrease in RTL runs.
        val k = l.runs?.let { runIndex(l, offset) } ?: -1
        if (k >= 0) {
            val a = edge(l, k, offset)
            val b = edge(l, k, offset + 1)
            return Rect(min(a, b), l.top, max(a, b), l.bottom)
        }
        // Otherwise the box starts at the caret x and is as wide as the character's advance, or
        // zero past the text.
        val x = getHorizontalPosition(offset, usePrimaryDirection = true)
        return Rect(x, l.top, x + (intr.advances.getOrNull(offset) ?: 0f), l.bottom)
    }

    override fun fillBoundingBoxes(range: TextRange, array: FloatArray, arrayStart: Int) {
        // Writes left, top, right and bottom for each offset, so array needs four slots per offset
        // from arrayStart.
        var i = arrayStart
        for (off in range.min until range.max) {
            val b = getBoundingBox(off)
            array[i++] = b.left
            array[i++] = b.top
            array[i++] = b.right
            array[i++] = b.bottom
        }
    }

    override fun getWordBoundary(offset: Int): TextRange {
        val bi = BreakIterator.getWordInstance().also { it.setText(text) }
        val at = offset.coerceIn(0, text.length)
        // From a boundary this takes the word or gap to its right, and from inside a word it
        // completes that word; the text end is looked up from its last character. In "hi there",
        // offset 1 gives 0..2, offset 2 gives 2..3, and offsets 3 and 8 give 3..8.
        val end = when {
            bi.isBoundary(at) && at < text.length -> bi.following(at)
            else -> bi.following(at.coerceAtMost(max(0, text.length - 1)))
        }
        val start = bi.preceding(if (end == BreakIterator.DONE) text.length else end)
        // A DONE on either side is replaced by the text bounds.
        return TextRange(if (start == BreakIterator.DONE) 0 else start, if (end == BreakIterator.DONE) text.length else end)
    }

    /** Selection path; bidi lines get one rect per visual run. */
    override fun getPathForRange(start: Int, end: Int): Path {
        val path = PolyComposePath()
        for (l in lines) {
            val r = l.runs
            if (r != null) {
                // On bidi lines each visual run adds the rect between the edges of its part of the
                // range, so one logical range can become separate boxes.
                var k = 0
                while (k < r.size) {
                    val a = max(start, r[k])
                    val b = min(end, r[k + 1])
                    if (a < b) {
                        val xa = edge(l, k, a)
                        val xb = edge(l, k, b)
                        path.addRect(Rect(min(xa, xb), l.top, max(xa, xb), l.bottom))
                    }
                    k += 3
                }
                continue
            }
            val s = max(start, l.start)
            val e = min(end, l.visibleEnd)
            // Lines with no visible overlap are skipped unless the range covers their hidden tail.
            // For "ab\n" (visibleEnd 2, end 3) with range 2..3, s = e = 2, no skip test holds, and
            // x1 adds the newline's advance, so a box shows after "b".
            if (s >= e && (start >= l.end || end <= l.visibleEnd || s > l.visibleEnd)) continue
            val x0 = l.left + intr.width(l.start, s)
            val x1 = if (end > l.visibleEnd && l.end > l.visibleEnd) {
                l.left + intr.width(l.start, l.visibleEnd) + (intr.advances.getOrNull(l.visibleEnd) ?: 0f)
            } else {
                l.left + intr.width(l.start, e)
            }
            // maxOf keeps the width from going negative.
            path.addRect(Rect(x0, l.top, maxOf(x1, x0), l.bottom))
        }
        return path
    }

    override fun paint(canvas: Canvas, color: Color, shadow: Shadow?, textDecoration: TextDecoration?) {
        draw(canvas, if (color.isSpecified) color else null, 1f, shadow, textDecoration)
    }

    override fun paint(
        canvas: Canvas,
        color: Color,
        shadow: Shadow?,
        textDecoration: TextDecoration?,
        drawStyle: DrawStyle?,
        blendMode: BlendMode,
    ) {
        // drawStyle and blendMode are ignored.
        draw(canvas, if (color.isSpecified) color else null, 1f, shadow, textDecoration)
    }

    override fun paint(
        canvas: Canvas,
        brush: Brush,
        alpha: Float,
        shadow: Shadow?,
        textDecoration: TextDecoration?,
        drawStyle: DrawStyle?,
        blendMode: BlendMode,
    ) {
        // Only solid brushes give a color; other brushes fall back to the span or
        // style color. drawStyle and blendMode are ignored.
        val solid = (brush as? SolidColor)?.value
        draw(canvas, solid, if (alpha.isNaN()) 1f else alpha, shadow, textDecoration)
    }

    /**
     * On any canvas other than a PolyDrawCanvas nothing is painted.
     */
    private fun draw(canvas: Canvas, color: Color?, alpha: Float, shadow: Shadow?, decoration: TextDecoration?) {
        (canvas as? PolyDrawCanvas)?.polyOp { pc: PolyCanvas ->
            val r = pc.renderer
            for (l in lines) {
                var x = l.left
                val segs = l.segs
                // x ends at the rightmost segment edge, where an LTR line's ellipsis goes.
                if (segs != null) {
                    for (s in segs) {
                        drawRun(r, l, s.run, s.str, s.x, s.w, color, alpha, shadow, decoration)
                        x = max(x, s.x + s.w)
                    }
                    // The RTL ellipsis goes at l.left, the room bidiLine left for it.
                    if (l.rtl) x = l.left
                } else {
                    // Draws each style run's visible part from left to right.
                    for (run in intr.runs) {
                        val s = max(run.start, l.start)
                        val e = min(run.end, l.visibleEnd)
                        if (s < e) {
                            val w = intr.width(s, e)
                            drawRun(r, l, run, intr.glyphs.substring(s, e), x, w, color, alpha, shadow, decoration)
                            x += w
                        }
                    }
                }
                if (l.ellipsis) {
                    // The ellipsis takes the font of the run before visibleEnd and follows the
                    // same colour priority as drawRun.
                    val run = intr.runAt(max(0, l.visibleEnd - 1))
                    val ec = (run.spanColor.takeIf { it.isSpecified } ?: color
                        ?: run.style.color.takeIf { it.isSpecified } ?: Color.Black)
                    r.text(ELLIPSIS, x, l.baseline, ec.copy(alpha = ec.alpha * alpha).toArgb(), run.font)
                }
            }
        }
    }

    private fun drawRun(
        r: PolyRenderer, l: Line, run: TextRun, str: String, x: Float, w: Float,
        color: Color?, alpha: Float, shadow: Shadow?, decoration: TextDecoration?,
    ) {
        // Colour priority is span colour, then the paint colour, then the style colour, then
        // black; the paint alpha scales the result.
        val base = run.spanColor.takeIf { it.isSpecified } ?: color ?: run.style.color.takeIf { it.isSpecified } ?: Color.Black
        val c = base.copy(alpha = base.alpha * alpha).toArgb()
        // The background fills the run's width over the full line height and is drawn before the
        // text.
        if (run.style.background != Color.Unspecified && run.style.background.alpha > 0f) {
            r.rect(x, l.top, w, l.bottom - l.top, run.style.background.toArgb(), 0f)
        }
        // Shadow and decoration both prefer the span value, then the paint argument, then the
        // style.
        val sh = run.spanShadow ?: shadow ?: run.style.shadow
        val lp = intr.px(run.style.letterSpacing, 0f)
        if (sh != null && sh != Shadow.None && sh.color.alpha > 0f) {
            r.text(str, x + sh.offset.x, l.baseline + sh.offset.y, sh.color.copy(alpha = sh.color.alpha * alpha).toArgb(), run.font, lp, run.skew)
        }
        r.text(str, x, l.baseline, c, run.font, lp, run.skew)
        val d = run.spanDecoration ?: decoration ?: run.style.textDecoration
        if (d != null) {
            val m = run.metrics
            // Decoration positions are offsets from the baseline taken from the font metrics;
            // thickness is at least one pixel.
            val t = max(1f, m.underlineThickness)
            if (d.contains(TextDecoration.Underline)) {
                r.rect(x, l.baseline + m.underlinePosition, w, t, c, 0f)
            }
            if (d.contains(TextDecoration.LineThrough)) {
                r.rect(x, l.baseline + m.strikeoutPosition, w, max(1f, m.strikeoutThickness), c, 0f)
            }
        }
    }

    /** Width of the ellipsis in the font of the run before [at]. */
    private fun ellipsisWidth(at: Int): Float = intr.runAt(max(0, at - 1)).font.measureTextWidth(ELLIPSIS)

    /** Largest end at or before [end] that leaves room for the "…". */
    private fun ellipsisEnd(start: Int, end: Int): Int {
        // With an infinite width the whole line is kept.
        if (!maxWidth.isFinite()) return end
        var e = end
        // Steps back one character at a time and remeasures the ellipsis, whose font follows the
        // preceding run; it may stop at start.
        while (e > start && intr.width(start, e) + ellipsisWidth(e) > maxWidth) e--
        return e
    }

    /**
     * The end that edit and caret offsets clamp to: the visible end of an
     * ellipsized line, otherwise the line end without a trailing newline.
     */
    private fun editEnd(l: Line): Int =
        if (l.ellipsis) l.visibleEnd
        else if (l.end > l.start && text[l.end - 1] == '\n') l.end - 1 else l.end

    /**
     * Backs over whitespace, newlines included, but never past s; "ab \n" from 0 gives 2.
     */
    private fun trimmedEnd(s: Int, e: Int): Int {
        var v = e
        while (v > s && text[v - 1].isWhitespace()) v--
        return v
    }

    /**
     * An offset equal to a line's end belongs to the next line; offsets past the text map to the
     * last line, or to 0 when there are none.
     */
    private fun lineFor(offset: Int): Int {
        for (i in lines.indices) if (offset < lines[i].end) return i
        return lines.lastIndex.coerceAtLeast(0)
    }

    private companion object {
        const val ELLIPSIS = "…" // U+2026
    }
}
