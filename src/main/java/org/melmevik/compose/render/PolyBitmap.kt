package org.melmevik.compose.render

import com.twelvemonkeys.imageio.plugins.bmp.ICOImageReaderSpi
import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.imageio.spi.IIORegistry

/**
 * An RGBA bitmap, four bytes per pixel, row by row.
 */
public class PolyBitmap(
    public val width: Int,
    public val height: Int,
    public val pixels: ByteArray,
) {
    init {
        require(width > 0 && height > 0 && pixels.size == width * height * 4) {
            "bad bitmap ${width}x${height}, ${pixels.size} bytes"
        }
    }

    /** Bytes → bitmap, or null if it doesn't decode. */
    public fun interface Decoder {
        public fun decode(bytes: ByteArray): PolyBitmap?
    }

    public companion object {
        private val awtDecoder = Decoder { bytes ->
            // javax.imageio decodes png/jpg/gif/bmp out of the box.
            // registerImageReaders() adds webp and ico.
            runCatching {
                // Both a null result (no reader claims the bytes) and any thrown exception come
                // out as null.
                ImageIO.read(ByteArrayInputStream(bytes))?.let { fromAwt(it) }
            }.getOrNull()
        }

        /**
         * The decoder [decode] runs first. A platform requiring different
         * decoding can plug it in here
         */
        @JvmStatic
        public var decoder: Decoder = awtDecoder

        /**
         * Decode raw image bytes, falling back to javax.imageio if the current decoder fails.
         */
        @JvmStatic
        public fun decode(bytes: ByteArray): PolyBitmap? = decoder.decode(bytes) ?: if (decoder !== awtDecoder) awtDecoder.decode(bytes) else null

        /**
         * Adds the webp and ico readers to the javax.imageio registry.
         */
        @JvmStatic
        public fun registerImageReaders() {
            with(IIORegistry.getDefaultInstance()) {
                registerServiceProvider(WebPImageReaderSpi())
                registerServiceProvider(ICOImageReaderSpi())
            }
        }

        /**
         * Decode a bundled classpath resource, falling back to this class's own lookup.
         */
        @JvmStatic
        public fun fromResource(path: String, loader: ClassLoader? = null): PolyBitmap? {
            val cl = loader ?: PolyBitmap::class.java.classLoader
            // The class-based fallback resolves a path without a leading "/" against this class's
            // package.
            val stream = cl?.getResourceAsStream(path) ?: PolyBitmap::class.java.getResourceAsStream(path)
            return stream?.use { decode(it.readBytes()) }
        }

        /**
         * Converts AWT's packed `ARGB` ints into RGBA bytes.
         */
        @JvmStatic
        public fun fromAwt(img: BufferedImage): PolyBitmap {
            val w = img.width
            val h = img.height
            // getRGB hands back every pixel as packed sRGB ARGB whatever the image's own type,
            // row-major with stride w, so index i maps straight to byte i * 4.
            val argb = img.getRGB(0, 0, w, h, null, 0, w)
            val px = ByteArray(w * h * 4)
            for (i in argb.indices) {
                val c = argb[i]
                // ushr keeps the alpha unsigned. The ARGB order is rotated so alpha lands last,
                // e.g. 0x80FF0000 becomes bytes FF 00 00 80.
                val a = (c ushr 24) and 0xFF
                px[i * 4] = ((c shr 16) and 0xFF).toByte() // r
                px[i * 4 + 1] = ((c shr 8) and 0xFF).toByte() // g
                px[i * 4 + 2] = (c and 0xFF).toByte() // b
                px[i * 4 + 3] = a.toByte() // a
            }
            return PolyBitmap(w, h, px)
        }
    }
}
