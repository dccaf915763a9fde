package org.melmevik.compose.backend

import androidx.compose.ui.graphics.Canvas

/** A Compose [Canvas] that can also take ops on the [PolyCanvas] it ends in: run now or recorded. */
interface PolyDrawCanvas : Canvas {
    fun polyOp(op: (PolyCanvas) -> Unit)
}
