package org.melmevik.compose.runtime

import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

object PolyComposeHost {
    /** The shared clock runtimes use by default, driven by the host's HUD frames. */
    val huds: PolyComposeClock = HostClock()

    /**
     * A [BroadcastFrameClock] and a [Recomposer] whose coroutines run on a queue that [frame] drains
     * on the calling thread; there is no thread of its own.
     */
    private class HostClock : PolyComposeClock {
        private val queue = ArrayDeque<Runnable>()

        private val dispatcher = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) {
                synchronized(queue) { queue.addLast(block) }
            }
        }

        private val clock = BroadcastFrameClock()

        override val recomposer = Recomposer(dispatcher + clock)

        init {
            CoroutineScope(dispatcher + clock).launch(start = CoroutineStart.UNDISPATCHED) {
                recomposer.runRecomposeAndApplyChanges()
            }
            drain()
        }

        override fun frame(nanos: Long) {
            // State changes made since the last frame reach the recomposer first.
            Snapshot.sendApplyNotifications()
            drain()
            clock.sendFrame(nanos)
            // Recomposition and the frame callbacks resumed by the frame run here.
            drain()
        }

        private fun drain() {
            while (true) {
                val next = synchronized(queue) { queue.removeFirstOrNull() } ?: return
                next.run()
            }
        }
    }
}
