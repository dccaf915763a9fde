package org.melmevik.compose.render

import kotlin.math.max
import kotlin.math.min

abstract class PolyTessellator protected constructor() : PolyRenderer {
    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)

    // UV mapping used while a gradient fill is being emitted, or null for flat fills.
    private var shading: ((Float, Float, FloatArray) -> Unit)? = null

    // ---- PolyTessellator: opaque-filled-rect-with-hole --------------------------------------------
    //
    // Fills the rect minus a rounded hole in one batch: solid bands between the outer rect and the
    // hole, plus soft edges that fade to transparent along the outer rect and around the hole.
    // An empty rect draws nothing; an empty hole or one that misses the rect falls back to [rect].
    override fun rectWithHole(
        x: Float, y: Float, w: Float, h: Float,
        holeX: Float, holeY: Float, holeW: Float, holeH: Float, holeRadius: Float,
        color: Int,
    ) {
        beginDraw()
        if (w <= 0f || h <= 0f) return
        if (holeW <= 0f || holeH <= 0f
            || holeX >= x + w || holeY >= y + h || holeX + holeW <= x || holeY + holeH <= y
        ) {
            rect(x, y, w, h, color, 0f)
            return
        }
        // The empty-hole fallback above goes through rect with the raw color; only this path
        // applies the state alpha here.
        val c = mulAlpha(color, state.alpha)
        if (((c ushr 24) and 0xFF) == 0) return

        // Local-unit margin that maps to about two pixels, e.g. a scale of 2 gives 1 unit.
        val hi = 2f / scaleAvg()          // margin of about two pixels around the hole
        val l = min(x, holeX - hi); val t = min(y, holeY - hi)
        val r = max(x + w, holeX + holeW + hi); val b = max(y + h, holeY + holeH + hi)

        // The outer ring grows past the hole by the margin; clip back to the rect if it pokes out.
        val clipped = l < x || t < y || r > x + w || b > y + h
        // Paired with the restore at the end; the clip is pushed only when the grown bounds leave
        // the rect.
        if (clipped) { save(); clipRect(x, y, w, h) }

        val qp = FloatArray(8)
        // Corners run (l,t), (r,t), (r,b), (l,b), so outer corner j is followed by corner j + 1
        // mod 4.
        qp[0] = l; qp[1] = t; qp[2] = r; qp[3] = t; qp[4] = r; qp[5] = b; qp[6] = l; qp[7] = b
        transformInPlace(qp)
        val outer = qp
        val hole = rrectPoints(holeX, holeY, holeW, holeH, holeRadius)
        val hcount = hole.size / 2
        val per = hcount / 4                          // 4 equal arcs: lobe j = [j*per, (j+1)*per]
        // Winding is measured after the transform, since a mirroring transform reverses it; the
        // hole is offset with the opposite sign.
        val sign = if (signedArea(outer, 4) > 0f) 1f else -1f
        val oInner = FloatArray(8)
        val oOuter = FloatArray(8)
        val hInner = FloatArray(hcount * 2)
        val hOuter = FloatArray(hcount * 2)
        offsetPolygon(outer, 4, sign, oInner, oOuter)
        offsetPolygon(hole, hcount, -sign, hInner, hOuter)
        begin(whitePage(), false)
        // Half a texel on a 256-texel page, so every vertex samples inside one texel.
        val wuv = 0.5f / 256
        // `c` with its alpha cleared, used on the edges that fade out.
        val a11Rgb = c and 0xFFFFFF
        for (j in 0 until 4) {
            val b0 = j * per
            // Corner 3 wraps to corner 0, and its arc ends at hole point 0.
            val next = (j + 1) % 4
            val b1 = next * per
            // Solid bands from outer corner j to the hole points of its arc.
            repeat(per - 1) { i ->
                rectWithHole(wuv, oInner, j, c, hInner, b0 + i, c, hInner, b0 + i + 1, c, hInner, b0 + i + 1, c)
            }
            // Closing quad from the arc's last point across to the next arc's first point and the
            // next outer corner.
            rectWithHole(wuv, oInner, j, c, hInner, b0 + per - 1, c, hInner, b1, c, oInner, next, c)
            // Soft edge along the outer rect: fades from `c` to transparent.
            rectWithHole(wuv, oInner, j, c, oOuter, j, a11Rgb, oOuter, next, a11Rgb, oInner, next, c)
        }
        // Soft edge around the hole: fades from `c` to transparent.
        for (i in 0 until hcount) {
            // The last hole point joins back to point 0 to close the ring.
            val i1 = (i + 1) % hcount
            rectWithHole(wuv, hInner, i, c, hOuter, i, a11Rgb, hOuter, i1, a11Rgb, hInner, i1, c)
        }
        if (clipped) restore()
    }

    // ---- PolyTessellator: gradient fills ----------------------------------------------------------
    override fun rectGradient(x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, radius: Float) {
        beginDraw()
        // shaded skips the block for an empty box or when cpuOnly is set.
        shaded(gradient, x, y, w, h) {
            // Fills the polygon, dropping enclosing rounded clips that already contain its box.
            fun unclipped(ux: Float, uy: Float, uw: Float, uh: Float, uradius: Float, poly: FloatArray) {
                val rclip = state.rclip
                if (rclip == null) {
                    fillPolygonPx(poly, poly.size / 2, -1, true)
                } else if (state.rot == null) {
                    val b = boxPx(ux, uy, uw, uh, uradius)
                    var c: RClip? = rclip
                    while (c != null) {
                        val k = c.box
                        val e = 0.001f
                        // Climbs past clips that are rounded rects containing the box, with radii
                        // no smaller than its own, within 0.001 px; stops at the first that is
                        // not.
                        if (!c.rrect || b[0] < k[0] - e || b[1] < k[1] - e || b[2] > k[2] + e
                            || b[3] > k[3] + e || b[4] < k[4] - e || b[5] < k[5] - e
                        ) {
                            break
                        }
                        c = c.parent
                    }
                    // The skipped clips are dropped only for this fill; finally puts the chain
                    // back.
                    state.rclip = c
                    try {
                        fillPolygonPx(poly, poly.size / 2, -1, true)
                    } finally {
                        state.rclip = rclip
                    }
                } else {
                    fillPolygonPx(poly, poly.size / 2, -1, true)
                }
            }

            val saved = state.rclip
            // Needs an axis-aligned, positive scale; the negated tests also reject NaN scales.
            if (saved != null && state.rot == null && !(state.sx <= 0f) && !(state.sy <= 0f)) {
                val b = boxPx(x, y, w, h, radius)
                val k = saved.box
                val e = 0.001f
                // The box encloses the whole clip with radii no larger, so the clip shape is all
                // that shows.
                val covers = b[0] <= k[0] + e && b[1] <= k[1] + e && b[2] >= k[2] - e
                    && b[3] >= k[3] - e && b[4] <= k[4] + e && b[5] <= k[5] + e
                val sf = saved.safe
                val safe = b[0] >= sf[0] && b[1] >= sf[1] && b[2] <= sf[2] && b[3] <= sf[3]
                    || b[0] >= sf[4] && b[1] >= sf[5] && b[2] <= sf[6] && b[3] <= sf[7]
                // Draws its own rounded rect unless the clip edge is needed: when the box covers
                // the clip, or it lies in neither safe rect and both radii are at most half a
                // pixel.
                if (!covers && (safe || b[4] > 0.5f || b[5] > 0.5f)) {
                    unclipped(x, y, w, h, radius, rrectPoints(x, y, w, h, radius))
                } else {
                    // Fill the clip's own edge polygon (cut to the box) instead of the rounded rect.
                    val poly = if (covers) saved.edge else clipToBox(saved.edge, b[0], b[1], b[2], b[3])
                    // Under three points there is no area to fill.
                    if (poly.size >= 6) {
                        state.rclip = saved.parent
                        try {
                            unclipped(
                                (k[0] - state.tx) / state.sx,
                                (k[1] - state.ty) / state.sy,
                                (k[2] - k[0]) / state.sx,
                                (k[3] - k[1]) / state.sy,
                                k[4] / state.sx,
                                poly,
                            )
                        } finally {
                            state.rclip = saved
                        }
                    }
                }
            } else {
                unclipped(x, y, w, h, radius, rrectPoints(x, y, w, h, radius))
            }
        }
    }

    private fun shaded(gradient: PolyGradient, x: Float, y: Float, w: Float, h: Float, draw: () -> Unit) {
        if (w <= 0f || h <= 0f) return
        val s = state
        val tex: PolyBitmap
        val uv: (Float, Float, FloatArray) -> Unit
        if (gradient.linear) {
            tex = ramp(gradient)
            // Captures the state object current at this call.
            uv = { fx, fy, out -> linearUv(gradient, s, x, y, w, h, fx, fy, out) }
        } else {
            tex = boxRaster(gradient, w / h)
            uv = { fx, fy, out -> boxUv(s, x, w, y, h, fx, fy, out) }
        }
        if (cpuOnly) return
        // Linear gradients that leave the ramp's range get their own texture instead of an atlas slot.
        val g = if (gradient.linear && !inRamp(gradient, x, y, w, h)) null else PolyGlyphPage.bitmap(tex)
        val page = g?.page ?: bitmapTexture(tex)
        begin(page, false)
        shading = if (g == null) uv else { fx, fy, out -> glyphUv(uv, g, fx, fy, out) }
        try {
            draw()
        } finally {
            // Cleared even if draw throws, so later flat fills get no gradient UVs.
            shading = null
        }
    }

    // True when all four corners of the box map into the ramp, within one 8-bit step.
    private fun inRamp(g: PolyGradient, x: Float, y: Float, w: Float, h: Float): Boolean {
        for (i in 0 until 4) {
            // i = 0..3 gives (x,y), (x+w,y), (x,y+h), (x+w,y+h).
            val t = g.position(if (i and 1 == 0) x else x + w, if (i < 2) y else y + h, x, y, w, h)
            if (t < -0.003921569f || t > 1.0039216f) return false
        }
        return true
    }

    override fun rectStroke(x: Float, y: Float, w: Float, h: Float, color: Int, strokeWidth: Float, radius: Float) {
        stroke(x, y, w, h, color, strokeWidth, radius, shade = null)
    }

    override fun rectStrokeGradient(x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, strokeWidth: Float, radius: Float) {
        val sx = state.sx
        val sy = state.sy
        val tx = state.tx
        val ty = state.ty
        // Base color is the ramp start; each point is mapped back to local units by the scale and
        // offset read above.
        stroke(x, y, w, h, gradient.sample(0f), strokeWidth, radius, !gradient.affine) { px, py ->
            val mix = gradient.position((px - tx) / sx, (py - ty) / sy, x, y, w, h)
            gradient.sample(mix)
        }
    }
}
