package org.melmevik.compose.runtime

import androidx.compose.runtime.Recomposer

/** A frame clock driven by the host: [frame] runs the composition's pending work on the calling thread. */
interface PolyComposeClock {
    val recomposer: Recomposer

    fun frame(nanos: Long)
}
