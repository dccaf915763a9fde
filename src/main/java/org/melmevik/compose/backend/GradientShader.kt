/*
 * Wraps a PolyGradient as a platform shader; when an absolute center is set, the gradient is
 * mapped into the unit space of the bounds being drawn.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.platform.PlatformShader
import org.melmevik.compose.render.PolyGradient

internal class GradientShader(
    val brush: PolyGradient,
    val center: Offset?,
    val radius: Float,
) : PlatformShader {
    /**
     * With no center, or with zero or negative bounds, the brush comes back unchanged, and
     * gradients other than Radial and Sweep pass through. Example: center (60,40), radius 25,
     * bounds x=10, y=20, w=100, h=50 give centerX 0.5, centerY 0.4 and radius 25/50=0.5.
     */
    fun brushFor(x: Float, y: Float, w: Float, h: Float): PolyGradient {
        val c = center ?: return brush
        val m = minOf(w, h)
        if (w <= 0f || h <= 0f || m <= 0f) return brush
        // Center and radius are rebased into the unit space of the given bounds
        return when (brush) {
            is PolyGradient.Radial -> brush.copy(
                centerX = (c.x - x) / w,
                centerY = (c.y - y) / h,
                radius = radius / m,
            )

            is PolyGradient.Sweep -> brush.copy(
                centerX = (c.x - x) / w,
                centerY = (c.y - y) / h,
            )

            else -> brush
        }
    }
}
