/*
 * Marks an ImageBitmap as a platform shader that holds only the image.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.platform.PlatformShader

internal class ImageShader(val image: ImageBitmap) : PlatformShader
