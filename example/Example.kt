// The library's example: does the host's part with the stand-ins of stubs/, then uses the library
// as a mod would. Arguments: output folder, text to show (section-sign codes allowed), image file.
package org.melmevik.compose.example

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.melmevik.compose.backend.BitmapRenderer
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.compose.backend.PolyImageBitmap
import org.melmevik.compose.backend.drawPoly
import org.melmevik.compose.composables.DrawCanvas
import org.melmevik.compose.composables.McText
import org.melmevik.compose.composables.NodeCanvas
import org.melmevik.compose.composables.PolyBox
import org.melmevik.compose.composables.PolyColumn
import org.melmevik.compose.composables.PolyImage
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.PolyRow
import org.melmevik.compose.layout.PolyAlign
import org.melmevik.compose.layout.px
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.runtime.PolyComposeRuntime
import org.melmevik.compose.stubs.StubHost

/**
 * Both installs run before either render, and DrawCanvas documents that it needs
 * PolyCompose.install; each output image is written as soon as it is drawn.
 */
fun main(args: Array<String>) {
    // mkdirs also makes missing parent folders; its result is ignored, so a folder that already
    // exists is fine.
    val out = File(args.getOrElse(0) { "example-out" }).apply { mkdirs() }
    val text = args.getOrElse(1) { "§6Poly §lCompose§r §bnode UI" }
    // PolyBitmap.decode returns null for bytes it cannot read, and error then throws; the
    // placeholder is used only when no third argument is given.
    val image = args.getOrNull(2)?.let { PolyBitmap.decode(File(it).readBytes()) ?: error("$it is not an image") }
        ?: placeholder()

    // The host's part: fonts, glyph rasterizer and font engine.
    StubHost.install()
    // The caller's part.
    PolyCompose.install()
    writePng(nodeUi(text, image), File(out, "node-ui.png"))
    writePng(composeDrawing(text), File(out, "compose-drawing.png"))
    println("wrote ${File(out, "node-ui.png")} and ${File(out, "compose-drawing.png")}")
}

/** A small node UI composed, laid out and rendered to pixels as the host's frame loop would. */
private fun nodeUi(text: String, image: PolyBitmap): PolyBitmap {
    // w and h size the root column, the layout frame and the target bitmap, so they must stay
    // equal in all three places.
    val w = 360
    val h = 240
    val runtime = PolyComposeRuntime()
    runtime.setContent {
        // The layout engine gives the root the full frame size whatever its style says, so
        // size(w.px, h.px) here matches it rather than setting it.
        PolyColumn(PolyModifier.padding(10f).background(PolyColor(0xFF20232A.toInt())).size(w.px, h.px), gap = 8f) {
            PolyBox(PolyModifier.background(PolyColor(0xFF3A3F4B.toInt()), 8f).border(PolyColor(0xFFE0B040.toInt()), 2f).padding(8f)) {
                McText(text, scale = 2f)
            }
            PolyRow(gap = 8f) {
                // Inside a row, x comes from the running offset, so Center only centres the image
                // vertically within the row's height.
                PolyImage(image, PolyModifier.border(PolyColor.WHITE).align(PolyAlign.Center))
                // With live = true this lambda runs at draw time through RenderContext.live, and
                // x, y are the node's absolute position, so shapes are offset by them.
                NodeCanvas(PolyModifier.size(48.px, 48.px), live = true) { ctx, x, y, cw, ch ->
                    ctx.renderer.rect(x, y, cw, ch, 0xFF2E7D32.toInt(), 6f)
                    ctx.renderer.line(x + 6f, y + ch - 6f, x + cw - 6f, y + 6f, 0xFFFFFFFF.toInt(), 3f)
                }
                // The DrawScope block is recorded at 64 by 48 and replayed at the node's place; it
                // is recorded again only if that size changes.
                DrawCanvas(PolyModifier.size(64.px, 48.px)) {
                    drawRoundRect(Brush.horizontalGradient(listOf(Color(0xFF1E88E5), Color(0xFFD81B60))), cornerRadius = CornerRadius(10f))
                    drawCircle(Color.White, radius = 12f, style = Stroke(3f))
                    drawPoly { renderer.rect(4f, 4f, 8f, 8f, 0xFFFFEB3B.toInt(), 0f) }
                }
            }
            McText("§lOutlined", color = PolyColor(0xFFFFD54F.toInt()), outlineColor = PolyColor(0xFF7B1FA2.toInt()), scale = 2f)
            PolyBox(PolyModifier.background(PolyColor(0xFFC62828.toInt()), 4f).padding(4f).fade { 0.5f }) {
                McText("Fading child at half alpha", shadow = false)
            }
        }
    }
    // frame lays the tree out at w by h; positions and sizes must exist before root.render reads
    // them.
    runtime.frame(w.toFloat(), h.toFloat())
    // Four bytes per pixel, all zero to start: 360 × 240 × 4 = 345600 bytes.
    val target = PolyImageBitmap(PolyBitmap(w, h, ByteArray(w * h * 4)))
    val renderer = BitmapRenderer(target)
    runtime.root.render(RenderContext(renderer))
    // sync comes before the bitmap is returned, and dispose only after rendering, while the tree
    // is still alive.
    renderer.sync()
    runtime.dispose()
    return target.bitmap
}

