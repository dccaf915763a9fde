/*
 * A platform render effect that holds only a blur sigma.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.platform.PlatformRenderEffect

internal class PolyBlurEffect(val sigma: Float) : PlatformRenderEffect
