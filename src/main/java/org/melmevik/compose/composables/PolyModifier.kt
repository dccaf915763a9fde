package org.melmevik.compose.composables

import org.melmevik.compose.layout.PolyAlign
import org.melmevik.compose.layout.PolyInsets
import org.melmevik.compose.layout.PolyLayoutStyle
import org.melmevik.compose.layout.PolyPositionMode
import org.melmevik.compose.layout.PolySize
import org.melmevik.compose.render.PolyColor

/**
 * Mutates the runtime [PolyLayoutStyle] of a composable.
 *
 * Modifiers are chained with [then] and applied to a style with [applyTo].
 */
open class PolyModifier internal constructor(internal val block: PolyLayoutStyle.() -> Unit) {

    /** Chains another modifier: first this one, then [other]. */
    fun then(other: PolyModifier): PolyModifier = PolyModifier {
        // Where both set the same field, other's value wins.
        block()
        other.block(this)
    }

    /** Applies this modifier's configuration onto [style]. */
    fun applyTo(style: PolyLayoutStyle) {
        // Only layout type and gap survive; other fields return to defaults so earlier settings
        // don't linger.
        val lt = style.layoutType
        val g = style.gap
        // Reset everything except the layout type and gap before applying the block.
        style.width = PolySize.Wrap
        style.height = PolySize.Wrap
        style.align = PolyAlign.TopLeft
        style.padding = PolyInsets()
        style.margin = PolyInsets()
        style.positionMode = PolyPositionMode.Relative
        style.x = 0f
        style.y = 0f
        style.background = PolyColor.TRANSPARENT
        style.radius = 0f
        style.borderColor = PolyColor.TRANSPARENT
        style.borderWidth = 0f
        style.clipToBounds = false
        style.alpha = 1f
        style.fade = null
        style.tag = null
        style.layoutType = lt
        style.gap = g
        // Runs after the reset so the block's values win.
        style.apply(block)
    }

    /** Fixed or wrapped width and height. */
    fun size(width: PolySize, height: PolySize): PolyModifier = then(PolyModifier { this.width = width; this.height = height })

    /** Where this node sits in its parent's content box on the axes the parent's layout leaves free. */
    fun align(align: PolyAlign): PolyModifier = then(PolyModifier { this.align = align })

    fun padding(all: Float): PolyModifier = then(PolyModifier { padding = PolyInsets(all, all, all, all) })

    fun padding(left: Float, top: Float, right: Float, bottom: Float): PolyModifier = then(PolyModifier { padding = PolyInsets(left, top, right, bottom) })

    fun margin(all: Float): PolyModifier = then(PolyModifier { margin = PolyInsets(all, all, all, all) })

    fun margin(left: Float, top: Float, right: Float, bottom: Float): PolyModifier = then(PolyModifier { margin = PolyInsets(left, top, right, bottom) })

    /** Absolute: at [x], [y] in the parent's content box, out of the flow; Relative: shifted by them. */
    fun position(x: Float, y: Float, mode: PolyPositionMode = PolyPositionMode.Absolute): PolyModifier = then(PolyModifier { positionMode = mode; this.x = x; this.y = y })

    fun background(color: PolyColor, radius: Float = 0f): PolyModifier = then(PolyModifier { background = color; this.radius = radius })

    fun border(color: PolyColor, width: Float = 1f): PolyModifier = then(PolyModifier { borderColor = color; borderWidth = width })

    fun clip(): PolyModifier = then(PolyModifier { clipToBounds = true })

    /** The node's alpha, read at every render; 0 skips it. */
    fun fade(fade: () -> Float): PolyModifier = then(PolyModifier { this.fade = fade })

    fun tag(tag: Any?): PolyModifier = then(PolyModifier { this.tag = tag })

    /**
     * Empty modifier; applying it alone only resets the style.
     */
    companion object : PolyModifier({})
}
