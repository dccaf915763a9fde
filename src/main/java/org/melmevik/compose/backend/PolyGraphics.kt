package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathIterator
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.StampedPathEffectStyle
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.colorspace.ColorSpace
import androidx.compose.ui.graphics.platform.PlatformBlurFilter
import androidx.compose.ui.graphics.platform.PlatformColorFilter
import androidx.compose.ui.graphics.platform.PlatformGraphics
import androidx.compose.ui.graphics.platform.PlatformRenderEffect
import androidx.compose.ui.graphics.platform.PlatformShader
import androidx.compose.ui.graphics.toArgb
import kotlin.math.max
import kotlin.math.min
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyFade
import org.melmevik.compose.render.PolyGradient

/**
 * compose-multiplatform graphics backend for Poly.
 *
 *  - [createCanvas] returns a [PolyCanvas] drawing into the image through a [BitmapRenderer].
 *  - [createImageBitmap] allocates a fresh CPU pixel buffer (4 bytes per pixel).
 *  - [createPath] returns a [PolyComposePath].
 *
 * Unsupported features (most blend and tile modes, offsets, lighting filters, corner and stamped
 * path effects, shader transforms) fall back to no-ops.
 */
object PolyGraphics : PlatformGraphics {

    // Reuses the image's renderer, creating and attaching one on first use.
    override fun createCanvas(image: ImageBitmap): Canvas {
        // Any image not made by this backend fails this cast with a ClassCastException.
        val poly = image as PolyImageBitmap
        // The renderer is stored on the image, so every canvas over one image shares a renderer
        // and the image's bitmap getter can sync it.
        val renderer = poly.renderer
            ?: BitmapRenderer(poly).also { poly.renderer = it }
        return PolyCanvas(renderer)
    }

    override fun createPaint(): Paint = PolyPaint()

    // Only SrcOver is supported.
    override fun isBlendModeSupported(blendMode: BlendMode): Boolean = blendMode == BlendMode.SrcOver

    // Only Clamp is supported.
    override fun isTileModeSupported(tileMode: TileMode): Boolean = tileMode == TileMode.Clamp

    override fun createPath(): Path = PolyComposePath()

    override fun createPathIterator(
        path: Path,
        conicEvaluation: PathIterator.ConicEvaluation,
        tolerance: Float,
    ): PathIterator = PolyPathIterator(path, conicEvaluation, tolerance)

    override fun createPathMeasure(): PathMeasure = PolyPathMeasure()

    /**
     * Width, height and config are the only inputs used. The zero-filled RGBA buffer starts fully
     * transparent, and 100x50 takes 20000 bytes.
     */
    override fun createImageBitmap(
        width: Int,
        height: Int,
        config: ImageBitmapConfig,
        hasAlpha: Boolean,
        colorSpace: ColorSpace,
    ): ImageBitmap =
        PolyImageBitmap(PolyBitmap(width, height, ByteArray(width * height * 4)), config)

    /** Decodes encoded image bytes; throws if they cannot be decoded. */
    override fun decodeImageBitmap(bytes: ByteArray): ImageBitmap {
        // A null from decode means the bytes could not be read and becomes an exception here.
        val bitmap = PolyBitmap.decode(bytes)
            ?: throw IllegalStateException("cannot decode image (${bytes.size} bytes)")
        return PolyImageBitmap(bitmap)
    }

    /**
     * The gradient endpoints go into the brush itself. The tile mode is dropped and the radius is
     * zero.
     */
    override fun createLinearGradientShader(
        from: Offset,
        to: Offset,
        colors: List<Color>,
        colorStops: List<Float>?,
        tileMode: TileMode,
    ): Shader = Shader(
        GradientShader(
            PolyGradient.Points(
                colors.map(PolyGraphics::polyColor),
                colorStops, from.x, from.y, to.x, to.y,
            ),
            null,
            0f,
        ),
    )

    /**
     * For radial and sweep gradients, the center and radius live on the shader, not the brush.
     */
    override fun createRadialGradientShader(
        center: Offset,
        radius: Float,
        colors: List<Color>,
        colorStops: List<Float>?,
        tileMode: TileMode,
    ): Shader = Shader(
        GradientShader(
            PolyGradient.Radial(colors.map(PolyGraphics::polyColor), colorStops),
            center,
            radius,
        ),
    )

