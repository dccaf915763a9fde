package org.melmevik.compose.node

import org.melmevik.compose.render.RenderContext

/**
 * A node whose content is drawn by a user-supplied lambda, called with the [RenderContext]
 * and the node's bounds.
 */
class CanvasNode : PolyNode() {
    /** Paints the canvas. `null` draws nothing. */
    var onDraw: ((RenderContext, x: Float, y: Float, width: Float, height: Float) -> Unit)? = null

    /** When true, [onDraw] runs through [RenderContext.live] with the bounds captured at render time. */
    var live: Boolean = false

    override fun render(ctx: RenderContext) {
        val draw = onDraw ?: return
        if (!live) {
            draw(ctx, x, y, width, height)
            return
        }
        // Bounds are copied into locals so the live callback draws at this render's position, not
        // at whatever the node's fields hold when it runs.
        val px = x
        val py = y
        val w = width
        val h = height
        ctx.live { draw(it, px, py, w, h) }
    }
}
