package org.melmevik.compose.layout

import org.melmevik.compose.node.PolyNode

object PolyLayoutEngine {
    fun layout(root: PolyNode, parentWidth: Float, parentHeight: Float) {
        throw NotImplementedError("issue 5")
    }
}
