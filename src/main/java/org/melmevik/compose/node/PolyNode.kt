package org.melmevik.compose.node

import org.melmevik.compose.layout.PolyLayoutStyle
import org.melmevik.compose.render.CapturingRenderer
import org.melmevik.compose.render.RenderContext

open class PolyNode {
    val children = mutableListOf<PolyNode>()
    val style = PolyLayoutStyle()

    var parent: PolyNode? = null

    // Bounds used when drawing this node.
    var x = 0f
    var y = 0f
    var width = 0f
    var height = 0f

    /**
     * Last captured decoration (background + border), replayed while its bounds, colours
     * and the renderer state are unchanged. Only used with a [CapturingRenderer].
     */
    private class Decoration(
        val x: Float, val y: Float, val w: Float, val h: Float, val radius: Float,
        val bg: Int, val border: Int, val stroke: Float,
        val key: Any, val captured: Any,
    )

    private var decoration: Decoration? = null

    /**
     * Default implementation does nothing and keeps existing style width/height.
     * Subclasses such as [McTextNode] override it to size themselves from their content.
     */
    open fun measureContent() {}

    open fun render(ctx: RenderContext) {
        val s = style
        decorate(ctx)
        if (s.clipToBounds) {
            ctx.save()
            if (s.radius > 0f) ctx.clipRRect(x, y, width, height, s.radius)
            else ctx.clipRect(x, y, width, height)
        }
        for (child in children) {
            // Fading children are drawn through a live callback so the changing alpha
            // is read at draw time; fully transparent children are skipped.
            val fade = child.style.fade
            if (fade == null) {
                child.render(ctx)
            } else {
                // fade() is read each time the callback runs; an alpha of zero skips the child and
                // its layer entirely.
                ctx.live {
                    val fa = fade()
                    if (fa > 0f) {
                        it.saveLayerAlpha(fa)
                        child.render(it)
                        it.restore()
                    }
                }
            }
        }
        // Closes the save opened for clipping above, after all children are drawn.
        if (s.clipToBounds) ctx.restore()
    }

    /**
     * Draws the background + border, with a node-local cache: the captured decoration is
     * replayed while position, size, colours and renderer state are unchanged.
     */
    private fun decorate(ctx: RenderContext) {
        val s = style
        val bg = s.background
        val border = s.borderColor
        val stroke = s.borderWidth

        // Chroma colours are resolved in a live callback each frame instead of being cached.
        if (bg.chroma || (stroke > 0f && border.chroma)) {
            // Bounds are captured as locals for the same reason as the colour: the callback must
            // use this frame's values.
            val bx = x; val by = y; val bw = width; val bh = height; val r = s.radius
            // The border colour is zeroed when there is no stroke, matching the cached path.
            ctx.live { drawDecoration(it, bx, by, bw, bh, r, bg.argb, if (stroke > 0f) border.argb else 0, stroke) }
            return
        }

        val bgArgb = bg.argb
        val borderArgb = if (stroke > 0f) border.argb else 0
        // The top byte is alpha, e.g. 0x00FFFFFF gives 0; nothing visible means nothing to draw or
        // cache.
        if ((bgArgb ushr 24) == 0 && (borderArgb ushr 24) == 0) return

        // Caching needs both cacheNodes and a CapturingRenderer; otherwise the decoration is
        // redrawn every frame.
        val renderer = if (ctx.cacheNodes) ctx.renderer as? CapturingRenderer else null
        if (renderer == null) {
            // no capturing renderer — draw directly
            drawDecoration(ctx, x, y, width, height, s.radius, bgArgb, borderArgb, stroke)
            return
        }

        // Replay only if every drawn input matches and the renderer still accepts the capture.
        val cached = decoration
        if (
            cached != null &&
            cached.x == x && cached.y == y && cached.w == width && cached.h == height &&
            cached.radius == s.radius && cached.bg == bgArgb && cached.border == borderArgb &&
            cached.stroke == stroke &&
            renderer.sameState(cached.key) && renderer.valid(cached.captured)
        ) {
            renderer.append(cached.captured)   // replay the captured decoration
            return
        }

        // first draw or something changed → draw & re-capture
        val key = renderer.stateKey()
        val mark = renderer.mark()
        drawDecoration(ctx, x, y, width, height, s.radius, bgArgb, borderArgb, stroke)
        decoration = Decoration(x, y, width, height, s.radius, bgArgb, borderArgb, stroke, key, renderer.since(mark))
    }
}

/** Paints a decoration's fill and stroke — shared by the cached and live paths. */
internal fun drawDecoration(
    ctx: RenderContext, x: Float, y: Float, w: Float, h: Float, radius: Float,
    bg: Int, border: Int, stroke: Float,
) {
    // Each part is skipped when its alpha byte is zero; a non-positive stroke skips the border.
    if ((bg ushr 24) != 0) ctx.renderer.rect(x, y, w, h, bg, radius)
    if (stroke > 0f && (border ushr 24) != 0) ctx.renderer.rectStroke(x, y, w, h, border, stroke, radius)
}
