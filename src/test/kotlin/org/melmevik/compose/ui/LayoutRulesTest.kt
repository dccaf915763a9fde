/*
 * Checks the layout rules of rows, columns and plain boxes by composing small trees, running one
 * frame and comparing each tagged node's x, y, width and height with hand-worked numbers. Two
 * further tests drive a keyed list through the applier and swap a node's modifier to see which
 * style fields reset. Each test builds its own PolyComposeRuntime and disposes it, so no tree
 * carries over.
 */
package org.melmevik.compose.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.compose.composables.PolyBox
import org.melmevik.compose.composables.PolyColumn
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.PolyRow
import org.melmevik.compose.layout.PolyAlign
import org.melmevik.compose.layout.PolyInsets
import org.melmevik.compose.layout.PolyLayoutType
import org.melmevik.compose.layout.PolyPositionMode
import org.melmevik.compose.layout.PolySize
import org.melmevik.compose.layout.px
import org.melmevik.compose.node.PolyNode
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.runtime.PolyComposeRuntime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class LayoutRulesTest {
    /** Bounds of every tagged node, and of the root under "root", after one frame. */
    private fun laidOut(content: @Composable () -> Unit): Map<Any?, List<Float>> {
        val rt = PolyComposeRuntime()
        rt.setContent(content)
        rt.frame(200f, 100f)
        val out = HashMap<Any?, List<Float>>()
        // Depth-first walk; every untagged node is stored under null, and a repeated tag keeps
        // only the node visited last, so asserted nodes need distinct tags.
        fun walk(n: PolyNode, tag: Any?) {
            out[tag] = listOf(n.x, n.y, n.width, n.height)
            n.children.forEach { walk(it, it.style.tag) }
        }
        walk(rt.root, "root")
        rt.dispose()
        return out
    }

    private fun sq(tag: String, w: Int, h: Int) = PolyModifier.size(w.px, h.px).tag(tag)

    @Test
    fun rowAndColumnStackWithGapPaddingMarginAndAlign() {
        val root = laidOut {
            PolyRow(PolyModifier.padding(5f).margin(1f, 2f, 0f, 0f).tag("row"), gap = 4f) {
                PolyBox(sq("a", 10, 30))
                PolyBox(sq("b", 10, 10).margin(3f).align(PolyAlign.Center))
                PolyBox(sq("c", 10, 10).align(PolyAlign.Bottom))
            }
        }
        // Wrap: widths, margins and two gaps plus padding across; the tallest child plus padding down.
        assertEquals(listOf(1f, 2f, 10f + 16f + 10f + 8f + 10f, 40f), root.getValue("row"))
        // The row's padding 5 adds to its margin offset, so a sits at 1 + 5 and 2 + 5.
        assertEquals(listOf(6f, 7f, 10f, 30f), root.getValue("a"))
        // Centring uses b's margin box: x is 6 + 10 + gap 4 + margin 3 = 23, and the 16-tall
        // margin box centres in 30 rows, (30 - 16) / 2 = 7, plus the top margin 3.
        assertEquals(listOf(6f + 14f + 3f, 7f + 3f + 7f, 10f, 10f), root.getValue("b"))
        // Bottom alignment gives y = 7 + (30 - 10) = 27; x passes a, b's 16-wide margin box and
        // two gaps, 6 + 10 + 4 + 16 + 4 = 40.
        assertEquals(listOf(6f + 34f, 7f + 20f, 10f, 10f), root.getValue("c"))

        val col = laidOut {
            PolyColumn(PolyModifier.padding(2f, 4f, 6f, 8f).tag("col"), gap = 3f) {
                PolyBox(sq("a", 40, 10))
                PolyBox(sq("b", 10, 10).align(PolyAlign.Right).margin(0f, 1f, 2f, 0f))
                PolyBox(sq("c", 10, 10).align(PolyAlign.Center))
            }
        }
        // padding(2, 4, 6, 8) reads left, top, right, bottom: width is the widest child 40 plus 2
        // and 6, and b's top margin 1 makes its share of the height 11.
        assertEquals(listOf(0f, 0f, 48f, 4f + 10f + 3f + 11f + 3f + 10f + 8f), col.getValue("col"))
        // Right alignment keeps b's right margin inside the content width, 40 - 10 - 2 = 28; y
        // passes a, the gap and b's top margin, 10 + 3 + 1 = 14.
        assertEquals(listOf(2f + 28f, 4f + 14f, 10f, 10f), col.getValue("b"))
        // Centred across 40, (40 - 10) / 2 = 15; y is 10 + 3 + 11 + 3 = 27 below the top padding.
        assertEquals(listOf(2f + 15f, 4f + 27f, 10f, 10f), col.getValue("c"))
    }

    @Test
    fun stackAlignsAndAbsoluteOrRelativeNodesLeaveOrKeepTheirFlowPlace() {
        val root = laidOut {
            PolyBox(PolyModifier.size(100.px, 60.px).padding(10f).tag("box")) {
                PolyBox(sq("center", 20, 20).align(PolyAlign.Center))
                PolyBox(sq("corner", 20, 20).align(PolyAlign.BottomRight).margin(2f))
                PolyBox(sq("abs", 5, 5).position(30f, 1f))
            }
            PolyColumn(PolyModifier.position(0f, 70f).tag("wrap")) {
                PolyBox(sq("shifted", 10, 10).position(3f, 4f, PolyPositionMode.Relative))
                PolyBox(sq("next", 10, 10))
                PolyBox(sq("far", 500, 500).position(0f, 0f))
            }
        }
        // The content area is 80 by 40 at (10, 10), so a centred 20 by 20 child lands at 10 + 30
        // and 10 + 10.
        assertEquals(listOf(40f, 20f, 20f, 20f), root.getValue("center"))
        // BottomRight subtracts the margin: 10 + 80 - 20 - 2 = 68 and 10 + 40 - 20 - 2 = 28.
        assertEquals(listOf(68f, 28f, 20f, 20f), root.getValue("corner"))
        // An absolute position is measured from the parent's padded origin, 10 + 30 and 10 + 1.
        assertEquals(listOf(40f, 11f, 5f, 5f), root.getValue("abs"))
        // The absolute child neither grows the wrapped column nor moves its siblings.
        assertEquals(listOf(0f, 70f, 10f, 20f), root.getValue("wrap"))
        // Relative mode moves the node by (3, 4) from its flow place at the column's origin (0,
        // 70).
        assertEquals(listOf(3f, 74f, 10f, 10f), root.getValue("shifted"))
        // next follows shifted's unshifted flow place, 70 + 10, so a relative offset leaves
        // siblings where they were.
        assertEquals(listOf(0f, 80f, 10f, 10f), root.getValue("next"))
        // The root takes the whole parent size.
        assertEquals(listOf(0f, 0f, 200f, 100f), root.getValue("root"))
    }

    @Test
    fun applierInsertsMovesAndRemovesKeepingParentLinks() {
        val rt = PolyComposeRuntime()
        var items by mutableStateOf(listOf("a", "b", "c"))
        rt.setContent { PolyRow { for (i in items) key(i) { PolyBox(PolyModifier.tag(i)) } } }
        val row = rt.root.children.single()
        fun tags() = row.children.map { it.style.tag }
        val a = row.find("a")
        val b = row.find("b")

        items = listOf("c", "a", "d", "b")
        rt.frame(10f, 10f)
        assertEquals(listOf("c", "a", "d", "b"), tags())
        // key(i) keeps a node's identity, so a is the same object after moving.
        assertSame(a, row.find("a"))
        items = listOf("d", "a")
        rt.frame(10f, 10f)
        assertEquals(listOf("d", "a"), tags())
        assertEquals(listOf(row, row), row.children.map { it.parent })
        assertNull(b.parent)
        assertSame(rt.root, row.parent)
        // A run of two keyed children moved forward, then back in front.
        items = listOf("d", "a", "b", "c")
        rt.frame(10f, 10f)
        items = listOf("b", "c", "d", "a")
        rt.frame(10f, 10f)
        assertEquals(listOf("b", "c", "d", "a"), tags())
        items = listOf("b", "d", "a", "c")
        rt.frame(10f, 10f)
        assertEquals(listOf("b", "d", "a", "c"), tags())
        rt.dispose()
    }

    @Test
    fun applyToResetsAllButLayoutKindAndGap() {
        val rt = PolyComposeRuntime()
        var plain by mutableStateOf(false)
        rt.setContent {
            val full = PolyModifier.size(9.px, 9.px).padding(1f).margin(2f).align(PolyAlign.Center)
                .position(3f, 4f).background(PolyColor.WHITE, 5f).border(PolyColor.WHITE, 6f).clip()
                .fade { 1f }.tag("x").size(7.px, PolySize.Wrap)
            PolyColumn(if (plain) PolyModifier.tag("x") else full, gap = 8f)
        }
        // The style object is read once and asserted again after the switch, so those assertions
        // rely on this same object being updated in place.
        val s = rt.root.find("x").style
        // A later factory wins over an earlier one for the same field.
        assertEquals(7.px, s.width)
        assertEquals(PolySize.Wrap, s.height)
        plain = true
        rt.frame(10f, 10f)
        // A modifier that only sets a tag returns every field the full modifier had set to its
        // default.
        assertEquals(listOf(PolySize.Wrap, PolySize.Wrap, PolyAlign.TopLeft, PolyInsets(), PolyInsets()),
            listOf(s.width, s.height, s.align, s.padding, s.margin))
        assertEquals(listOf(PolyPositionMode.Relative, 0f, 0f, PolyColor.TRANSPARENT, 0f, PolyColor.TRANSPARENT, 0f, false, null),
            listOf(s.positionMode, s.x, s.y, s.background, s.radius, s.borderColor, s.borderWidth, s.clipToBounds, s.fade))
        // Layout kind and gap come from PolyColumn's own parameters, not the modifier, so they
        // survive the switch.
        assertEquals(PolyLayoutType.Column to 8f, s.layoutType to s.gap)
        rt.dispose()
    }
}
