package org.melmevik.compose.layout

import org.melmevik.compose.node.PolyNode

/**
 * Gives every node absolute x, y, width and height: one measure pass bottom-up, one place pass
 * top-down. No constraints solver, no weights, no wrapping.
 */
object PolyLayoutEngine {
    fun layout(root: PolyNode, parentWidth: Float, parentHeight: Float) {
        measure(root)
        // The root takes the whole parent, whatever its own style says.
        root.x = 0f
        root.y = 0f
        root.width = parentWidth
        root.height = parentHeight
        place(root)
    }

    /** Sizes [node] and its subtree: Px as given, Wrap around the in-flow children plus padding. */
    private fun measure(node: PolyNode) {
        node.measureContent()
        val s = node.style
        var w = 0f
        var h = 0f
        var inFlow = 0
        for (c in node.children) {
            measure(c)
            // Absolute children sit out of the flow and take no room.
            if (c.style.positionMode == PolyPositionMode.Absolute) continue
            val m = c.style.margin
            val cw = c.width + m.left + m.right
            val ch = c.height + m.top + m.bottom
            when (s.layoutType) {
                PolyLayoutType.Row -> { w += cw; h = maxOf(h, ch) }
                PolyLayoutType.Column -> { w = maxOf(w, cw); h += ch }
                PolyLayoutType.Stack -> { w = maxOf(w, cw); h = maxOf(h, ch) }
            }
            inFlow++
        }
        // Gaps only fall between children: n children have n - 1 of them.
        if (inFlow > 1) when (s.layoutType) {
            PolyLayoutType.Row -> w += s.gap * (inFlow - 1)
            PolyLayoutType.Column -> h += s.gap * (inFlow - 1)
            PolyLayoutType.Stack -> {}
        }
        val p = s.padding
        node.width = (s.width as? PolySize.Px)?.value ?: (w + p.left + p.right)
        node.height = (s.height as? PolySize.Px)?.value ?: (h + p.top + p.bottom)
    }

    /** Places the children of [node] inside its content box, then their subtrees. */
    private fun place(node: PolyNode) {
        val s = node.style
        val p = s.padding
        val cx = node.x + p.left
        val cy = node.y + p.top
        val cw = node.width - p.left - p.right
        val ch = node.height - p.top - p.bottom
        // Running offset along the row or column.
        var along = 0f
        for (c in node.children) {
            val cs = c.style
            if (cs.positionMode == PolyPositionMode.Absolute) {
                c.x = cx + cs.x
                c.y = cy + cs.y
            } else {
                val m = cs.margin
                val ow = c.width + m.left + m.right
                val oh = c.height + m.top + m.bottom
                // Align on the free axes: 0 start, 0.5 centre, 1 end of the leftover room.
                val ax = cx + m.left + (cw - ow) * alignX(cs.align)
                val ay = cy + m.top + (ch - oh) * alignY(cs.align)
                when (s.layoutType) {
                    PolyLayoutType.Row -> { c.x = cx + along + m.left; c.y = ay; along += ow + s.gap }
                    PolyLayoutType.Column -> { c.x = ax; c.y = cy + along + m.top; along += oh + s.gap }
                    PolyLayoutType.Stack -> { c.x = ax; c.y = ay }
                }
                // Relative nodes keep their flow room and are only drawn shifted.
                c.x += cs.x
                c.y += cs.y
            }
            place(c)
        }
    }

    private fun alignX(a: PolyAlign): Float = when (a) {
        PolyAlign.TopLeft, PolyAlign.Left, PolyAlign.BottomLeft -> 0f
        PolyAlign.Top, PolyAlign.Center, PolyAlign.Bottom -> 0.5f
        PolyAlign.TopRight, PolyAlign.Right, PolyAlign.BottomRight -> 1f
    }

    private fun alignY(a: PolyAlign): Float = when (a) {
        PolyAlign.TopLeft, PolyAlign.Top, PolyAlign.TopRight -> 0f
        PolyAlign.Left, PolyAlign.Center, PolyAlign.Right -> 0.5f
        PolyAlign.BottomLeft, PolyAlign.Bottom, PolyAlign.BottomRight -> 1f
    }
}
