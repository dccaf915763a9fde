package org.melmevik.compose.node

import org.melmevik.compose.layout.PolySize
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext

class McTextNode : PolyNode() {
    var text = ""
    var color: PolyColor = PolyColor.WHITE

    /** Drop shadow. Ignored when [outlineColor] is set (outline is used instead). */
    var shadow = true

    /** Text scale factor (1 = vanilla size). */
    var scale = 1f

    /** Solid outline color, rendered around the glyphs. */
    var outlineColor: PolyColor? = null

    /** When set, read on each measure so the text can track mutable state without recomposing. */
    var textProvider: (() -> String)? = null

    /** Font revision seen at last measure — used to notice when the Minecraft font
     *  changes so cached sizes are recomputed. -1 = never. */
    private var measuredFonts = -1

    override fun measureContent() {
        // The provider takes precedence over text, and its result is written back into text.
        val live = textProvider?.invoke() ?: text
        // Re-measure when the text or the Minecraft font changed since last measure.
        if (live != text || measuredFonts != FontManager.revision) {
            text = live
            remeasure()
        }
    }

    /** Recomputes width/height from the current [text] and the active Minecraft font. */
    fun remeasure() {
        // Recorded before measuring so the next measureContent skips work until the font revision
        // changes.
        measuredFonts = FontManager.revision
        // lines() always returns at least one element, so maxOf cannot fail; empty text measures
        // as one empty line.
        val lines = text.lines()
        style.width = PolySize.Px(lines.maxOf { McFontQueue.measureTextWidth(it, scale) })
        style.height = PolySize.Px(McFontQueue.measureBlockHeight(lines.size, scale))
    }

    override fun render(ctx: RenderContext) {
        val col = color
        val out = outlineColor

        // Chroma colours are resolved at draw time rather than captured:
        //  - no outline → mcTextLive reads the colour through a callback;
        //  - outline present → the whole outlined draw goes through a live callback.
        // Non-chroma text is drawn directly.
        if (col.chroma && out == null) {
            // The outline is null here, so the shadow is honoured.
            ctx.mcTextLive(text, x, y, { col.argb }, shadow, scale)
        } else if (!col.chroma && (out == null || !out.chroma)) {
            // Neither colour is chroma, so values captured now stay correct.
            draw(ctx, text, x, y, col, out, shadow, scale)
        } else {
            // Snapshot of the current state; the callback must draw this frame's text and position
            // even if fields change later.
            val t = text
            val px = x
            val py = y
            val sh = shadow
            val sc = scale
            ctx.live { draw(it, t, px, py, col, out, sh, sc) }
        }
    }

    private fun draw(
        ctx: RenderContext,
        text: String,
        x: Float,
        y: Float,
        color: PolyColor,
        outline: PolyColor?,
        shadow: Boolean,
        scale: Float,
    ) {
        // An outline replaces the shadow, so shadow is not passed here.
        if (outline != null) {
            ctx.mcTextOutline(text, x, y, color.argb, outline.argb, scale)
        } else {
            ctx.mcText(text, x, y, color.argb, shadow, scale)
        }
    }
}
