/*
 * Stores Compose paint settings as plain mutable properties with no native paint behind them.
 * Alpha has no storage of its own: it reads and writes the alpha channel of color. argb combines
 * color with an optional tint color filter into one packed colour, reaching the tint through a
 * reflected ColorFilter field that the companion object looks up once. copy returns a new paint
 * with the same settings, sharing the shader, filter and effect objects by reference.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.platform.PlatformColorFilter
import androidx.compose.ui.graphics.toArgb
import java.lang.reflect.Field

internal class PolyPaint : Paint {
    override var isAntiAlias: Boolean = true
    override var color: Color = Color.Black
    override var alpha: Float
        get() = color.alpha
        set(value) { color = color.copy(alpha = value) }
    override var blendMode: BlendMode = BlendMode.SrcOver
    override var style: PaintingStyle = PaintingStyle.Fill
    override var strokeWidth: Float = 0f
    override var strokeCap: StrokeCap = StrokeCap.Butt
    override var strokeJoin: StrokeJoin = StrokeJoin.Miter
    override var strokeMiterLimit: Float = 4f
    override var filterQuality: FilterQuality = FilterQuality.Low
    override var shader: Shader? = null
    override var colorFilter: ColorFilter? = null
    override var pathEffect: PathEffect? = null

    /**
     * Blur amount kept beside the Compose settings; copy carries it over like the rest.
     */
    var blur: Float = 0f

    /**
     * Falls back to color when there is no filter or the filter's platform object is not a
     * TintFilter. Otherwise the tint's RGB is used and its alpha is scaled by the paint's, so a
     * tint at alpha 1 over a color at alpha 0.5 gives alpha 0.5.
     */
    fun argb(): Int {
        val tint = colorFilter?.let { tintOf(it) } ?: return color.toArgb()
        return tint.copy(alpha = tint.alpha * color.alpha).toArgb()
    }

    private fun tintOf(filter: ColorFilter): Color? =
        (filterPlatform(filter) as? TintFilter)?.color

    fun copy(): PolyPaint = PolyPaint().also {
        it.isAntiAlias = isAntiAlias
        it.color = color
        it.blendMode = blendMode
        it.style = style
        it.strokeWidth = strokeWidth
        it.strokeCap = strokeCap
        it.strokeJoin = strokeJoin
        it.strokeMiterLimit = strokeMiterLimit
        it.filterQuality = filterQuality
        it.shader = shader
        it.colorFilter = colorFilter
        it.pathEffect = pathEffect
        it.blur = blur
    }

    @Deprecated(
        "Use platform-specific extension to get platform reference",
        level = DeprecationLevel.ERROR
    )
    @Suppress("DEPRECATION_ERROR")
    override fun asFrameworkPaint(): org.jetbrains.skia.Paint =
        super.asFrameworkPaint()

    companion object {
        // Field of ColorFilter that holds its PlatformColorFilter, or null if none was found
        private val platformField: Field? =
            runCatching {
                // Takes the first declared field whose type can hold a PlatformColorFilter. If
                // none matches, first throws, and runCatching turns that or an access failure into
                // null, so argb then uses color alone.
                val cls = PlatformColorFilter::class.java
                ColorFilter::class.java.declaredFields
                    .first { cls.isAssignableFrom(it.type) }
                    .apply { isAccessible = true }
            }.getOrNull()

        // Reads the platform filter behind [filter] via reflection
        internal fun filterPlatform(filter: ColorFilter): Any? =
            platformField?.get(filter)
    }
}
