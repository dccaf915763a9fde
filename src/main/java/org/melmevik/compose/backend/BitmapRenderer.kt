package org.melmevik.compose.backend

import androidx.compose.ui.graphics.ImageBitmapConfig
import kotlin.math.ceil
import kotlin.math.floor
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.PolyTessellator

// Software renderer: rasterizes the tessellated primitives straight into the pixels of a
// PolyImageBitmap.
class BitmapRenderer(
    private val target: PolyImageBitmap,
) : PolyTessellator() {

    private val mask = target.config == ImageBitmapConfig.Alpha8
    private var depth = 0 // save/restore nesting depth
    // Currently bound texture: a glyph page (packed ints) or a bitmap (4 bytes per pixel).
    private var texPage: IntArray? = null
    private var texBytes = ByteArray(0)
    private var texW = 0
    private var texH = 0
    private var texNearest = false

    override fun bitmapTexture(bitmap: PolyBitmap): Any = bitmap

    var erasing: Boolean = false
        set(value) {
            // Draws already queued are flushed first, so they composite under the mode they were
            // issued with.
            flush()
            field = value
        }

    override fun live(draw: PolyRenderer.() -> Unit) {
        this.draw()
    }

    override fun save() {
        depth++
        super.save()
    }

    override fun restore() {
        depth--
        super.restore()
    }

    // Flushes pending draws; outside any save the tessellator is reset, keeping its current state.
    fun sync() {
        if (drawBoxMark == 0) return
        flush()
        if (depth == 0) {
            // Resetting would lose the current state, so it is captured first and put back
            // afterwards.
            val saved = state
            resetTessellator()
            state = saved
        }
    }

    override fun submit(texture: Any, premultiplied: Boolean, nearest: Boolean, verts: FloatArray, colors: IntArray, bounds: FloatArray) {
        val px = target.pixelsForDrawing()
        if (texture is PolyGlyphPage.Page) {
            texPage = texture.pixels
            // Glyph pages are always sampled as 1024 by 1024 texels.
            texW = PolyGlyphPage.SIZE
            texH = PolyGlyphPage.SIZE
        } else {
            val bm = texture as PolyBitmap
            texPage = null
            texBytes = bm.pixels
            texW = bm.width
            texH = bm.height
        }
        texNearest = nearest
        // Each quad is four consecutive vertices, split into triangles (q, q+1, q+2) and (q, q+2,
        // q+3).
        var q = 0
        val last = colors.size - 1
        while (q <= last) {
            triangle(px, verts, colors, q, q + 1, q + 2, premultiplied)
            triangle(px, verts, colors, q, q + 2, q + 3, premultiplied)
            q += 4
        }
    }

    // Rasterizes one triangle at pixel centers with the top-left rule owning shared edges, then
    // composites the interpolated color times the sampled texel over the target.
    private fun triangle(px: ByteArray, v: FloatArray, c: IntArray, a: Int, b0: Int, d0: Int, premultiplied: Boolean) {
        // Vertices are reordered for a positive area, so either input winding rasterizes the same
        // pixels.
        val flip = edge(v, a, b0, v[d0 * 4], v[d0 * 4 + 1]) < 0f
        val b = if (flip) d0 else b0
        val d = if (flip) b0 else d0
        val area = edge(v, a, b, v[d * 4], v[d * 4 + 1])
        // The negated test also rejects a NaN area.
        if (!(area > 0f)) return // degenerate
        val ax = v[a * 4]; val ay = v[a * 4 + 1]
        val bx = v[b * 4]; val by = v[b * 4 + 1]
        val dx = v[d * 4]; val dy = v[d * 4 + 1]
        val au = v[a * 4 + 2]; val av = v[a * 4 + 3]
        val bu = v[b * 4 + 2]; val bv = v[b * 4 + 3]
        val du = v[d * 4 + 2]; val dv = v[d * 4 + 3]
        // A UV that is the same at all three vertices needs only one texel for the whole triangle.
        val flat = au == bu && au == du && av == bv && av == dv
        val flatTexel = if (flat) sample(au, av) else 0
        val w = target.width
        // The bounds cover pixels whose centers lie inside the vertex box, clamped to the target.
        // For example, xs 1.2 to 3.6 give columns 1 to 3.
        val x0 = maxOf(0, ceil(minOf(ax, bx, dx) - 0.5f).toInt())
        val x1 = minOf(w - 1, floor(maxOf(ax, bx, dx) - 0.5f).toInt())
        val y0 = maxOf(0, ceil(minOf(ay, by, dy) - 0.5f).toInt())
        val y1 = minOf(target.height - 1, floor(maxOf(ay, by, dy) - 0.5f).toInt())
        // A pixel center exactly on an edge counts only for top or left edges, so a pixel on an
        // edge shared by two triangles is drawn once.
        val tlA = topLeft(dx - bx, dy - by) // edge bd weights a
        val tlB = topLeft(ax - dx, ay - dy) // edge da weights b
        val tlD = topLeft(bx - ax, by - ay) // edge ab weights d
        for (y in y0..y1) for (x in x0..x1) {
            val sx = x + 0.5f
            val sy = y + 0.5f
            val wa = edge(v, b, d, sx, sy)
            if (wa < 0f || (wa == 0f && !tlA)) continue
            val wb = edge(v, d, a, sx, sy)
            if (wb < 0f || (wb == 0f && !tlB)) continue
            val wd = edge(v, a, b, sx, sy)
            if (wd < 0f || (wd == 0f && !tlD)) continue
            val t = if (flat) flatTexel else {
                sample((wa * au + wb * bu + wd * du) / area, (wa * av + wb * bv + wd * dv) / area)
            }
            // Source alpha is the vertex alpha times the texel alpha, each in 0 to 1. For example,
            // 255 and 128 give about 0.5.
            val sa = mix(c[a], c[b], c[d], wa, wb, wd, area, 24) / 255f * (t ushr 24) / 255f
            if (sa <= 0f) continue
            // Target pixels are four bytes each, stored row by row.
            val o = (y * w + x) * 4
            val da = (px[o + 3].toInt() and 0xFF) / 255f
            if (erasing) {
                // Erasing only scales the destination alpha by the inverse source alpha.
                px[o + 3] = (da * (1f - sa) * 255f + 0.5f).toInt().toByte()
            } else {
            // Source-over in straight alpha: colors are blended premultiplied, then divided by
            // outA, which is above zero because sa is.
            val outA = sa + da * (1f - sa)
            for (ch in 0..2) {
                // A mask target gets sa in every channel. Otherwise the color is multiplied by sa
                // unless it is already premultiplied.
                val s = if (mask) sa
                    else mix(c[a], c[b], c[d], wa, wb, wd, area, 16 - ch * 8) / 255f *
                        ((t ushr (ch * 8)) and 0xFF) / 255f * (if (premultiplied) 1f else sa)
                val dc = (px[o + ch].toInt() and 0xFF) / 255f * da
                px[o + ch] = ((s + dc * (1f - sa)) / outA * 255f + 0.5f).toInt().coerceIn(0, 255).toByte()
            }
            px[o + 3] = (outA * 255f + 0.5f).toInt().toByte()
            }
        }
    }

    // Samples the bound texture at normalized coordinates, nearest or bilinear.
    private fun sample(u: Float, v: Float): Int {
        if (texNearest) {
            return texel(floor(u * texW).toInt(), floor(v * texH).toInt())
        }
        // The offset is measured from texel centers. For example, u 0.5 on width 4 gives fx 1.5,
        // which blends texels 1 and 2 equally.
        val fx = u * texW - 0.5f
        val fy = v * texH - 0.5f
        val x0 = floor(fx).toInt()
        val y0 = floor(fy).toInt()
        val tx = fx - x0
        val ty = fy - y0
        val c00 = texel(x0, y0); val c10 = texel(x0 + 1, y0)
        val c01 = texel(x0, y0 + 1); val c11 = texel(x0 + 1, y0 + 1)
        var out = 0
        var sh = 0
        // Each of the four 8-bit channels is interpolated separately and repacked at the same
        // shift.
        while (sh <= 24) {
            val top = lerp(c00, c10, sh, tx)
            val bot = lerp(c01, c11, sh, tx)
            out = out or (((top + (bot - top) * ty) + 0.5f).toInt() shl sh)
            sh += 8
        }
        return out
    }

    private fun lerp(a: Int, b: Int, sh: Int, t: Float): Float {
        val ca = (a ushr sh) and 0xFF
        return ca + (((b ushr sh) and 0xFF) - ca) * t
    }

    private fun texel(x: Int, y: Int): Int {
        // Coordinates are clamped, so samples outside 0 to 1 repeat the border texels.
        val i = y.coerceIn(0, texH - 1) * texW + x.coerceIn(0, texW - 1)
        val page = texPage
        if (page != null) return page[i]
        val p = texBytes
        // Bitmap texels are packed like glyph page texels: byte 3 goes in the top (alpha) byte and
        // byte 0 in the lowest.
        return ((p[i * 4 + 3].toInt() and 0xFF) shl 24) or ((p[i * 4 + 2].toInt() and 0xFF) shl 16) or
            ((p[i * 4 + 1].toInt() and 0xFF) shl 8) or (p[i * 4].toInt() and 0xFF)
    }

    /**
     * The three weights sum to area, so the result stays within 0 to 255.
     */
    private fun mix(ca: Int, cb: Int, cd: Int, wa: Float, wb: Float, wd: Float, area: Float, sh: Int): Float =
        (wa * ((ca ushr sh) and 0xFF) + wb * ((cb ushr sh) and 0xFF) + wd * ((cd ushr sh) and 0xFF)) / area

    private fun topLeft(dx: Float, dy: Float) = dy < 0f || (dy == 0f && dx > 0f)

    private fun edge(v: FloatArray, i: Int, j: Int, x: Float, y: Float): Float {
        val ax = v[i * 4]; val ay = v[i * 4 + 1]
        val bx = v[j * 4]; val by = v[j * 4 + 1]
        // Canonical endpoint order: the edge value is exactly antisymmetric under endpoint swap,
        // so two triangles sharing an edge agree on it exactly.
        val flip = ax < bx || (ax == bx && ay < by)
        return if (flip) (bx - ax) * (y - ay) - (by - ay) * (x - ax)
        else -((ax - bx) * (y - by) - (ay - by) * (x - bx))
    }
}
