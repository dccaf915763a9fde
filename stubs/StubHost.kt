// Stands in for the host's start-up: what Minecraft's version-specific bridge installs before the
// library draws text. It registers copies of machine fonts (Debian's fonts-dejavu-core) under the
// names the library asks for and installs the rasterizer and font engine of StubFonts.kt.
package org.melmevik.compose.stubs

import java.io.File
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.PolyGlyphPage

object StubHost {
    private const val DEJAVU = "/usr/share/fonts/truetype/dejavu/"

    /** Font name -> the machine font registered under it. */
    private val FONTS: Map<String, String> = mapOf(
        FontManager.DEFAULT_KEY to DEJAVU + "DejaVuSans.ttf",
        "minecraft" to DEJAVU + "DejaVuSansMono.ttf",
        "minecraft-bold" to DEJAVU + "DejaVuSansMono-Bold.ttf",
        "unifont" to DEJAVU + "DejaVuSans.ttf",
    )

    /** Each machine font's bytes, read once. */
    private val bytes: Map<String, ByteArray> by lazy { FONTS.values.toSet().associateWith { File(it).readBytes() } }

    /**
     * Registers [FONTS] and installs [AwtRasterizer] and [AwtFontEngine]. Idempotent: a name that
     * already holds its font is not registered again (so FontManager.revision stays); a name
     * registered with other bytes since gets its machine font back.
     */
    @JvmStatic
    @Synchronized
    fun install() {
        for ((name, path) in FONTS) {
            val font = bytes.getValue(path)
            if (FontManager.fontData(name) !== font) FontManager.register(name, font)
        }
        PolyGlyphPage.rasterizer = AwtRasterizer
        PolyFont.engine = AwtFontEngine
    }
}
