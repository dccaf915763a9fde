/*
 * Holds one empty content lambda per container kind, used as the default by PolyBox, PolyRow and
 * PolyColumn.
 */
package org.melmevik.compose.composables

import androidx.compose.runtime.Composable

/**
 * Shared empty composable lambdas.
 */
object EmptyContent {

    internal val box: @Composable () -> Unit = {}

    internal val row: @Composable () -> Unit = {}

    internal val column: @Composable () -> Unit = {}
}
