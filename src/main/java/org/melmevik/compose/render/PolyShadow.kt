package org.melmevik.compose.render

/**
 * A box shadow, as in CSS: [spread] grows the box, [blur] is the blur radius and the offsets
 * move the shadow.
 */
public data class PolyShadow(
    val color: PolyColor,
    val blur: Float,
    val spread: Float = 0f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
)
