package org.melmevik.compose.render

import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.melmevik.compose.mc.McGlyph
import org.melmevik.compose.mc.McGlyphs

/**
 * The CPU tessellator behind the [PolyRenderer] surface.
 */
internal abstract class PolyTessellator : PolyRenderer {
    private var count = 0

    // Maps a fill position onto the gradient ramp texture: the middle of the matching texel.
    private fun gradientUv(
        gradient: PolyGradient, s: State, x: Float, y: Float, w: Float, h: Float,
    ): (Float, Float, FloatArray) -> Unit = { fx, fy, out ->
        out[0] = (0.5f + 255.0f * gradient.position((fx - s.tx) / s.sx, (fy - s.ty) / s.sy, x, y, w, h)) / 256.0f
        out[1] = 0.5f
    }

    // Maps a fill position to 0..1 across the untransformed box.
    private fun boxUv(s: State, x: Float, w: Float, y: Float, h: Float): (Float, Float, FloatArray) -> Unit =
        { fx, fy, out ->
            out[0] = ((fx - s.tx) / s.sx - x) / w
            out[1] = ((fy - s.ty) / s.sy - y) / h
        }

    // Remaps box coordinates into the glyph's region of the atlas page.
    private fun glyphUv(uv: (Float, Float, FloatArray) -> Unit, g: PolyGlyphPage.Glyph): (Float, Float, FloatArray) -> Unit =
        { fx, fy, out ->
            uv(fx, fy, out)
            out[0] = g.u(out[0])
            out[1] = g.v(out[1])
        }

    private fun gradientColor(
        gradient: PolyGradient, tx: Float, sx: Float, ty: Float, sy: Float, x: Float, y: Float, w: Float, h: Float,
    ): (Float, Float) -> Int = { px, py -> gradient.colorAt((px - tx) / sx, (py - ty) / sy, x, y, w, h) }

    private fun fadedColor(f: (Float, Float) -> Int, alphaMul: Float): (Float, Float) -> Int =
        { px, py -> mulAlpha(f(px, py), alphaMul) }

    // Linear uv across the drawn quad, clamped to the source region.
    private fun imageUv(
        ua: Float, x0: Float, x1: Float, ub: Float, uLo: Float, uHi: Float,
        va: Float, y0: Float, y1: Float, vb: Float, vLo: Float, vHi: Float,
    ): (Float, Float, FloatArray) -> Unit = { fx, fy, out ->
        out[0] = (ua + (fx - x0) / (x1 - x0) * (ub - ua)).coerceIn(uLo, uHi)
        out[1] = (va + (fy - y0) / (y1 - y0) * (vb - va)).coerceIn(vLo, vHi)
    }

