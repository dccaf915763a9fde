/*
 * Runs the example program's main with an output directory, a text carrying a § colour code and a
 * small input PNG, then checks that each of the two PNGs it writes holds more than ten distinct
 * sampled colours.
 */
package org.melmevik.compose.ui

import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.melmevik.compose.example.main
import kotlin.test.Test
import kotlin.test.assertTrue

class ExampleTest {
    @Test
    fun exampleWritesBothPngs() {
        val dir = Files.createTempDirectory("example").toFile()
        val image = File(dir, "in.png").also { ImageIO.write(java.awt.image.BufferedImage(6, 5, 2).apply { setRGB(1, 1, -1) }, "png", it) }
        main(arrayOf(dir.path, "§aHi", image.path))
        for (name in listOf("node-ui.png", "compose-drawing.png")) {
            val png = ImageIO.read(File(dir, name))
            // Drawn pixels in more than one colour.
            val colours = (0 until png.width step 3).flatMap { x -> (0 until png.height step 3).map { png.getRGB(x, it) } }.toSet()
            assertTrue(colours.size > 10, name)
        }
    }
}
