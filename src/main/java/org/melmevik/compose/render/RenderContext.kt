/*
 * Gives nodes a drawing context over a PolyRenderer. Most calls pass straight to the renderer.
 * rect and rectStroke with a chroma PolyColor go through live, so the colour's argb is read each
 * time the draw runs, not once when the call is made. live gives its block a RenderContext over
 * whichever renderer actually runs it, and carries cacheNodes over.
 */
package org.melmevik.compose.render

/**
 * What a node renders into: the [renderer], whether nodes may cache captured draws
 * ([cacheNodes]), and [live] callbacks that read their values at draw time.
 */
public class RenderContext(
    public val renderer: PolyRenderer,
    public val cacheNodes: Boolean = false,
) {
    /** Runs [block] at draw time with a context over the renderer that draws it. */
    public fun live(block: (RenderContext) -> Unit) {
        // If the renderer running the callback is this context's own, this context is reused. Any
        // other renderer gets a new context with the same cacheNodes flag, so calls made inside
        // the block reach the renderer that is drawing.
        renderer.live { block(if (this === renderer) this@RenderContext else RenderContext(this, cacheNodes)) }
    }

    public fun rect(x: Float, y: Float, w: Float, h: Float, color: PolyColor, radius: Float) {
        // A chroma colour's argb shifts with the clock, so it is read inside live. A plain colour
        // is read once here, because its argb is just its base value.
        if (color.chroma) live { it.renderer.rect(x, y, w, h, color.argb, radius) }
        else renderer.rect(x, y, w, h, color.argb, radius)
    }

    public fun rectStroke(x: Float, y: Float, w: Float, h: Float, color: PolyColor, strokeWidth: Float, radius: Float) {
        if (color.chroma) live { it.renderer.rectStroke(x, y, w, h, color.argb, strokeWidth, radius) }
        else renderer.rectStroke(x, y, w, h, color.argb, strokeWidth, radius)
    }

    public fun image(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, filterQuality: FilterQuality = FilterQuality.Low) {
        renderer.image(bitmap, x, y, w, h, filterQuality)
    }

    public fun save(): Unit = renderer.save()

    public fun restore(): Unit = renderer.restore()

    public fun clipRect(x: Float, y: Float, w: Float, h: Float): Unit = renderer.clipRect(x, y, w, h)

    public fun clipRRect(x: Float, y: Float, w: Float, h: Float, radius: Float): Unit = renderer.clipRRect(x, y, w, h, radius)

    public fun saveLayerAlpha(alpha: Float): Unit = renderer.saveLayerAlpha(alpha)

    public fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float): Unit =
        renderer.mcText(text, x, y, color, shadow, scale)

    public fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float): Unit =
        renderer.mcTextOutline(text, x, y, color, outlineColor, scale)

    public fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float): Unit =
        renderer.mcTextLive(text, x, y, color, shadow, scale)
}
