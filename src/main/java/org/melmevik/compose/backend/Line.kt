/*
 * Holds one laid-out line's start, end and visibleEnd offsets, vertical metrics, left and width,
 * ellipsis and rtl flags, and optional run arrays.
 */
package org.melmevik.compose.backend

internal class Line(
    val start: Int, val end: Int, val visibleEnd: Int,
    val top: Float, val bottom: Float, val baseline: Float,
    val left: Float, val width: Float, val ellipsis: Boolean,
    val rtl: Boolean = false,
    val runs: IntArray? = null,
    val runX: FloatArray? = null,
    val segs: Array<Seg>? = null,
)
