package org.melmevik.compose.render

/**
 * The drawing surface every node, paragraph and canvas draws through. Colours are ARGB ints and
 * are multiplied by the current layer alpha; coordinates are local units mapped by the current
 * transform. Caps: 0 butt, 1 round, 2 square. Joins: 1 round, anything else a miter.
 */
public interface PolyRenderer {
    public fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float)

    public fun rectWithHole(
        x: Float, y: Float, w: Float, h: Float,
        holeX: Float, holeY: Float, holeW: Float, holeH: Float, holeRadius: Float,
        color: Int,
    )

    public fun rectGradient(x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, radius: Float)

    public fun rectStroke(x: Float, y: Float, w: Float, h: Float, color: Int, strokeWidth: Float, radius: Float)

    public fun rectStrokeGradient(x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, strokeWidth: Float, radius: Float)

    public fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, strokeWidth: Float)

    public fun fillPath(path: PolyPath, color: Int)

    public fun fillPathGradient(path: PolyPath, x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient)

    public fun strokePolyline(points: FloatArray, closed: Boolean, color: Int, strokeWidth: Float, cap: Int, join: Int)

    public fun strokePolylineGradient(
        points: FloatArray, closed: Boolean, x: Float, y: Float, w: Float, h: Float,
        gradient: PolyGradient, strokeWidth: Float, cap: Int, join: Int,
    )

    public fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont)

    public fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont, letterSpacing: Float)

    /** [skewX] shears the glyphs; 0.25 is the fake italic. */
    public fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont, letterSpacing: Float, skewX: Float)

    /** [width] is the outline radius in local units. */
    public fun textOutline(text: String, x: Float, y: Float, color: Int, font: PolyFont, width: Float)

    public fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float)

    public fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float)

    /** Minecraft text whose colour is read through [color] each time it is drawn. */
    public fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float) {
        live { mcText(text, x, y, color(), shadow, scale) }
    }

    public fun image(
        bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float,
        u0: Float, v0: Float, u1: Float, v1: Float, tint: Int,
        filterQuality: FilterQuality = FilterQuality.Low,
    )

    /** The whole bitmap, untinted. */
    public fun image(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, filterQuality: FilterQuality) {
        image(bitmap, x, y, w, h, 0f, 0f, 1f, 1f, -1, filterQuality)
    }

    public fun shadow(x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow)

    public fun shadowWithHole(
        x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow,
        holeX: Float, holeY: Float, holeW: Float, holeH: Float, holeRadius: Float,
    )

    public fun save()

    public fun restore()

    public fun saveLayerAlpha(alpha: Float)

    /** Pushes a fade mask over what is drawn until the matching [restore]. */
    public fun saveLayerFade(fade: PolyFade)

    public fun translate(dx: Float, dy: Float)

    public fun scale(sx: Float, sy: Float)

    public fun rotate(degrees: Float)

    public fun animatedScale(sx: Float, sy: Float)

    /** (sx, sy, tx, ty) of the current transform, or null under rotation. */
    public fun deviceTransform(): FloatArray?

    public fun clipRect(x: Float, y: Float, w: Float, h: Float)

    public fun clipRRect(x: Float, y: Float, w: Float, h: Float, radius: Float)

    /** Clips to a polygon; by default to the bounding box of its points. */
    public fun clipPolygon(points: FloatArray) {
        if (points.size < 2) return
        var l = points[0]; var t = points[1]; var r = l; var b = t
        for (i in 2 until points.size - 1 step 2) {
            l = minOf(l, points[i]); r = maxOf(r, points[i])
            t = minOf(t, points[i + 1]); b = maxOf(b, points[i + 1])
        }
        clipRect(l, t, r - l, b - t)
    }

    public fun clipOutRect(x: Float, y: Float, w: Float, h: Float)

    /** Runs [draw] at draw time, so values it reads are current for each frame. */
    public fun live(draw: PolyRenderer.() -> Unit)
}
