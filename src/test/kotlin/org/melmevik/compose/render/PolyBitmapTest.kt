/*
 * Checks that PolyBitmap turns AWT images and encoded files into straight RGBA bytes. PNG decoding
 * and direct AWT conversion must give identical bytes, and JPEG must come within compression
 * error. The shared decoder is tried first and ImageIO afterwards, and input that neither accepts
 * decodes to null.
 */
package org.melmevik.compose.render

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class PolyBitmapTest {
    private fun encode(img: BufferedImage, format: String) =
        ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()

    /**
     * One row with one pixel per colour, so the width equals the number of colours.
     */
    private fun image(type: Int, vararg argb: Int) =
        BufferedImage(argb.size, 1, type).apply { argb.forEachIndexed { x, c -> setRGB(x, 0, c) } }

    @Test
    fun fromAwtAndPngKeepStraightRgbaBytes() {
        val img = image(BufferedImage.TYPE_INT_ARGB, 0x80FF0000.toInt(), GREEN, 0x00000000)
        // Bytes run R, G, B, A per pixel: 0x80FF0000 keeps red at 255 beside alpha 0x80, so colour
        // is not premultiplied, and the transparent pixel is all zeros.
        val expected = byteArrayOf(-1, 0, 0, -128, 0, -1, 0, -1, 0, 0, 0, 0)
        val direct = PolyBitmap.fromAwt(img)
        assertEquals(3 to 1, direct.width to direct.height)
        assertContentEquals(expected, direct.pixels)
        assertContentEquals(expected, PolyBitmap.decode(encode(img, "png"))!!.pixels)
    }

    @Test
    fun jpegDecodesOpaqueWithinCompressionError() {
        val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 16) for (x in 0 until 16) img.setRGB(x, y, 0x3366CC)
        val bm = PolyBitmap.decode(encode(img, "jpg"))!!
        assertEquals(16, bm.width)
        // A tolerance of 6 per channel absorbs JPEG loss, while alpha must still be 0xFF.
        for (y in 0 until 16) for (x in 0 until 16) assertColor(0xFF3366CC.toInt(), bm, x, y, 6)
    }

    @Test
    fun decoderFallsBackToImageIoAndRejectsGarbage() {
        assertNull(PolyBitmap.decode(byteArrayOf(1, 2, 3, 4)))
        val png = encode(image(BufferedImage.TYPE_INT_ARGB, BLUE), "png")
        val mine = PolyBitmap(1, 1, byteArrayOf(1, 2, 3, 4))
        val saved = PolyBitmap.decoder
        try {
            // This decoder accepts only one-byte input, so the PNG and the two-byte input below
            // pass it by.
            PolyBitmap.decoder = PolyBitmap.Decoder { if (it.size == 1) mine else null }
            assertSame(mine, PolyBitmap.decode(byteArrayOf(9)))
            // The plugged-in decoder refuses the PNG, so javax.imageio decodes it.
            assertContentEquals(byteArrayOf(0, 0, -1, -1), PolyBitmap.decode(png)!!.pixels)
            assertNull(PolyBitmap.decode(byteArrayOf(1, 2)))
        } finally {
            // The decoder is shared state, so it is put back even when an assertion fails.
            PolyBitmap.decoder = saved
        }
    }
}
