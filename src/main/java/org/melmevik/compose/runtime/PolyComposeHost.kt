package org.melmevik.compose.runtime

object PolyComposeHost {
    val huds: PolyComposeClock get() = throw NotImplementedError("issue 5")
}
