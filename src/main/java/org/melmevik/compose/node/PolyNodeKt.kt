@file:JvmName("PolyNodeKt")

package org.melmevik.compose.node

import org.melmevik.compose.render.RenderContext

/** Paints a decoration's fill and stroke — shared by the cached and live paths. */
internal fun drawDecoration(
    ctx: RenderContext, x: Float, y: Float, w: Float, h: Float, radius: Float,
    bg: Int, border: Int, stroke: Float,
) {
    // Each part is skipped when its alpha byte is zero; a non-positive stroke skips the border.
    if ((bg ushr 24) != 0) ctx.renderer.rect(x, y, w, h, bg, radius)
    if (stroke > 0f && (border ushr 24) != 0) ctx.renderer.rectStroke(x, y, w, h, border, stroke, radius)
}
