package org.melmevik.compose.render

import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

// outline rects of Minecraft text, keyed by text and font revision
private val mcOutlines: MutableMap<Pair<String, Int>, FloatArray> = HashMap()

abstract class PolyTessellator : PolyRenderer {
    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)
    private var shearX = 0f
    private var shearBase = 0f

    override fun strokePolylineGradient(
        points: FloatArray,
        closed: Boolean,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        gradient: PolyGradient,
        strokeWidth: Float,
        cap: Int,
        join: Int,
    ) = shaded(gradient, x, y, w, h) { strokePolyline(points, closed, -1, strokeWidth, cap, join) }

    override fun strokePolyline(points: FloatArray, closed: Boolean, color: Int, strokeWidth: Float, cap: Int, join: Int) {
        beginDraw()
        // beginDraw runs even when nothing is drawn.
        if (points.size < 4 || strokeWidth <= 0f) return
        // collapse coincident vertices
        val p = dedupe(points)
        if (p.size == 2) {
            // a single point: cap 0 draws nothing, cap 1 a dot, otherwise a square
            if (cap != 0) {
                rect(
                    p[0] - strokeWidth / 2f, p[1] - strokeWidth / 2f, strokeWidth, strokeWidth, color,
                    if (cap == 1) strokeWidth / 2f else 0f,
                )
            }
            return
        }
        // Closure is tested on the raw endpoints, before dedupe, and needs at least three distinct
        // vertices.
        val loop = (closed || hypot(points[0] - points[points.size - 2], points[1] - points[points.size - 1]) <= 1e-3f) && p.size >= 6
        transformInPlace(p)
        val n = p.size / 2
        if (n < 2) return
        val swPx = strokeWidth * scaleAvg()
        // strokes thinner than a pixel fade by their width
        val c = mulAlpha(color, if (swPx < 1f) swPx else 1f)
        // Width is at least one pixel, so a 0.5 px stroke is drawn 1 px wide at half alpha.
        val half = maxOf(swPx, 1f) / 2f
        // square cap (2): extend each open end by half the width
        if (!loop && cap == 2) {
            strokePolylineExtend(p, half, 0, 1); strokePolylineExtend(p, half, n - 1, n - 2)
        }
        // arc segment count grows with the square root of the half width
        val arcSegs = maxOf(4, minOf(32, ceil((sqrt(half) * 3.2f).toDouble()).toInt()))
        // A round join writes segs + 1 points per rail. Because |turn| is at most PI, segs never
        // exceeds arcSegs, so arcSegs + 1 slots per vertex always fit.
        val per = if (join == 1) arcSegs + 1 else 1
        val left = FloatArray(n * per * 2)
        val right = FloatArray(n * per * 2)
        var lo = 0
        var ro = 0
        for (i in 0 until n) {
            val prev = if (loop) (i + n - 1) % n else if (i > 0) i - 1 else -1
            val next = if (loop) (i + 1) % n else if (i < n - 1) i + 1 else -1
            var mx = 0f; var my = 0f; var d0x = 0f; var d0y = 0f; var d1x = 0f; var d1y = 0f
            if (prev >= 0) {
                var dx = p[i * 2] - p[prev * 2]; var dy = p[i * 2 + 1] - p[prev * 2 + 1]
                val l = hypot(dx, dy); dx /= l; dy /= l; d0x = dx; d0y = dy; mx -= dy; my += dx
            }
            if (next >= 0) {
                var dx = p[next * 2] - p[i * 2]; var dy = p[next * 2 + 1] - p[i * 2 + 1]
                val l = hypot(dx, dy); dx /= l; dy /= l; d1x = dx; d1y = dy; mx -= dy; my += dx
            }
            if (prev >= 0 && next >= 0) { mx /= 2f; my /= 2f }
            val d2 = mx * mx + my * my
            // miter tip rides 1/|m|^2; clamp spikes at very acute turns (miter-limit 4)
            val k = if (d2 > 1e-6f) half * minOf(1f / d2, 4f) else half
            val px = p[i * 2]
            val py = p[i * 2 + 1]
            // Signed angle from the incoming to the outgoing direction, from cross and dot
            // products, in (-PI, PI].
            val turn = if (join == 1 && prev >= 0 && next >= 0) {
                atan2(d0x * d1y - d0y * d1x, d0x * d1x + d0y * d1y)
            } else 0f
            // Straight and miter joins emit one point per rail; the arc loop also writes one point
            // to each rail per step. So lo and ro always match, and m indexes both rails.
            if (abs(turn) < 1e-3f) {
                left[lo++] = px + mx * k; left[lo++] = py + my * k
                right[ro++] = px - mx * k; right[ro++] = py - my * k
                continue
            }
            // round join: the outer side follows an arc about the vertex, the inner side stays at the miter point
            val segs = maxOf(1, ceil(arcSegs * abs(turn) / PI.toFloat()).toInt())
            // Positive turn puts the arc on the right rail; a0 is the angle of the incoming
            // segment's outer normal. The arc then sweeps by turn to the outgoing normal.
            val s = if (turn > 0f) -1f else 1f
            val a0 = atan2(d0x * s, -d0y * s)
            val ix = px - mx * k * s
            val iy = py - my * k * s
            for (ss in 0..segs) {
                val a = a0 + turn * ss / segs
                val ax = px + cos(a) * half
                val ay = py + sin(a) * half
                if (turn > 0f) { left[lo++] = ix; left[lo++] = iy; right[ro++] = ax; right[ro++] = ay }
                else { left[lo++] = ax; left[lo++] = ay; right[ro++] = ix; right[ro++] = iy }
            }
        }
        val m = lo / 2
        // Trims slots left unused when turns used fewer than per points.
        val l = if (lo == left.size) left else left.copyOf(lo)
        val r = if (ro == right.size) right else right.copyOf(ro)
        if (loop) {
            // closed stroke: the rail enclosing the larger area is the outer ring
            val outerLeft = abs(signedArea(l, m)) >= abs(signedArea(r, m))
            val lp = if (outerLeft) l else r
            val rp = if (outerLeft) r else l
            // Antialiasing is requested only for strokes wider than one pixel.
            strokeRing(lp, rp, m, c, aa = half * 2f > 1.001f)
            return
        }
        val segs = if (cap == 1) arcSegs else 0
        // Round caps add segs - 1 arc points per end, because the rail endpoints close the arc.
        // Caps 0 and 2 add none; square ends were already extended.
        val ce = (segs - 1).coerceAtLeast(0)
        // outline: left rail forward, end cap, right rail backward, start cap
        val out = FloatArray((m * 2 + ce * 2) * 2)
        val o = Ref.IntRef()
        for (i in 0 until m) { out[o.element++] = l[i * 2]; out[o.element++] = l[i * 2 + 1] }
        strokePolylineCap(p, segs, out, o, half, n - 1, l, m - 1)
        for (i in m - 1 downTo 0) { out[o.element++] = r[i * 2]; out[o.element++] = r[i * 2 + 1] }
        strokePolylineCap(p, segs, out, o, half, 0, r, 0)
        // quads between the two rails, then a fan of quads over each cap
        val total = o.element / 2
        val quads = IntArray((m - 1 + ce * 2) * 4)
        val q = Ref.IntRef()
        for (k in 0 until m - 1) strokePolylineQuad(quads, q, k, k + 1, strokePolylineRi(m, ce, k + 1), strokePolylineRi(m, ce, k))
        // End cap fan: every quad starts at the last left point and repeats its final vertex, so
        // each quad is a triangle.
        for (j in 0 until ce) strokePolylineQuad(quads, q, m - 1, m + j, m + j + 1, m + j + 1)
        // Start cap fan is anchored at the right rail's first point. It wraps modulo total back to
        // index 0, which is l[0].
        for (j in 0 until ce) strokePolylineQuad(quads, q, strokePolylineRi(m, ce, 0), strokePolylineRi(m, ce, 0) + 1 + j, (strokePolylineRi(m, ce, 0) + 2 + j) % total, (strokePolylineRi(m, ce, 0) + 2 + j) % total)
        fillPolygonPx(out, total, c, false, quads = quads)
    }

    override fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont) =
        glyphs(text, x, y, color, font, 0f, strokePixels = false, subpixel = true)

    override fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont, letterSpacing: Float) =
        glyphs(text, x, y, color, font, 0f, strokePixels = false, subpixel = true, letterSpacing = letterSpacing)

    override fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont, letterSpacing: Float, skewX: Float) {
        // A zero y scale would divide by zero in the shear, so the text is drawn unskewed.
        if (skewX == 0f || state.sy == 0f) {
            text(text, x, y, color, font, letterSpacing)
            return
        }
        // glyph quads lean by their vertical distance from the text's y line
        shearX = skewX * state.sx / state.sy
        shearBase = y * state.sy + state.ty
        glyphs(text, x, y, color, font, 0f, strokePixels = false, subpixel = true, letterSpacing = letterSpacing)
        // Reset so later glyph quads are drawn unsheared.
        shearX = 0f
    }

    override fun textOutline(text: String, x: Float, y: Float, color: Int, font: PolyFont, width: Float) =
        glyphs(text, x, y, color, font, width * scaleAvg(), strokePixels = true, subpixel = true)

    private fun glyphs(text: String, x: Float, y: Float, color: Int, font: PolyFont, outlinePx: Float, strokePixels: Boolean, subpixel: Boolean, letterSpacing: Float = 0f) {
        beginDraw()
        val fm = PolyGlyphPage.rasterizer ?: return
        val jb = fm.face(font.name) ?: return
        val c = mulAlpha(color, state.alpha)
        if (c ushr 24 == 0) return

        // size bucket in quarter pixels at the glyph scale
        val gs = state.glyphScale
        val outline = outlinePx / gs
        // Example: size 12, scaleAvg 2, glyph scale 2 gives bucket 48.
        val bucket = (font.size * scaleAvg() / gs * 4f).roundToInt()
        // Outlines use -1; fills pick a gamma bucket from the color before alpha.
        val lum = if (outline > 0f) -1 else PolyMaskGamma.bucket(color)
        val atlas = if (cpuOnly) null else PolyGlyphPage.atlas(jb, bucket, outline, strokePixels, lum)

        var vfb: PolyGlyphPage.Face? = null
        var fbAtlas: HashMap<*, *>? = null
        // pen position in user space, before the transform
        var penX = x
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)

            // glyph missing from the face -> try the unifont fallback
            var f = jb
            var id = jb.glyph(cp)
            if (id == 0 && !Character.isWhitespace(cp)) {
                // The fallback atlas stays null in cpu-only mode.
                if (vfb == null) {
                    vfb = PolyGlyphPage.rasterizer?.face("unifont")
                    if (vfb != null && !cpuOnly) fbAtlas = PolyGlyphPage.atlas(vfb, bucket, outline, strokePixels, lum)
                }
                // If the fallback lacks the glyph too, id stays 0 and the primary face is used.
                if (vfb != null && vfb.glyph(cp).also { id = it } != 0) f = vfb
            }

            val sx = penX * state.sx + state.tx
            if (gs != 1f) {
                // scaled glyphs: the fractional device x picks one of four subpixel phases
                val phase = if (subpixel) ((sx - floor(sx)) * 4).toInt() else 0
                val pg = glyphsGlyph(jb, atlas, fbAtlas, bucket, outline, strokePixels, lum, f, id, phase)
                if (pg != null) {
                    val px = sx + (pg.offX - phase / 4f) * gs
                    val py = y * state.sy + state.ty + pg.offY * gs
                    begin(pg.page, false)
                    glyphQuad(px, py, px + pg.w * gs, py + pg.h * gs, pg.u0, pg.v0, pg.u1, pg.v1, c)
                }
                penX += f.advance(id) * font.size + letterSpacing
            } else {
                // x is already device px: integer when snapped, fractional -> phase variant
                var base = if (subpixel) floor(sx).toInt() else sx.roundToInt()
                // Rounds to the nearest quarter pixel. Example: sx = 10.9 gives 3.6, which rounds
                // to 4 and carries to base 11 with phase 0.
                var phase = if (subpixel) ((sx - base) * 4).roundToInt() else 0
                if (phase == 4) { base++; phase = 0 }
                val pg = glyphsGlyph(jb, atlas, fbAtlas, bucket, outline, strokePixels, lum, f, id, phase)
                if (pg != null) {
                    val px = base + pg.offX
                    val py = (y * state.sy + state.ty).roundToInt() + pg.offY
                    begin(pg.page, false)
                    glyphQuad(px.toFloat(), py.toFloat(), (px + pg.w).toFloat(), (py + pg.h).toFloat(), pg.u0, pg.v0, pg.u1, pg.v1, c)
                }
                penX += f.advance(id) * font.size + letterSpacing
            }
        }
    }

    override fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float) {
        if (cpuOnly) return
        val lines = text.lines()
        if (shadow) {
            // the shadow is offset by one scaled pixel on both axes
            beginDraw()
            // The shadow pass runs first so the text covers it.
            lines.forEachIndexed { i, line -> mcLine(line, x + scale, y + i * 9f * scale + scale, color, scale, shadow = true) }
        }
        beginDraw()
        lines.forEachIndexed { i, line -> mcLine(line, x, y + i * 9f * scale, color, scale, shadow = false) }
    }

    override fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float) {
        beginDraw()
        if (cpuOnly) return
        val c = mulAlpha(outlineColor, state.alpha)
        val rects = if (c ushr 24 == 0) {
            null
        } else {
            val fm = PolyGlyphPage.rasterizer
            // Null when the outline is transparent or no rasterizer exists; the text is still
            // drawn.
            fm?.let { mcOutlines.getOrPut(text to FontManager.revision) { mcOutline(it, text) } }
        }
        // outline rects in the outline color on the white page, the text is drawn on top
        if (!rects.isNullOrEmpty()) {
            begin(whitePage(), false)
            val s = state
            val wuv = 0.001953125f
            var i = 0
            while (i < rects.size) {
                // snap both corners to device pixels; boxes that collapse to zero size are skipped
                val ax = ((x + rects[i] * scale) * s.sx + s.tx).roundToInt().toFloat(); val ay = ((y + rects[i + 1] * scale) * s.sy + s.ty).roundToInt().toFloat()
                val bx = ((x + rects[i + 2] * scale) * s.sx + s.tx).roundToInt().toFloat(); val by = ((y + rects[i + 3] * scale) * s.sy + s.ty).roundToInt().toFloat()
                // min and max keep corners ordered under negative scale.
                if (ax != bx && ay != by) quadPx(minOf(ax, bx), minOf(ay, by), maxOf(ax, bx), maxOf(ay, by), wuv, wuv, wuv, wuv, c)
                i += 4
            }
        }
        mcText(text, x, y, color, shadow = false, scale)
    }

    private fun glyphQuad(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float, c: Int) {
        if (shearX == 0f) {
            quadPx(x0, y0, x1, y1, u0, v0, u1, v1, c)
            return
        }
        // Rows at shearBase stay put; with positive shearX, rows above it (smaller y) shift right.
        val s0 = shearX * (shearBase - y0)
        val s1 = shearX * (shearBase - y1)
        vertex(x0 + s0, y0, u0, v0, c)
        vertex(x0 + s1, y1, u0, v1, c)
        vertex(x1 + s1, y1, u1, v1, c)
        vertex(x1 + s0, y0, u1, v0, c)
    }

    // solid quad in the given color on the white page, corners in user coordinates
    private fun mcEffect(x0: Float, y0: Float, x1: Float, y1: Float, color: Int) {
        val c = mulAlpha(color, state.alpha)
        if (c ushr 24 == 0) return
        begin(whitePage(), false)
        val s = state
        val w = 0.001953125f
        quadPx(x0 * s.sx + s.tx, y0 * s.sy + s.ty, x1 * s.sx + s.tx, y1 * s.sy + s.ty, w, w, w, w, c)
    }
}
