package org.melmevik.compose.render

import org.melmevik.compose.mc.McGlyph
import org.melmevik.compose.mc.McGlyphs
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

public abstract class PolyTessellator : PolyRenderer {
    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)
    private var shearX = 0f
    private var shearBase = 0f

    /** Legacy Minecraft `§`-codes through the full vanilla font. */
    private fun mcLine(line: String, x: Float, top: Float, color: Int, scale: Float, shadow: Boolean) {
        // scaled vanilla cell geometry
        val baseline = top + 7f * scale               // scaled 8px cell, baseline ~7 from the top
        var curColor = color
        var bold = false
        var italic = false
        var under = false
        var strike = false
        var pen = x
        var i = 0
        while (i < line.length) {
            val cp = line.codePointAt(i)
            i += Character.charCount(cp)
            // A § at the very end of the line has no code after it and is drawn as an ordinary
            // character.
            if (cp == 0xA7 && i < line.length) {
                // §-code: reset styles / change colour / style
                val code = "0123456789abcdeflrmno".indexOf(line[i].lowercaseChar())
                // The character after § is consumed even when it is no known code (index -1), so
                // an unknown code draws nothing and changes no style.
                i++
                if (code in 0..15 || code == 17) { bold = false; italic = false; under = false; strike = false }
                when (code) {
                    in 0..15 -> curColor = (color and 0x00FFFFFF.inv()) or MC_COLORS[code]
                    16 -> bold = true
                    17 -> curColor = color // reset colour
                    18 -> strike = true
                    19 -> under = true
                    20 -> italic = true
                }
                continue
            }
            // shadow colour: every channel at a quarter, alpha kept
            val dim = if (shadow) {
                // Example: 0xFFFF8040 becomes 0xFF3F2010.
                val r = ((curColor shr 16) and 0xFF) / 4
                val g = ((curColor shr 8) and 0xFF) / 4
                val b = (curColor and 0xFF) / 4
                (curColor and 0x00FFFFFF.inv()) or (r shl 16) or (g shl 8) or b
            } else {
                curColor
            }
            val g = McGlyphs.source?.invoke(cp)
            // With scale 2 and offset 2 the shadow pass shifts by 2 px; the main pass never
            // shifts.
            val shadowOffsetPx = if (shadow && g != null) (g.offset - 1f) * scale else 0f

            // italic: shear around the middle of the glyph cell
            shearX = if (italic) 0.25f * state.sx / state.sy else 0f
            // Screen-space y of the cell middle (4 of 8 scaled px), so the top and bottom of a
            // glyph lean opposite ways.
            shearBase = (top + shadowOffsetPx + 4f * scale) * state.sy + state.ty
            val start = pen
            if (g != null) {
                mcGlyph(g, pen + shadowOffsetPx, top + shadowOffsetPx, scale, dim)
                // Bold draws a second copy shifted by offset and widens the advance by the same
                // amount.
                if (bold) mcGlyph(g, pen + shadowOffsetPx + g.offset * scale, top + shadowOffsetPx, scale, dim)
                pen += (g.advance + if (bold) g.offset else 0f) * scale
            } else {
                // no sheet glyph: the rasterized minecraft face, then unifont
                val mainFace = PolyGlyphPage.rasterizer?.face(if (bold) "minecraft-bold" else "minecraft")
                val unicode = Character.toChars(cp).concatToString()
                pen += if (mainFace != null && mainFace.glyph(cp) != 0) {
                    val glyphFont = PolyFont(if (bold) "minecraft-bold" else "minecraft", 10f * scale)
                    glyphs(unicode, pen, baseline, dim, glyphFont, 0f, false, false)
                    mainFace.advance(mainFace.glyph(cp)) * glyphFont.size
                } else {
                    val unicodeFont = PolyFont("unifont", 8f * scale)
                    // Without a unifont face the character is skipped entirely, including its
                    // underline and strike.
                    val face = PolyGlyphPage.rasterizer?.face("unifont") ?: continue
                    glyphs(unicode, pen, baseline, dim, unicodeFont, 0f, false, false)
                    face.advance(face.glyph(cp)) * unicodeFont.size
                }
            }
            // underline / strike span this character's pen advance
            val glyphOffset = shadowOffsetPx
            if (under) {
                val uw = 1.0f * scale
                // Starts one scaled pixel left of the character and ends at the new pen, so
                // adjacent underlined characters join.
                mcEffect(start + glyphOffset - uw, top + glyphOffset + 8f * scale, pen + glyphOffset, top + glyphOffset + 9f * scale, dim)
            }
            if (strike) {
                val uw = 1.0f * scale
                mcEffect(start + glyphOffset - uw, top + glyphOffset + 3.5f * scale, pen + glyphOffset, top + glyphOffset + 4.5f * scale, dim)
            }
        }
        shearX = 0f
    }

    /**
     * One glyph of the Minecraft font sheet, scaled from its logical size
     * to [scale]. Drawn from the sheet with nearest sampling when it covers
     * at least its pixel size on screen, otherwise from the linear bitmap.
     * UVs follow the glyph's page through [PolyGlyphPage] when it has one.
     */
    private fun mcGlyph(g: McGlyph, left: Float, top: Float, scale: Float, color: Int) {
        val sheet = g.bitmap ?: return
        val alpha = mulAlpha(color, state.alpha)
        // Fully transparent glyphs return before any texture is bound.
        if ((alpha ushr 24) == 0) return
        // nearest only when the glyph is drawn at or above its pixel size
        val st = state
        // Example: width 8 at scale 1 with sx 2 covers 16 screen px, so a glyph with pixelWidth 16
        // uses nearest.
        val nearest = abs(g.width * scale * st.sx) >= g.pixelWidth
            && abs(g.height * scale * st.sy) >= g.pixelHeight
        // Without a linear bitmap, a downscaled glyph is not drawn.
        val b = if (nearest) sheet else (g.linearBitmap ?: return)
        val p = PolyGlyphPage.bitmap(b)
        val pp = p?.page ?: bitmapTexture(b)
        begin(pp, premultiplied = !nearest, nearest = nearest)
        // The linear bitmap is premultiplied, so RGB is scaled by alpha to match.
        val tint = if (nearest) alpha else scaleArgb(alpha or 0xFF000000.toInt(), (alpha ushr 24) / 255f) // premultiplied for the linear bitmap
        val x0 = left * st.sx + st.tx
        val y0 = (top + g.top * scale) * st.sy + st.ty
        val q = 0.25f / 64f // 1/256 of a texel, in normalised units
        // The 1/256-texel shift is converted into page UV units, so it stays the same fraction of
        // a texel when the glyph lives on a shared page.
        val ou = if (nearest) q * ((p?.u1 ?: 1f) - (p?.u0 ?: 0f)) / b.width else 0f
        val ov = if (nearest) q * ((p?.v1 ?: 1f) - (p?.v0 ?: 0f)) / b.height else 0f
        glyphQuad(
            x0, y0, x0 + g.width * scale * st.sx, y0 + g.height * scale * st.sy,
            (if (nearest) (p?.u(g.u0) ?: g.u0) else (p?.u0 ?: 0f)) + ou, (if (nearest) (p?.v(g.v0) ?: g.v0) else (p?.v0 ?: 0f)) + ov,
            (if (nearest) (p?.u(g.u1) ?: g.u1) else (p?.u1 ?: 1f)) + ou, (if (nearest) (p?.v(g.v1) ?: g.v1) else (p?.v1 ?: 1f)) + ov,
            tint,
        )
    }

    // ---- images ---------------------------------------------------------

    override fun image(
        bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float,
        u0: Float, v0: Float, u1: Float, v1: Float, tint: Int, filterQuality: FilterQuality,
    ) {
        beginDraw()
        val alpha = mulAlpha(tint, state.alpha)
        // beginDraw runs even when nothing is drawn.
        if (alpha ushr 24 == 0 || cpuOnly) return
        val g = PolyGlyphPage.bitmap(bitmap)
        val pp = g?.page ?: bitmapTexture(bitmap)
        begin(pp, premultiplied = false, nearest = filterQuality == FilterQuality.None)
        val x0 = x * state.sx + state.tx
        val y0 = y * state.sy + state.ty
        val x1 = x0 + w * state.sx
        val y1 = y0 + h * state.sy
        val oc = if (filterQuality == FilterQuality.None) 0.25f / 64f else 0f // 1/256 of a texel, in normalised units
        // nearest sampling: UVs shifted by 1/256 of a texel of the page
        val ou = if (filterQuality == FilterQuality.None) oc * (if (g != null) abs(g.u(1f) - g.u(0f)) else 1f) / bitmap.width else 0f
        val ov = if (filterQuality == FilterQuality.None) oc * (if (g != null) abs(g.v(1f) - g.v(0f)) else 1f) / bitmap.height else 0f
        val ua = (g?.u(u0) ?: u0) + ou; val va = (g?.v(v0) ?: v0) + ov
        val ub = (g?.u(u1) ?: u1) + ou; val vb = (g?.v(v1) ?: v1) + ov

        // Under a rounded clip that the image covers, or that does not safely
        // contain it, the image is filled as a clipped polygon with UVs
        // interpolated from the box; otherwise it is a plain quad.
        val clip = state.rclip
        // The polygon path needs an unrotated, positively scaled, non-empty box; anything else
        // falls back to the plain quad.
        if (clip != null && state.rot == null
            && state.sx > 0f && state.sy > 0f && x1 > x0 && y1 > y0
        ) {
            val b = clip.box
            val eps = 1e-3f
            // True when the image covers the whole clip box, within 1e-3 px.
            val insideOne =
                x0 <= b[0] + eps && y0 <= b[1] + eps && x1 >= b[2] - eps && y1 >= b[3] - eps
            val safe = clip.safe
            // safe holds two rectangles of four values each; an image inside either one needs no
            // clipping.
            val safeOne =
                x0 >= safe[0] && y0 >= safe[1] && x1 <= safe[2] && y1 <= safe[3] ||
                x0 >= safe[4] && y0 >= safe[5] && x1 <= safe[6] && y1 <= safe[7]

            if (insideOne || !safeOne) {
                val u0m = min(ua, ub); val u1m = max(ua, ub)
                val v0m = min(va, vb); val v1m = max(va, vb)
                val uv: (Float, Float, FloatArray) -> Unit = { px, py, outUv ->
                    // endpoint UVs interpolated across the pixel box, clamped to their range
                    outUv[0] = (ua + (px - x0) / (x1 - x0) * (ub - ua)).coerceIn(u0m, u1m)
                    outUv[1] = (va + (py - y0) / (y1 - y0) * (vb - va)).coerceIn(v0m, v1m)
                }
                clippedFill(x, y, w, h, 0f) { fillPolygonPx(it, it.size / 2, tint, true, uv, true) }
                return
            }
        }
        quadPx(x0, y0, x1, y1, ua, va, ub, vb, alpha)
    }

    // ---- shadows --------------------------------------------------------

    override fun shadow(x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow) {
        // A zero-size hole gives a plain shadow.
        shadowWithHole(x, y, w, h, radius, shadow, 0f, 0f, 0f, 0f, 0f)
    }
}
