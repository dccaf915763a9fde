/*
 * A canvas operation holding a fade; running it restores the canvas renderer.
 */
package org.melmevik.compose.backend

import org.melmevik.compose.render.PolyFade

internal class MaskOp(val fade: PolyFade) : (PolyCanvas) -> Unit {
    override fun invoke(c: PolyCanvas) {
        c.renderer.restore()
    }
}
