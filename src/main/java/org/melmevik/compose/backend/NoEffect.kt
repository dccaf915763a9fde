/*
 * A single shared platform render effect with no state.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.platform.PlatformRenderEffect

internal object NoEffect : PlatformRenderEffect
