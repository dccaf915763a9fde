package org.melmevik.compose.backend

import androidx.compose.ui.graphics.PathEffect

// Dashed path effect: dash intervals and their phase.
class DashEffect(val intervals: FloatArray, val phase: Float) : PathEffect
