/*
 * Wraps a Compose ColorMatrix as a platform color filter.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.platform.PlatformColorFilter

internal class MatrixFilter(val matrix: ColorMatrix) : PlatformColorFilter()