    companion object {
        /**
         * Indexed by segment count, so counts up to 64 are cached.
         */
        private val cornerTrigs = arrayOfNulls<FloatArray>(65)
        private val mcRasters = HashMap<Pair<PolyGlyphPage.Face, Int>, PolyGlyphPage.Raster?>()

        // One ink cache for upright glyphs, one for italic ones.
        private val mcInks = arrayOf(WeakHashMap<Any, McInk?>(), WeakHashMap<Any, McInk?>())

        private class McInk(val left: Int, val top: Int, val rows: Array<IntArray>)

        /**
         * Never shrinks. Growth rounds the needed size up to a multiple of 64, e.g. 100 becomes
         * 128.
         */
        fun layerTargetSize(current: Int, needed: Int): Int =
            if (current >= needed) current else (needed + 63) / 64 * 64

        // cos/sin pairs for the four quarter arcs of a rounded rectangle, cached per segment count.
        private fun cornerTrig(segs: Int): FloatArray = cornerTrigs[segs] ?: FloatArray(4 * (segs + 1) * 2).also { t ->
            var k = 0
            for (corner in 0 until 4) {
                // Corners start at 180°, 270°, 360° and 450°, each sweeping 90°. The table holds
                // segs + 1 cos/sin pairs per corner, e.g. 24 floats for segs = 2.
                val start = PI.toFloat() * (1.0f + corner * 0.5f)
                for (i in 0..segs) {
                    val a = start + (PI / 2).toFloat() * i / segs
                    t[k++] = cos(a)
                    t[k++] = sin(a)
                }
            }
            cornerTrigs[segs] = t
        }

        private fun <K, V> lru(max: Int): MutableMap<K, V> =
            Collections.synchronizedMap(object : LinkedHashMap<K, V>(16, 0.75f, true) {
                // The map is in access order, so the least recently used entry is dropped once
                // size exceeds max.
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > max
            })

        // Samples the glyph's alpha from its atlas bitmap at twice the glyph's size.
        private fun mcRaster(g: McGlyph): PolyGlyphPage.Raster? {
            val b = g.bitmap ?: return null
            val w = (g.width * 2).roundToInt()
            val h = (g.height * 2).roundToInt()
            if (w > 0 && h > 0) {
                val coverage = ByteArray(w * h) { i ->
                    val sx = ((g.u0 + (g.u1 - g.u0) * (i % w + 0.5f) / w) * b.width).toInt().coerceIn(0, b.width - 1)
                    val sy = ((g.v0 + (g.v1 - g.v0) * (i / w + 0.5f) / h) * b.height).toInt().coerceIn(0, b.height - 1)
                    // Byte 3 of each 4-byte pixel is alpha.
                    b.pixels[(sy * b.width + sx) * 4 + 3]
                }
                // All glyph coordinates are doubled, half a line pixel per unit. Vertical offsets
                // are measured from the baseline at line pixel 7.
                return PolyGlyphPage.Raster(0, ((g.top - 7.0f) * 2).roundToInt(), w, h, coverage)
            }
            return null
        }

        // Grows the glyph's ink by a few pixels (leaning it when italic) and stores it as horizontal runs per row.
        private fun mcInk(g: PolyGlyphPage.Raster, italic: Boolean): McInk? {
            if (g.w > 0 && g.h > 0) {
                val grow = 2
                val lean = IntArray(g.h) { y ->
                    if (italic) ((1.0f - 0.25f * ((14 + g.offY + y + 0.5f) / 2)) * 2).roundToInt() else 0
                }
                val lo = lean.min() - grow
                val w = g.w + lean.max() + grow - lo
                val h = g.h + 2 * grow
                val grown = BooleanArray(w * h)
                for (py in 0 until g.h) {
                    for (px in 0 until g.w) {
                        // Only pixels with at least half coverage count as ink.
                        if ((g.coverage[py * g.w + px].toInt() and 0xff) >= 128) {
                            // Each covered pixel grows into a (2 × grow + 1)-square. Subtracting
                            // lo keeps x >= 0, and the width above fits the rightmost lean plus
                            // grow.
                            val x = px + lean[py] - lo - grow
                            for (y in py..py + 2 * grow) {
                                grown.fill(true, y * w + x, y * w + x + 2 * grow + 1)
                            }
                        }
                    }
                }
                val rows = Array(h) { y ->
                    val runs = ArrayList<Int>()
                    var x = 0
                    while (x < w) {
                        if (!grown[y * w + x]) {
                            x++
                            continue
                        }
                        val start = x
                        while (x < w && grown[y * w + x]) x++
                        runs.add(start + lo + g.offX)
                        runs.add(x + lo + g.offX)
                    }
                    runs.toIntArray()
                }
                // left and top locate the grown grid relative to the placement point.
                return McInk(lo + g.offX, g.offY - grow, rows)
            }
            return null
        }

        // Builds the outline of formatted text as rectangles, merging equal runs of consecutive rows.
        private fun mcOutline(r: PolyGlyphPage.Rasterizer, text: String): FloatArray {
            val inks = ArrayList<McInk>()
            val at = ArrayList<Int>()
            val effects = ArrayList<Int>()
            text.lines().forEachIndexed { index, line ->
                val lineTop = index * 9
                // Lines are 9 line pixels apart, and the baseline sits 7 below each line's top,
                // doubled.
                val baseline = (lineTop + 7) * 2
                var pen = 0.0f

                fun place(g: McInk?, x: Float) {
                    if (g == null) return
                    inks.add(g)
                    at.add((x * 2).roundToInt())
                    at.add(baseline)
                }

                // an underline or strikethrough bar from start to the pen, top in line pixels
                fun effect(start: Float, top: Float) {
                    effects.add((start * 2).roundToInt())
                    effects.add(((lineTop + top) * 2).roundToInt())
                    effects.add((pen * 2).roundToInt())
                    effects.add(((lineTop + top + 1) * 2).roundToInt())
                }

                var bold = false
                var italic = false
                var under = false
                var strike = false
                var i = 0
                while (i < line.length) {
                    val cp = line.codePointAt(i)
                    i += Character.charCount(cp)
                    // section sign: formatting code
                    if (cp == 167 && i < line.length) {
                        // 0-15 are colour codes and 17 is 'r'. Both clear every style, and an
                        // unlisted letter is consumed and ignored.
                        when ("0123456789abcdeflrmno".indexOf(line[i++].lowercaseChar())) {
                            in 0..15, 17 -> {
                                bold = false
                                italic = false
                                under = false
                                strike = false
                            }
                            16 -> bold = true
                            18 -> strike = true
                            19 -> under = true
                            20 -> italic = true
                        }
                        continue
                    }
                    val start = pen
                    val cache = mcInks[if (italic) 1 else 0]
                    val rg = McGlyphs.source?.invoke(cp)
                    if (rg != null) {
                        val g = cache.getOrPut(rg) { mcRaster(rg)?.let { mcInk(it, italic) } }
                        place(g, pen)
                        // Bold draws the ink twice, shifted by the glyph's offset, and widens the
                        // advance by the same amount.
                        if (bold) place(g, pen + rg.offset)
                        pen += rg.advance + (if (bold) rg.offset else 0.0f)
                    } else {
                        val main = r.face(if (bold) "minecraft-bold" else "minecraft")
                        val face: PolyGlyphPage.Face
                        val em: Float
                        // glyph id 0 means the face lacks the character, so unifont is used at em
                        // 8.
                        if (main != null && main.glyph(cp) != 0) {
                            face = main
                            em = 10.0f
                        } else {
                            // Without unifont the character is skipped. The pen does not advance
                            // and no underline or strike is added for it.
                            face = r.face("unifont") ?: continue
                            em = 8.0f
                        }
                        val id = face.glyph(cp)
                        // Rasterised at em × 2 to match the doubled coordinates.
                        val raster = mcRasters.getOrPut(face to id) { face.raster(id, em * 2) }
                        place(raster?.let { cache.getOrPut(it) { mcInk(it, italic) } }, pen)
                        pen += face.advance(id) * em
                    }
                    // Bars are one line pixel tall: underline at line pixel 8, strikethrough at
                    // 3.5.
                    if (under) effect(start, 8.0f)
                    if (strike) effect(start, 3.5f)
                }
            }
            // Text with no ink and no bars yields an empty array.
            if (inks.isEmpty() && effects.isEmpty()) return FloatArray(0)

            val grow = 2
            var x0 = Int.MAX_VALUE
            var y0 = Int.MAX_VALUE
            var y1 = Int.MIN_VALUE
            var n = 0
            for (k in inks.indices) {
                val g = inks[k]
                x0 = minOf(x0, at[k * 2] + g.left)
                y0 = minOf(y0, at[k * 2 + 1] + g.top)
                y1 = maxOf(y1, at[k * 2 + 1] + g.top + g.rows.size)
                for (row in g.rows) n += row.size / 2
            }
            for (k in effects.indices step 4) {
                x0 = minOf(x0, effects[k] - grow)
                y0 = minOf(y0, effects[k + 1] - grow)
                y1 = maxOf(y1, effects[k + 3] + grow)
                // Each bar adds one run per row, including grow rows above and below.
                n += effects[k + 3] - effects[k + 1] + 2 * grow
            }

            val runs = LongArray(n)
            var m = 0

            // packs row, start and end (relative to the bounds) so sorting orders runs by row, then start
            fun run(y: Int, s: Int, e: Int) {
                // Packs row, start and end into 21-bit fields, so offsets from the bounds must
                // stay between 0 and 2^21 - 1. Sorting then orders runs by row, then start, then
                // end.
                runs[m++] = ((y - y0).toLong() shl 42) or ((s - x0).toLong() shl 21) or (e - x0).toLong()
            }

            for (k in inks.indices) {
                val g = inks[k]
                val x = at[k * 2]
                val y = at[k * 2 + 1] + g.top
                for (ry in g.rows.indices) {
                    val row = g.rows[ry]
                    for (i in row.indices step 2) run(y + ry, x + row[i], x + row[i + 1])
                }
            }
            for (k in effects.indices step 4) {
                // Empty bars add no runs, so m can end up below n.
                if (effects[k + 2] > effects[k] && effects[k + 3] > effects[k + 1]) {
                    for (y in effects[k + 1] - grow until effects[k + 3] + grow) {
                        run(y, effects[k] - grow, effects[k + 2] + grow)
                    }
                }
            }
            runs.sort(0, m)

            var out = FloatArray(64)
            var o = 0

            fun emit(s: Int, e: Int, top: Int, bottom: Int) {
                if (o + 4 > out.size) out = out.copyOf(out.size * 2)
                out[o++] = (x0 + s) / 2.0f
                out[o++] = (y0 + top) / 2.0f
                out[o++] = (x0 + e) / 2.0f
                out[o++] = (y0 + bottom) / 2.0f
            }

            // open spans carry (start, end, top row); a span is emitted once the next row no longer continues it
            var open = IntArray(48)
            var next = IntArray(48)
            var opened = 0
            var i = 0
            // This runs one row past the last row with runs, so every span still open gets
            // emitted.
            for (y in 0..y1 - y0) {
                var j = 0
                var count = 0
                while (i < m && (runs[i] ushr 42).toInt() == y) {
                    val s = (runs[i] ushr 21).toInt() and 0x1fffff
                    var e = runs[i++].toInt() and 0x1fffff
                    // Runs in the same row that overlap or touch the current one, with start <= e,
                    // merge into a single span.
                    while (i < m && (runs[i] ushr 42).toInt() == y && ((runs[i] ushr 21).toInt() and 0x1fffff) <= e) {
                        e = maxOf(e, runs[i++].toInt() and 0x1fffff)
                    }
                    // Open spans from the previous row that start left of this span cannot
                    // continue, so they close with this row as their exclusive bottom.
                    while (j < opened && open[j * 3] < s) {
                        emit(open[j * 3], open[j * 3 + 1], open[j * 3 + 2], y)
                        j++
                    }
                    var top = y
                    // A span continues the rectangle above only when start and end match exactly;
                    // otherwise it starts a new rectangle at this row.
                    if (j < opened && open[j * 3] == s && open[j * 3 + 1] == e) {
                        top = open[j++ * 3 + 2]
                    }
                    if (count * 3 + 3 > next.size) next = next.copyOf(next.size * 2)
                    next[count * 3] = s
                    next[count * 3 + 1] = e
                    next[count * 3 + 2] = top
                    count++
                }
                while (j < opened) {
                    emit(open[j * 3], open[j * 3 + 1], open[j * 3 + 2], y)
                    j++
                }
                // Swaps buffers so each row reuses storage instead of allocating.
                val t = open
                open = next
                next = t
                opened = count
            }
            return out.copyOf(o)
        }
    }
}
