/*
 * Drives the node runtime end to end: Poly composables are composed, laid out and rendered into
 * pixel buffers, or in the last test into a queue renderer that caches per-node batches. The first
 * test fixes when layoutIfChanged reports a relayout: a state change after a host frame, a new
 * size, a font metrics change, contentChanged and invalidateLayout. The rest check where
 * decorations, clips, fades, images, canvases, § text and recorded DrawScope output land, and how
 * often recorded and live bodies run.
 */
package org.melmevik.compose.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.compose.backend.drawPoly
import org.melmevik.compose.composables.DrawCanvas
import org.melmevik.compose.composables.McText
import org.melmevik.compose.composables.NodeCanvas
import org.melmevik.compose.composables.PolyBox
import org.melmevik.compose.composables.PolyColumn
import org.melmevik.compose.composables.PolyImage
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.PolyRow
import org.melmevik.compose.layout.px
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.runtime.PolyComposeHost
import org.melmevik.compose.runtime.PolyComposeRuntime
import org.melmevik.compose.stubs.QueueRenderer
import org.melmevik.compose.stubs.StubHost
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NodeUiTest {
    @Test
    fun runtimeComposesLaysOutAndRelaysOnlyWhenSomethingChanged() {
        val rt = PolyComposeRuntime()
        var width by mutableStateOf(20)
        var label = "ab"
        rt.setContent {
            PolyColumn(PolyModifier.padding(2f), gap = 3f) {
                PolyBox(PolyModifier.size(width.px, 10.px).tag("box"))
                McText("", PolyModifier.tag("text"), textProvider = { label })
            }
        }
        rt.frame(100f, 50f)
        val box = rt.root.find("box")
        assertEquals(listOf(2f, 2f, 20f, 10f), listOf(box.x, box.y, box.width, box.height))
        // The text sits below the box: padding 2 + box height 10 + gap 3 = 15.
        assertEquals(15f, rt.root.find("text").y)
        assertFalse(rt.layoutIfChanged(100f, 50f))

        // A state change shows in the tree once the host's frame returns.
        width = 30
        PolyComposeHost.huds.frame(System.nanoTime())
        assertTrue(rt.layoutIfChanged(100f, 50f))
        assertEquals(30f, box.width)
        // A new available width forces a relayout without any content change, and so does a font
        // metrics revision next.
        assertTrue(rt.layoutIfChanged(120f, 50f))
        FontManager.invalidateMetrics()
        assertTrue(rt.layoutIfChanged(120f, 50f))
        assertFalse(rt.layoutIfChanged(120f, 50f))

        // A provider's new text is only read once the content is marked changed.
        val text = rt.root.find("text")
        val before = text.width
        label = "abcdef"
        // label is a plain var, not state, so the runtime is not told it changed and the old width
        // stays.
        assertFalse(rt.layoutIfChanged(120f, 50f))
        rt.contentChanged()
        assertTrue(rt.layoutIfChanged(120f, 50f))
        assertTrue(text.width > before)

        rt.invalidateLayout()
        val revision = rt.revision
        // invalidateLayout forces the next call to relayout, and that relayout raises revision by
        // one.
        assertTrue(rt.layoutIfChanged(120f, 50f))
        assertEquals(revision + 1, rt.revision)

        rt.dispose()
        assertTrue(rt.root.children.isEmpty())
    }

    @Test
    fun nodesDrawDecorationClipFadeImageAndCanvases() {
        val rt = PolyComposeRuntime()
        val sq = PolyModifier.size(10.px, 10.px)
        var liveCalls = 0
        rt.setContent {
            PolyRow(PolyModifier.padding(4f), gap = 4f) {
                PolyBox(PolyModifier.size(20.px, 20.px).background(RED, 6f).border(GREEN, 2f))
                PolyBox(sq.clip()) { PolyBox(PolyModifier.size(30.px, 30.px).background(BLUE)) }
                PolyBox(sq.background(RED).fade { 0.5f })
                PolyBox(sq.background(RED).fade { 0f })
                PolyImage(solid(4, 4, BLUE.argb))
                NodeCanvas(sq) { ctx, x, y, w, h -> ctx.renderer.rect(x, y, w, h, YELLOW.argb, 0f) }
                NodeCanvas(sq, live = true) { ctx, x, y, w, h -> liveCalls++; ctx.renderer.rect(x, y, w / 2, h, GREEN.argb, 0f) }
            }
        }
        // Row children start at x = 4 with a gap of 4 after each: the 20-wide box at 4, 10-wide
        // boxes at 28, 42 and 56, the 4 by 4 image at 70 and canvases at 78 and 92, all from y =
        // 4.
        rt.frame(120f, 40f)
        val px = Pixels(120, 40) { rt.root.render(it) }
        // Rounded corner left empty, border on the edge, fill inside.
        assertTrue(px.alpha(4, 4) < 64)
        // (14, 4) lies in the 2 px border band along the top edge; (14, 14) is inside the fill.
        px.assertNear(14, 4, GREEN.argb)
        px.assertNear(14, 14, RED.argb)
        // The clipped child stops at its parent's bounds.
        px.assertNear(33, 9, BLUE.argb)
        // y = 20 is below the clipped parent (rows 4 to 14) though the 30 by 30 child would reach
        // it.
        assertEquals(0, px.alpha(33, 20))
        // Half faded, and fully faded skipped.
        assertTrue(px.alpha(47, 9) in 120..136)
        assertEquals(0, px.alpha(61, 9))
        px.assertNear(72, 5, BLUE.argb)
        px.assertNear(80, 9, YELLOW.argb)
        px.assertNear(93, 9, GREEN.argb)
        // The live canvas fills only its left half, 92 to 97, so x = 98 stays empty.
        assertEquals(0, px.alpha(98, 9))
        assertEquals(1, liveCalls)
        rt.dispose()
    }

    @Test
    fun mcTextDrawsWithOutlineAndChromaColour() {
        StubHost.install()
        val rt = PolyComposeRuntime()
        rt.setContent {
            PolyColumn {
                McText("§lWW", PolyModifier.tag("outlined"), color = PolyColor.WHITE, outlineColor = BLUE, scale = 2f)
                McText("WW", PolyModifier.tag("chroma"), color = PolyColor(0xFFFF0000.toInt(), chroma = true), scale = 2f)
            }
        }
        rt.frame(100f, 60f)
        val px = Pixels(100, 60) { rt.root.render(it) }
        // seen looks only at pixels inside the tagged node's laid-out bounds, so each check covers
        // one line of text.
        fun seen(tag: String, test: (Int) -> Boolean): Boolean {
            val n = rt.root.find(tag)
            return (n.x.toInt() until (n.x + n.width).toInt()).any { x -> (n.y.toInt() until (n.y + n.height).toInt()).any { y -> test(px[x, y]) } }
        }
        assertTrue(seen("outlined", ::whitish))
        assertTrue(seen("outlined") { it == BLUE.argb })
        // A chroma colour keeps its saturation and brightness while its hue turns.
        assertTrue(seen("chroma") { c -> c ushr 24 == 255 && listOf(16, 8, 0).map { c ushr it and 0xFF }.let { it.max() > 230 && it.min() < 25 } })
        assertTrue(!seen("chroma", ::whitish))
        rt.dispose()
    }

    @Test
    fun composeDrawingLandsAtTheNodesPlaceAndPolyBodiesRunEachRender() {
        StubHost.install()
        PolyCompose.install()
        val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
        var records = 0
        var polyRuns = 0
        val draw: DrawScope.() -> Unit = {
            records++
            drawRect(Color.Red, size = Size(20f, 20f))
            drawRect(Brush.horizontalGradient(listOf(Color.Blue, Color.Green), 20f, 60f), Offset(20f, 0f), Size(40f, 10f))
            drawText(measurer, "HH", Offset(0f, 20f), TextStyle(Color.White, fontSize = 16.sp))
            drawPoly { polyRuns++; renderer.rect(50f, 30f, 10f, 10f, YELLOW.argb, 0f) }
        }
        var width by mutableStateOf(60)
        val rt = PolyComposeRuntime()
        rt.setContent { PolyBox(PolyModifier.padding(10f)) { DrawCanvas(PolyModifier.size(width.px, 40.px), draw) } }
        rt.frame(100f, 60f)
        val px = Pixels(100, 60) { rt.root.render(it) }
        // The canvas starts at (10, 10), so the 20 by 20 red rect covers 10 to 30 and (9, 9) stays
        // empty.
        px.assertNear(15, 15, RED.argb)
        assertEquals(0, px.alpha(9, 9))
        // The gradient runs from blue to green across its rect.
        assertTrue(px[31, 15] and 0xFF > 200 && px[68, 15] shr 8 and 0xFF > 180)
        assertTrue((10 until 40).any { x -> (30 until 50).any { y -> whitish(px[x, y]) } })
        px.assertNear(65, 45, YELLOW.argb)
        Pixels(100, 60) { rt.root.render(it) }
        // The second render replays the recording without rerunning the DrawScope body, while the
        // drawPoly block runs again.
        assertEquals(1 to 2, records to polyRuns)
        // A new size records again.
        width = 80
        rt.frame(100f, 60f)
        Pixels(100, 60) { rt.root.render(it) }
        // Width 80 changes the canvas size, so the body records once more and the drawPoly block
        // runs in this render too.
        assertEquals(2 to 3, records to polyRuns)
        rt.dispose()
    }

    @Test
    fun decorationIsReplayedUntilColourOrBoundsChange() {
        val rt = PolyComposeRuntime()
        var color by mutableStateOf(RED)
        var size by mutableStateOf(20)
        rt.setContent { PolyBox(PolyModifier.size(size.px, 20.px).background(color, 4f).border(GREEN, 2f)) }
        val gpu = QueueRenderer()
        // With cacheNodes the context keeps each node's decoration batches between frames.
        val ctx = RenderContext(gpu, cacheNodes = true)
        fun frame(): List<QueueRenderer.Batch> {
            rt.frame(50f, 50f)
            rt.root.render(ctx)
            return gpu.endFrame()
        }
        val first = frame()
        assertTrue(first.any { b -> b.colors.any { it == RED.argb } })
        // The second frame hands on the very batches captured by the first.
        val second = frame()
        assertEquals(first.size, second.size)
        // Identity, not equality: the cached batch objects themselves are handed on.
        assertTrue(first.indices.all { first[it] === second[it] })

        color = BLUE
        val recoloured = frame()
        assertTrue(recoloured.none { it in first })
        assertTrue(recoloured.any { b -> b.colors.any { it == BLUE.argb } })
        size = 30
        val resized = frame()
        assertTrue(resized.none { it in recoloured })
        // Width 30 puts vertices past 25, which the 20-wide box never reached, so the geometry was
        // rebuilt.
        assertTrue(resized.any { b -> b.verts.any { it > 25f } } && recoloured.none { b -> b.verts.any { it > 25f } })
        rt.dispose()
    }
}
