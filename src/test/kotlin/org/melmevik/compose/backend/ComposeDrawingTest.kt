/*
 * Tests the Compose drawing backend by drawing through a CanvasDrawScope into an ImageBitmap and
 * reading pixels back. composeImage installs the backend and draws at density 1. The helpers at
 * and near read and compare ARGB values, and the image tests in this package use them too. One
 * test lays out shapes, strokes, brushes, filters, clips, transforms and Clear in a 200 by 200
 * grid and probes points just inside and just outside each. The others check dash splitting, and
 * check that a bitmap handed out of an image keeps its pixels when the image is drawn again.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Draws a Compose [DrawScope] block onto a new [ImageBitmap] of [w] by [h]. */
internal fun composeImage(w: Int, h: Int, block: DrawScope.() -> Unit): ImageBitmap {
    // Runs before any image or canvas is made; the last test casts such an image to
    // PolyImageBitmap.
    PolyCompose.install()
    val img = ImageBitmap(w, h)
    // Density 1 makes one draw unit one pixel, so the coordinates the tests probe are the same
    // coordinates they draw at.
    CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(img), Size(w.toFloat(), h.toFloat()), block)
    return img
}

/** The ARGB pixel at (x, y). */
internal fun ImageBitmap.at(x: Int, y: Int): Int = IntArray(1).also { readPixels(it, x, y, 1, 1) }[0]

/** True when [argb] is within [tol] of [expected] in every channel; only alpha counts for transparent. */
internal fun near(expected: Color, argb: Int, tol: Int = 12): Boolean {
    // For an sRGB Color, the upper 32 bits of value hold the ARGB int, so Color.Red gives
    // 0xFFFF0000.
    val e = expected.value.shr(32).toInt()
    // Shifts 0, 8, 16 and 24 pick blue, green, red and alpha. With tol 12, an expected 0xFF
    // channel fails against 0xF0, since the difference is 15. An all-zero expected colour checks
    // only shift 24, so any pixel whose alpha is within tol counts as transparent.
    return (if (e == 0) 24..24 else 0..24 step 8).all { abs((e ushr it and 0xFF) - (argb ushr it and 0xFF)) <= tol }
}

class ComposeDrawingTest {
    private fun assertPixel(img: ImageBitmap, x: Int, y: Int, c: Color, what: String) {
        val p = img.at(x, y)
        assertTrue(near(c, p), "$what at ($x, $y): expected $c, got #%08X".format(p))
    }

