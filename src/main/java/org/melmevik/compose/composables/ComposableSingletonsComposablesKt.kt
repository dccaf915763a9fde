package org.melmevik.compose.composables

import androidx.compose.runtime.Composable

/**
 * Shared empty composable lambdas.
 */
object `ComposableSingletons$ComposablesKt` {

    /**
     * Empty content created once, so every use shares one instance.
     */
    internal val lambda1248108146: @Composable () -> Unit = {}

    internal val lambda1218149997: @Composable () -> Unit = {}

    internal val lambda669139357: @Composable () -> Unit = {}
}
