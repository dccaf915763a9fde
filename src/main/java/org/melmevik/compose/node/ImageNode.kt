/*
 * Draws a bitmap scaled to the node's bounds over an optional background, optionally clipped to a
 * plain or rounded rectangle, with any border stroked last above the image.
 */
package org.melmevik.compose.node

import org.melmevik.compose.layout.px
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.RenderContext

class ImageNode(private val image: PolyBitmap) : PolyNode() {
    /** Re-reads the bitmap's size and applies it as fixed dimensions. */
    fun remeasure() {
        style.width = image.width.px
        style.height = image.height.px
    }

    override fun render(ctx: RenderContext) {
        val s = style
        if (s.background.alpha > 0) ctx.rect(x, y, width, height, s.background, s.radius)
        if (s.clipToBounds) {
            // Saved only when clipping and matched by the restore after the image, so the border
            // stroke is drawn unclipped.
            ctx.save()
            if (s.radius > 0f) ctx.clipRRect(x, y, width, height, s.radius) else ctx.clipRect(x, y, width, height)
        }
        ctx.image(image, x, y, width, height)
        if (s.clipToBounds) ctx.restore()
        if (s.borderWidth > 0f && s.borderColor.alpha > 0) ctx.rectStroke(x, y, width, height, s.borderColor, s.borderWidth, s.radius)
    }
}
