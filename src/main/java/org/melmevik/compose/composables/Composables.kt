package org.melmevik.compose.composables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.key
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.backend.RecordingCanvas
import org.melmevik.compose.layout.PolyLayoutType
import org.melmevik.compose.node.CanvasNode
import org.melmevik.compose.node.ImageNode
import org.melmevik.compose.node.McTextNode
import org.melmevik.compose.node.PolyNode
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.runtime.PolyApplier

// The default contents are the shared empty lambdas of [EmptyContent], made once.

/** A container whose children all start at its content origin. */
@Composable
fun PolyBox(
    modifier: PolyModifier = PolyModifier,
    content: @Composable () -> Unit = EmptyContent.box,
) = Container(PolyLayoutType.Stack, modifier, 0f, content)

/** A container laying its children out left to right, [gap] apart. */
@Composable
fun PolyRow(
    modifier: PolyModifier = PolyModifier,
    gap: Float = 0f,
    content: @Composable () -> Unit = EmptyContent.row,
) = Container(PolyLayoutType.Row, modifier, gap, content)

/** A container laying its children out top to bottom, [gap] apart. */
@Composable
fun PolyColumn(
    modifier: PolyModifier = PolyModifier,
    gap: Float = 0f,
    content: @Composable () -> Unit = EmptyContent.column,
) = Container(PolyLayoutType.Column, modifier, gap, content)

@Composable
private fun Container(type: PolyLayoutType, modifier: PolyModifier, gap: Float, content: @Composable () -> Unit) {
    ComposeNode<PolyNode, PolyApplier>(
        // The layout kind and gap survive applyTo, so they are set apart from the modifier.
        factory = { PolyNode().apply { style.layoutType = type } },
        update = {
            set(modifier) { it.applyTo(style) }
            set(gap) { style.gap = it }
        },
        content = content,
    )
}

/** Minecraft text; `§` codes format it. It sizes itself from its text and scale. */
@Composable
fun McText(
    text: String,
    modifier: PolyModifier = PolyModifier,
    color: PolyColor = PolyColor.WHITE,
    shadow: Boolean = true,
    scale: Float = 1f,
    outlineColor: PolyColor? = null,
    textProvider: (() -> String)? = null,
) {
    ComposeNode<McTextNode, PolyApplier>(
        factory = { McTextNode() },
        update = {
            set(modifier) { it.applyTo(style) }
            set(text) { this.text = it }
            set(color) { this.color = it }
            set(shadow) { this.shadow = it }
            set(scale) { this.scale = it }
            set(outlineColor) { this.outlineColor = it }
            set(textProvider) { this.textProvider = it }
            // applyTo resets the size, and the fields above change it: measured again every time.
            reconcile { remeasure() }
        },
    )
}

/** A [bitmap] at its own size. */
@Composable
fun PolyImage(bitmap: PolyBitmap, modifier: PolyModifier = PolyModifier) {
    // The node holds its bitmap for life, so another bitmap makes another node.
    key(bitmap) {
        ComposeNode<ImageNode, PolyApplier>(
            factory = { ImageNode(bitmap) },
            update = { set(modifier) { it.applyTo(style); remeasure() } },
        )
    }
}

/**
 * A node drawn by [onDraw] with the render's context and the node's bounds; [live] runs it at
 * draw time through [RenderContext.live].
 */
@Composable
fun NodeCanvas(
    modifier: PolyModifier = PolyModifier,
    live: Boolean = false,
    onDraw: (RenderContext, x: Float, y: Float, width: Float, height: Float) -> Unit,
) {
    ComposeNode<CanvasNode, PolyApplier>(
        factory = { CanvasNode() },
        update = {
            set(modifier) { it.applyTo(style) }
            set(live) { this.live = it }
            set(onDraw) { this.onDraw = it }
        },
    )
}

/**
 * A node drawn by Compose's own [DrawScope]: [onDraw] is recorded at the node's size (again when
 * the size changes) and replayed at the node's place at every render; its
 * [org.melmevik.compose.backend.drawPoly] bodies run through [RenderContext.live]. Needs
 * [org.melmevik.compose.backend.PolyCompose.install].
 */
@Composable
fun DrawCanvas(modifier: PolyModifier = PolyModifier, onDraw: DrawScope.() -> Unit) {
    ComposeNode<CanvasNode, PolyApplier>(
        factory = { CanvasNode() },
        update = {
            set(modifier) { it.applyTo(style) }
            set(onDraw) { this.onDraw = DrawRecording(it) }
        },
    )
}

/** Records a [DrawScope] block into a [RecordingCanvas] and replays it onto a [PolyCanvas]. */
private class DrawRecording(private val block: DrawScope.() -> Unit) : (RenderContext, Float, Float, Float, Float) -> Unit {
    private var recording: RecordingCanvas? = null
    private var size = Size.Unspecified

    override fun invoke(ctx: RenderContext, x: Float, y: Float, width: Float, height: Float) {
        val s = Size(width, height)
        val rec = recording?.takeIf { size == s } ?: RecordingCanvas().also {
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, it, s, block)
            recording = it
            size = s
        }
        // The recording is in the node's own coordinates.
        ctx.save()
        ctx.renderer.translate(x, y)
        rec.replay(PolyCanvas(ctx)) { op -> ctx.live { op(PolyCanvas(it)) } }
        ctx.restore()
    }
}
