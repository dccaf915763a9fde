/*
 * Carries a tint color and blend mode as a platform color filter value.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.platform.PlatformColorFilter

internal class TintFilter(
    val color: Color,
    val blendMode: BlendMode
) : PlatformColorFilter()
