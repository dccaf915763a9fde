// Stands in for the host's GPU renderer: a PolyTessellator that queues the batches it is handed
// (texture, vertices, colours) where the host would upload them, and can capture and replay them,
// so PolyNode's decoration capture runs.
package org.melmevik.compose.stubs

import org.melmevik.compose.render.CapturingRenderer
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.PolyTessellator

class QueueRenderer : PolyTessellator(), CapturingRenderer {
    class Batch(val texture: Any, val premultiplied: Boolean, val nearest: Boolean, val verts: FloatArray, val colors: IntArray)

    /** Batches captured since a mark, with the draw boxes they covered. */
    private class Captured(val owner: QueueRenderer, val batches: List<Batch>, val boxes: FloatArray)

    private class Mark(val batch: Int, val box: Int)

    /** What this frame has sent so far, in draw order. */
    private val queue = ArrayList<Batch>()

    /** Ends the frame: hands back its batches in draw order and starts the next one empty. */
    fun endFrame(): List<Batch> {
        flush()
        val out = queue.toList()
        queue.clear()
        resetTessellator()
        return out
    }

    override fun submit(texture: Any, premultiplied: Boolean, nearest: Boolean, verts: FloatArray, colors: IntArray, bounds: FloatArray) {
        queue += Batch(texture, premultiplied, nearest, verts, colors)
    }

    override fun bitmapTexture(bitmap: PolyBitmap): Any = bitmap

    override fun live(draw: PolyRenderer.() -> Unit) = draw()

    // Marks flush first, so a capture holds exactly the draws made after its mark.
    override fun mark(): Any { flush(); return Mark(queue.size, drawBoxMark) }

    override fun since(mark: Any): Any {
        flush()
        val m = mark as Mark
        return Captured(this, queue.subList(m.batch, queue.size).toList(), drawBoxesSince(m.box))
    }

    override fun valid(captured: Any): Boolean = captured is Captured && captured.owner === this

    override fun append(captured: Any) {
        flush()
        val c = captured as Captured
        queue += c.batches
        appendDrawBoxes(c.boxes)
    }
}
