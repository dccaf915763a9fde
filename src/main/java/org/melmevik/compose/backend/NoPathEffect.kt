/*
 * A single shared PathEffect with no state or parameters.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.PathEffect

internal object NoPathEffect : PathEffect
