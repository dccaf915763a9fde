package org.melmevik.compose.backend

import androidx.compose.ui.graphics.platform.PlatformGraphicsRegistry
import androidx.compose.ui.text.platform.PlatformTextRegistry

/**
 * Call once before composing on this backend. Registers [PolyGraphics] and
 * [PolyText] with compose's platform registries. Later calls do nothing.
 */
object PolyCompose {
    private var installed = false

    @JvmStatic
    @Synchronized
    fun install() {
        // The flag is checked under the lock, so concurrent first calls register each registry
        // entry only once.
        if (installed) return
        installed = true
        PlatformGraphicsRegistry.register(PolyGraphics)
        PlatformTextRegistry.register(PolyText)
    }
}