    override fun createSweepGradientShader(
        center: Offset,
        colors: List<Color>,
        colorStops: List<Float>?,
    ): Shader = Shader(
        GradientShader(
            PolyGradient.Sweep(colors.map(PolyGraphics::polyColor), colorStops),
            center,
            0f,
        ),
    )

    /** Tile modes are ignored. */
    override fun createImageShader(
        image: ImageBitmap,
        tileModeX: TileMode,
        tileModeY: TileMode,
    ): Shader = Shader(ImageShader(image))

    /**
     * Only a `DstIn` composite of a gradient with an axis-aligned linear gradient mask is
     * supported; it becomes a [MaskedShader]. Anything else returns the source unchanged.
     */
    override fun createCompositeShader(
        destination: Shader,
        source: Shader,
        blendMode: BlendMode,
    ): Shader {
        // Only a gradient destination can be masked.
        val dst = (destination.platformShader as? GradientShader)
        // The mask keeps its stops' own alpha (factor 1). It is null unless the source is an
        // axis-aligned linear gradient.
        val mask = (source.platformShader as? GradientShader)?.fade(1f)
        // Every other mode or shader pair yields the source, not the destination.
        return if (blendMode == BlendMode.DstIn && dst != null && mask != null) {
            Shader(MaskedShader(dst, mask))
        } else {
            source
        }
    }

    /** Shader transforms are not supported; the shader is returned as is. */
    override fun transformShader(shader: Shader, matrix: Matrix): Shader = shader

    /**
     * Converts the larger blur radius to a sigma (radius / sqrt(3) plus half a pixel); no blur when
     * neither radius is positive.
     */
    override fun createBlurRenderEffect(
        renderEffect: RenderEffect?,
        radiusX: Float,
        radiusY: Float,
        edgeTreatment: TileMode,
    ): PlatformRenderEffect =
        if (radiusX > 0f || radiusY > 0f) {
            // 0.57735 is about 1/sqrt(3), so radius 6 gives 6 * 0.57735 + 0.5 ≈ 3.96. The input
            // effect is dropped.
            PolyBlurEffect(0.57735f * max(radiusX, radiusY) + 0.5f)
        } else {
            NoEffect
        }

    /**
     * Offsets are not supported, and the input effect is dropped as well.
     */
    override fun createOffsetRenderEffect(renderEffect: RenderEffect?, offset: Offset): PlatformRenderEffect =
        NoEffect

    override fun createBlurFilter(radius: Float): PlatformBlurFilter = BlurFilter(radius)

    /** Sets the blur radius on a [PolyPaint]; any other filter clears it. */
    override fun setBlurFilter(paint: Paint, blur: PlatformBlurFilter?) {
        (paint as? PolyPaint)?.blur = (blur as? BlurFilter)?.radius ?: 0f
    }

    override fun createTintColorFilter(
        color: Color,
        blendMode: BlendMode,
    ): PlatformColorFilter = TintFilter(color, blendMode)

    override fun createColorMatrixColorFilter(
        colorMatrix: ColorMatrix,
    ): PlatformColorFilter = MatrixFilter(colorMatrix)

    // Lighting filters are not supported; an empty filter is returned.
    override fun createLightingColorFilter(multiply: Color, add: Color): PlatformColorFilter =
        PlatformColorFilter()

    /**
     * Filters not made from a color matrix report the identity matrix.
     */
    override fun colorMatrixFromFilter(filter: PlatformColorFilter): ColorMatrix =
        (filter as? MatrixFilter)?.matrix ?: ColorMatrix()

    // Corner path effects are not supported.
    override fun createCornerPathEffect(radius: Float): PathEffect = NoPathEffect

    override fun createDashPathEffect(intervals: FloatArray, phase: Float): PathEffect =
        DashEffect(intervals, phase)

    /**
     * Chaining keeps only the outer effect.
     */
    override fun createChainPathEffect(outer: PathEffect, inner: PathEffect): PathEffect = outer

    override fun createStampedPathEffect(
        shape: Path,
        advance: Float,
        phase: Float,
        style: StampedPathEffectStyle,
    ): PathEffect = NoPathEffect

    /** Converts a Compose color to the renderer's [PolyColor] via its ARGB value. */
    internal fun polyColor(c: Color): PolyColor = PolyColor(c.toArgb())
}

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
