package org.melmevik.compose.backend

import androidx.compose.ui.graphics.platform.PlatformBlurFilter

// Platform blur filter carrying its blur radius.
class BlurFilter(val radius: Float) : PlatformBlurFilter()
