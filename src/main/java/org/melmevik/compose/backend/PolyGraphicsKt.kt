package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.max
import kotlin.math.min
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyFade
import org.melmevik.compose.render.PolyGradient

/**
 * Converts a vertical or horizontal linear gradient into a [PolyFade]: the stop positions along
 * its axis and each stop's alpha (0..1) scaled by [alpha]. Returns null for any other gradient.
 *
 * @param tint Also keep the RGB of each stop color.
 */
internal fun GradientShader.fade(alpha: Float, tint: Boolean = false): PolyFade? {
    // Only point-to-point (linear) gradients can become a fade.
    val g = brush as? PolyGradient.Points ?: return null
    // Equal x means the gradient runs along y.
    val vertical = g.x0 == g.x1
    // A diagonal gradient cannot be expressed as a fade.
    if (!vertical && g.y0 != g.y1) return null
    val a = if (vertical) g.y0 else g.x0
    val b = if (vertical) g.y1 else g.x1
    val n = g.colors.size
    // Stops become axis coordinates. For a=10 and b=110 with three colors and no stops, they are
    // 10, 60, 110. A single color sits at a.
    val stops = FloatArray(n) { a + (b - a) * (g.stops?.get(it) ?: if (n == 1) 0f else it / (n - 1f)) }
    // The 0..255 alpha is scaled by the factor, so 128 with alpha 0.5 gives about 0.25.
    val alphas = FloatArray(n) { g.colors[it].alpha / 255f * alpha }
    // The alpha byte is masked off so only RGB is kept.
    val colors = if (tint) IntArray(n) { g.colors[it].argb and 0xFFFFFF } else null
    // A gradient running backwards is reversed so stops always ascend.
    return if (b < a) PolyFade(vertical, stops.reversedArray(), alphas.reversedArray(), colors?.reversedArray())
    else PolyFade(vertical, stops, alphas, colors)
}

/** Wraps a [PolyBitmap] as the Compose-facing [ImageBitmap]. */
fun PolyBitmap.asComposeImageBitmap(): ImageBitmap = PolyImageBitmap(this)

/** The union bounding box of all contour points (x, y pairs); [Rect.Zero] when there are none. */
internal fun bounds(contours: List<FloatArray>): Rect {
    var l = Float.MAX_VALUE
    var t = Float.MAX_VALUE
    // -MAX_VALUE is used as the lower sentinel because Float.MIN_VALUE is the smallest positive
    // value.
    var r = -Float.MAX_VALUE
    var b = -Float.MAX_VALUE
    for (c in contours) {
        var i = 0
        while (i < c.size) {
            l = min(l, c[i])
            r = max(r, c[i])
            // Each array holds x, y pairs. An odd length throws on the last index.
            t = min(t, c[i + 1])
            b = max(b, c[i + 1])
            i += 2
        }
    }
    // l stays above r only when no point was seen.
    return if (l > r) Rect.Zero else Rect(l, t, r, b)
}
