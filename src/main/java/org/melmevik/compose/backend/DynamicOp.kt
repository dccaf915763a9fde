package org.melmevik.compose.backend

import org.melmevik.compose.render.RenderContext

// A draw op that runs its block against the canvas's render context.
class DynamicOp(val block: RenderContext.() -> Unit) : (PolyCanvas) -> Unit {
    /**
     * The context is read from the canvas on every invocation.
     */
    override fun invoke(c: PolyCanvas) {
        block(c.context)
    }
}
