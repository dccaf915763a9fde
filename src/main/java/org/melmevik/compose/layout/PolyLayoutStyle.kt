package org.melmevik.compose.layout

import org.melmevik.compose.render.PolyColor

/** A node's size on one axis: fixed pixels, or wrapped around its in-flow children. */
sealed class PolySize {
    data class Px(val value: Float) : PolySize()
    object Wrap : PolySize()
}

val Int.px: PolySize get() = PolySize.Px(toFloat())

data class PolyInsets(val left: Float = 0f, val top: Float = 0f, val right: Float = 0f, val bottom: Float = 0f)

/** Where a child sits in its parent's content box on the axes the parent's layout leaves free. */
enum class PolyAlign { TopLeft, Top, TopRight, Left, Center, Right, BottomLeft, Bottom, BottomRight }

/** [Relative] nodes are in the flow, shifted by x and y; [Absolute] ones sit at x, y in the parent. */
enum class PolyPositionMode { Relative, Absolute }

/** How a node places its children: all at the content origin, left to right, or top to bottom. */
enum class PolyLayoutType { Stack, Row, Column }

/** The mutable layout and decoration of one node, written by [org.melmevik.compose.composables.PolyModifier]. */
class PolyLayoutStyle {
    var width: PolySize = PolySize.Wrap
    var height: PolySize = PolySize.Wrap
    var align: PolyAlign = PolyAlign.TopLeft
    var padding: PolyInsets = PolyInsets()
    var margin: PolyInsets = PolyInsets()
    var positionMode: PolyPositionMode = PolyPositionMode.Relative
    var x: Float = 0f
    var y: Float = 0f
    var background: PolyColor = PolyColor.TRANSPARENT
    var radius: Float = 0f
    var borderColor: PolyColor = PolyColor.TRANSPARENT
    var borderWidth: Float = 0f
    var clipToBounds: Boolean = false
    var alpha: Float = 1f
    var fade: (() -> Float)? = null
    var tag: Any? = null
    var layoutType: PolyLayoutType = PolyLayoutType.Stack
    var gap: Float = 0f
}
