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

    /**
     * Empty modifier; applying it alone only resets the style.
     */
    companion object : PolyModifier({})
}