/** Compose's own DrawScope and TextMeasurer drawing on an ImageBitmap. */
private fun composeDrawing(text: String): PolyBitmap {
    val size = Size(360f, 140f)
    val bitmap = ImageBitmap(size.width.toInt(), size.height.toInt())
    // A density of 1 makes one dp one pixel, so the 26.sp text is drawn 26 pixels high.
    val density = Density(1f)
    val measurer = TextMeasurer(createFontFamilyResolver(), density, LayoutDirection.Ltr)
    CanvasDrawScope().draw(density, LayoutDirection.Ltr, Canvas(bitmap), size) {
        drawRoundRect(Brush.verticalGradient(listOf(Color(0xFF263238), Color(0xFF455A64))), cornerRadius = CornerRadius(16f))
        drawCircle(Color(0xFFFFA000), radius = 30f, center = Offset(size.width - 50f, 70f))
        drawLine(Color.White, Offset(20f, 110f), Offset(size.width - 100f, 110f), strokeWidth = 2f)
        // Plain text: the section-sign codes only mean something to Minecraft text.
        drawText(measurer, text.replace(Regex("§."), ""), Offset(20f, 24f), TextStyle(color = Color.White, fontSize = 26.sp))
    }
    // The cast throws ClassCastException if the ImageBitmap made above is not a PolyImageBitmap.
    return (bitmap as PolyImageBitmap).bitmap
}

/** A 48 by 48 placeholder: a diagonal gradient with a checker. */
private fun placeholder(): PolyBitmap {
    val n = 48
    // The bytes are RGBA per pixel, the order writePng reads back.
    val px = ByteArray(n * n * 4)
    for (y in 0 until n) for (x in 0 until n) {
        val o = (y * n + x) * 4
        // Squares are 8 pixels wide: x = 24, y = 8 gives (3 + 1) % 2 = 0, a light square.
        val check = (x / 8 + y / 8) % 2 == 0
        // Red rises left to right: x = 24 gives 24 × 255 / 48 = 127.
        px[o] = (x * 255 / n).toByte()
        px[o + 1] = (if (check) 200 else 90).toByte()
        px[o + 2] = (y * 255 / n).toByte()
        px[o + 3] = 255.toByte()
    }
    return PolyBitmap(n, n, px)
}

private fun writePng(bitmap: PolyBitmap, file: File) {
    val img = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
    val p = bitmap.pixels
    for (i in 0 until bitmap.width * bitmap.height) {
        // and 0xFF undoes Byte sign extension, so a stored 200 (read as -56) packs as 200; alpha
        // moves to the top byte to form ARGB.
        val argb = ((p[i * 4 + 3].toInt() and 0xFF) shl 24) or ((p[i * 4].toInt() and 0xFF) shl 16) or
            ((p[i * 4 + 1].toInt() and 0xFF) shl 8) or (p[i * 4 + 2].toInt() and 0xFF)
        // i % width is the column and i / width the row, walking rows top to bottom.
        img.setRGB(i % bitmap.width, i / bitmap.width, argb)
    }
    ImageIO.write(img, "png", file)
}
