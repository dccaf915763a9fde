/*
 * Checks that bytes in PNG, JPEG, WebP and icon form decode into ImageBitmaps of the right size
 * and draw their pixels correctly. encode writes a 4 by 4 red and blue test image through ImageIO,
 * and ico wraps PNG bytes in an icon file. The decoded images are drawn side by side with
 * composeImage and probed with near.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.decodeToImageBitmap
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.melmevik.compose.render.PolyBitmap

class ComposeImageTest {
    /** A 4 by 4 image, red on the left half and blue on the right, in [format]. */
    private fun encode(format: String, type: Int): ByteArray {
        val bi = BufferedImage(4, 4, type)
        // Columns 0 and 1 are red and columns 2 and 3 are blue, so the probes at x and x + 3 each
        // land in one half.
        for (y in 0 until 4) for (x in 0 until 4) bi.setRGB(x, y, if (x < 2) 0xFFFF0000.toInt() else 0xFF0000FF.toInt())
        return ByteArrayOutputStream().also { ImageIO.write(bi, format, it) }.toByteArray()
    }

    /** An icon file holding one 4 by 4 PNG entry. */
    private fun ico(png: ByteArray): ByteArray = ByteBuffer.allocate(22 + png.size).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(0).putShort(1).putShort(1)
        .put(4).put(4).put(0).put(0).putShort(1).putShort(32).putInt(png.size).putInt(22)
        .put(png).array()

    // A 2 by 2 lossless WebP (red, green / blue, white), as cwebp -lossless -exact writes it.
    private val webp = ("524946462c000000574542505650384c1f0000002f014000001f201048de1f3a8df9171014fc1fddfc47" +
        "640fe0060c11fd0f0100").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun decodesPngJpegWebpAndIcoAndDrawsThem() {
        PolyCompose.install()
        PolyBitmap.registerImageReaders()
        val png = encode("png", BufferedImage.TYPE_INT_ARGB)
        // The order is PNG, JPEG, WebP, icon, so the WebP is the only one with width 2.
        val images = listOf(png, encode("jpg", BufferedImage.TYPE_INT_RGB), webp, ico(png)).map { it.decodeToImageBitmap() }
        assertEquals(listOf(4, 4, 2, 4), images.map { it.width })
        // Image i is drawn at x = i * 10, so the images start at x 0, 10, 20 and 30.
        val img = composeImage(40, 10) { images.forEachIndexed { i, im -> drawImage(im, Offset(i * 10f, 0f)) } }
        // Only x 20, the WebP, is skipped here. A tolerance of 40 allows for JPEG's lossy colours.
        for (x in listOf(0, 10, 30)) {
            assertTrue(near(Color.Red, img.at(x, 1), 40), "left half of image at $x")
            assertTrue(near(Color.Blue, img.at(x + 3, 2), 40), "right half of image at $x")
        }
        assertTrue(near(Color.Red, img.at(20, 0)) && near(Color.Green, img.at(21, 0)), "webp top row")
        assertTrue(near(Color.Blue, img.at(20, 1)) && near(Color.White, img.at(21, 1)), "webp bottom row")
        // The WebP covers only 20..21 by 0..1, so (25, 5) stays blank.
        assertTrue(near(Color.Transparent, img.at(25, 5)), "nothing past the webp")
        // Four bytes that match none of these formats fail to decode and throw.
        assertFailsWith<IllegalStateException> { byteArrayOf(1, 2, 3, 4).decodeToImageBitmap() }
    }
}