    @Test
    fun drawScopeShapesBrushesImagesClipsTransformsAndClearLandInThePixels() {
        // A 4 by 4 solid red image, used as the source for the two filtered drawImage calls below.
        val red = composeImage(4, 4) { drawRect(Color.Red) }
        val img = composeImage(200, 200) {
            // row 0: shapes
            drawRect(Color.Red, Offset(5f, 5f), Size(30f, 30f))
            // The corners are rounded with radius 10 around (55, 15). The probe (46, 6) is about
            // 12.7 from that centre, so it falls outside the rounded edge.
            drawRoundRect(Color.Green, Offset(45f, 5f), Size(30f, 30f), CornerRadius(10f))
            // The probe (88, 8) is about 17 from the centre (100, 20), past the radius of 15.
            drawCircle(Color.Blue, 15f, Offset(100f, 20f))
            // The ellipse has centre (140, 20) and semi-axes 15 and 10. For (127, 12), (13/15)² +
            // (8/10)² ≈ 1.39, which is more than 1, so the point is outside.
            drawOval(Color.Yellow, Offset(125f, 10f), Size(30f, 20f))
            // Angles run clockwise from +x, so a 0° to 90° wedge with useCenter fills the
            // lower-right quarter of the circle at (180, 20). That is why (185, 25) is filled and
            // (175, 15) is not.
            drawArc(Color.Magenta, 0f, 90f, true, Offset(165f, 5f), Size(30f, 30f))
            // row 1: path, line, points and strokes
            drawPath(Path().apply { moveTo(5f, 45f); lineTo(35f, 45f); lineTo(5f, 75f); close() }, Color.Cyan)
            // The square cap reaches half the width, 3, past each end. The line then covers x
            // 45..75, so x 46 is inside and x 44 is outside.
            drawLine(Color.Red, Offset(48f, 60f), Offset(72f, 60f), 6f, StrokeCap.Square)
            // A round point of width 8 is a disc of radius 4. The probe (104, 56) is about 5.7
            // from the centre.
            drawPoints(listOf(Offset(100f, 60f)), PointMode.Points, Color.Blue, 8f, StrokeCap.Round)
            // Stroke(4) is centred on the edge, so the left side covers x 123..127 and the inside
            // stays empty.
            drawRect(Color.Green, Offset(125f, 45f), Size(30f, 30f), style = Stroke(4f))
            // Dashes of 5 on and 5 off from x 165 cover 165..170 and 175..180, matching the probes
            // at 167, 172 and 177.
            drawLine(Color.Red, Offset(165f, 60f), Offset(195f, 60f), 4f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f)))
            // row 2: gradients and filtered images
            drawRect(Brush.horizontalGradient(listOf(Color.Red, Color.Blue), 0f, 40f), Offset(0f, 80f), Size(40f, 40f))
            // The probe (60, 118) is 18 of the 20 units out from the centre, so it is nearly
            // black.
            drawRect(Brush.radialGradient(listOf(Color.White, Color.Black), Offset(60f, 100f), 20f), Offset(40f, 80f), Size(40f, 40f))
            // With red, blue, red, the colour is blue at half a turn, which is 180°, left of the
            // centre (100, 100), and red again at 0° to its right.
            drawRect(Brush.sweepGradient(listOf(Color.Red, Color.Blue, Color.Red), Offset(100f, 100f)), Offset(80f, 80f), Size(40f, 40f))
            // Tint keeps the red image's alpha but takes the green colour, giving solid green at
            // (132, 92).
            drawImage(red, Offset(130f, 90f), colorFilter = ColorFilter.tint(Color.Green))
            // Read row by row, the 4 by 5 matrix sets red from blue, keeps green and alpha, and
            // sets blue from red, so the red image comes out blue.
            drawImage(red, Offset(170f, 90f), colorFilter = ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(
                0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f))))
            // row 3: clips and transforms
            clipRect(0f, 120f, 20f, 160f) { drawRect(Color.Red, Offset(0f, 120f), Size(40f, 40f)) }
            // The probe (43, 123) is about 24 from the clip circle's centre (60, 140), outside its
            // radius of 15.
            clipPath(Path().apply { addOval(Rect(Offset(60f, 140f), 15f)) }) { drawRect(Color.Blue, Offset(40f, 120f), Size(40f, 40f)) }
            translate(100f, 140f) { drawRect(Color.Green, Offset(-5f, -5f), Size(10f, 10f)) }
            // A quarter turn about (140, 140) stands the bar upright at x 138..142, y 125..155. So
            // (140, 128) is filled and the bar's old end (128, 140) is empty.
            rotate(90f, Offset(140f, 140f)) { drawRect(Color.Red, Offset(125f, 138f), Size(30f, 4f)) }
            // Doubling about the pivot (160, 120) grows the rect to 160..170 by 120..130, so (168,
            // 128) is inside and (172, 132) is outside.
            scale(2f, Offset(160f, 120f)) { drawRect(Color.Blue, Offset(160f, 120f), Size(5f, 5f)) }
            // row 4: Clear erases
            drawRect(Color.Red, Offset(0f, 160f), Size(40f, 40f))
            // Clear erases whatever lies under it to transparent, whatever its colour. The 20 by
            // 20 hole covers (20, 180) and leaves (5, 165) red.
            drawRect(Color.Black, Offset(10f, 170f), Size(20f, 20f), blendMode = BlendMode.Clear)
        }
        val none = Color.Transparent
        assertPixel(img, 20, 20, Color.Red, "rect"); assertPixel(img, 2, 2, none, "outside rect")
        assertPixel(img, 60, 20, Color.Green, "round rect"); assertPixel(img, 46, 6, none, "round corner")
        assertPixel(img, 100, 20, Color.Blue, "circle"); assertPixel(img, 88, 8, none, "outside circle")
        assertPixel(img, 140, 20, Color.Yellow, "oval"); assertPixel(img, 127, 12, none, "outside oval")
        assertPixel(img, 185, 25, Color.Magenta, "arc wedge"); assertPixel(img, 175, 15, none, "outside arc")
        assertPixel(img, 10, 50, Color.Cyan, "path"); assertPixel(img, 30, 70, none, "outside path")
        assertPixel(img, 46, 60, Color.Red, "square cap"); assertPixel(img, 44, 60, none, "past the cap")
        assertPixel(img, 100, 60, Color.Blue, "point"); assertPixel(img, 104, 56, none, "round point corner")
        assertPixel(img, 125, 60, Color.Green, "stroke"); assertPixel(img, 140, 60, none, "inside stroke")
        assertPixel(img, 167, 60, Color.Red, "dash"); assertPixel(img, 172, 60, none, "gap")
        assertPixel(img, 177, 60, Color.Red, "next dash")
        // The horizontal gradient runs from red at x 0 to blue at x 40 over the first cell.
        assertTrue(img.at(2, 100).let { (it shr 16 and 0xFF) > 200 && (it and 0xFF) < 50 }, "linear start red")
        assertTrue(img.at(37, 100).let { (it shr 16 and 0xFF) < 50 && (it and 0xFF) > 200 }, "linear end blue")
        assertTrue(img.at(60, 100).let { it and 0xFF } > 220, "radial centre white")
        assertTrue(img.at(60, 118).let { it and 0xFF } < 40, "radial edge black")
        assertTrue(img.at(118, 101).let { (it shr 16 and 0xFF) > 200 }, "sweep red at 0°")
        assertTrue(img.at(82, 101).let { (it and 0xFF) > 200 }, "sweep blue at 180°")
        assertPixel(img, 132, 92, Color.Green, "tinted image"); assertPixel(img, 172, 92, Color.Blue, "colour matrix image")
        assertPixel(img, 10, 140, Color.Red, "clipRect inside"); assertPixel(img, 30, 140, none, "clipRect outside")
        assertPixel(img, 60, 140, Color.Blue, "clipPath inside"); assertPixel(img, 43, 123, none, "clipPath outside")
        assertPixel(img, 100, 140, Color.Green, "translate"); assertPixel(img, 90, 140, none, "translate outside")
        assertPixel(img, 140, 128, Color.Red, "rotated bar"); assertPixel(img, 128, 140, none, "unrotated end")
        assertPixel(img, 168, 128, Color.Blue, "scaled"); assertPixel(img, 172, 132, none, "past scale")
        assertPixel(img, 5, 165, Color.Red, "kept"); assertPixel(img, 20, 180, none, "cleared")
    }

    @Test
    fun dashesWalkTheIntervalsCyclicallyFromThePhase() {
        val line = floatArrayOf(0f, 0f, 40f, 0f)
        // xs keeps only each dash's x values, which is enough because the default line lies along
        // y = 0.
        fun xs(phase: Float, closed: Boolean = false, pts: FloatArray = line) =
            dashes(pts, closed, DashEffect(floatArrayOf(10f, 5f), phase)).map { d -> d.filterIndexed { i, _ -> i % 2 == 0 } }
        // Intervals of 10 on and 5 off make a 15-unit cycle, giving dashes at 0..10, 15..25 and
        // 30..40.
        assertEquals(listOf(listOf(0f, 10f), listOf(15f, 25f), listOf(30f, 40f)), xs(0f))
        // A phase ending exactly on an interval starts in the gap, not with an empty dash.
        assertEquals(listOf(listOf(5f, 15f), listOf(20f, 30f), listOf(35f, 40f)), xs(10f))
        // A phase of -5 wraps around the 15-unit cycle to 10.
        assertEquals(xs(10f), xs(-5f))
        // A closed square walks its closing edge too, and dashes cross the corners.
        val sq = floatArrayOf(0f, 0f, 20f, 0f, 20f, 20f, 0f, 20f)
        // The perimeter is 80. The dash at 0..30 runs along the top edge and 10 down the right
        // edge. After the gap, the dash at 40..70 starts at (20, 20) and ends 10 up the left edge.
        val d = dashes(sq, true, DashEffect(floatArrayOf(30f, 10f), 0f))
        assertEquals(2, d.size)
        assertContentEquals(floatArrayOf(0f, 0f, 20f, 0f, 20f, 10f), d[0])
        assertContentEquals(floatArrayOf(20f, 20f, 0f, 20f, 0f, 10f), d[1])
        // One interval, or a cycle of no length, leaves the line whole.
        assertEquals(listOf(line), dashes(line, false, DashEffect(floatArrayOf(5f), 0f)))
        assertEquals(listOf(line), dashes(line, false, DashEffect(floatArrayOf(0f, 0f), 0f)))
    }

    @Test
    fun imageBitmapCopiesItsPixelsOnTheNextDrawOnceHandedOut() {
        PolyCompose.install()
        val img = ImageBitmap(4, 4)
        val canvas = Canvas(img)
        // Each call fills all 4 by 4 pixels of the same canvas with colour c.
        val draw = { c: Color -> CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, canvas, Size(4f, 4f)) { drawRect(c) } }
        draw(Color.Red)
        // The getter syncs pending drawing, so the handed-out pixels already show the red.
        val handed = (img as PolyImageBitmap).bitmap
        assertEquals(0xFF.toByte(), handed.pixels[0])
        draw(Color.Blue)
        assertPixel(img, 1, 1, Color.Blue, "redrawn image")
        // Drawing again after the bitmap was handed out leaves that bitmap's bytes alone. The
        // image moves to a new bitmap instead, as the identity check shows.
        assertEquals(0xFF.toByte(), handed.pixels[0], "the handed-out bitmap kept its red")
        assertEquals(0.toByte(), handed.pixels[2])
        assertTrue(img.bitmap !== handed)
    }
}
