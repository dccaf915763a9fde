/*
 * Pairs a GradientShader for color with a PolyFade used as the mask.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.platform.PlatformShader
import org.melmevik.compose.render.PolyFade

internal class MaskedShader(
    val color: GradientShader,
    val mask: PolyFade,
) : PlatformShader
