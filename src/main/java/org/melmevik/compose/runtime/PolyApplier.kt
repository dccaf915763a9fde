package org.melmevik.compose.runtime

import androidx.compose.runtime.AbstractApplier
import org.melmevik.compose.node.PolyNode

/**
 * Mutates the [PolyNode] tree on behalf of the Compose runtime. Children are kept in insertion
 * order; positions are derived later by [org.melmevik.compose.layout.PolyLayoutEngine].
 *
 * [changes] increments at the end of every batch of changes ([onEndChanges]) so the runtime can tell
 * whether the tree may have changed since its last layout.
 */
internal class PolyApplier(root: PolyNode) : AbstractApplier<PolyNode>(root) {

    var changes: Long = 0
        private set

    override fun onEndChanges() {
        changes++
    }

    /**
     * The new child takes its parent link before it joins the list, so it is never listed without
     * one.
     */
    override fun insertTopDown(index: Int, instance: PolyNode) {
        instance.parent = current
        current.children.add(index, instance)
    }

    override fun insertBottomUp(index: Int, instance: PolyNode) {
        // No-op: top-down insertion already attached the instance.
    }

    override fun remove(index: Int, count: Int) {
        // Each removal shifts the next child down into `index`, so the same index is removed
        // `count` times.
        repeat(count) {
            current.children.removeAt(index).parent = null
        }
    }

    override fun move(from: Int, to: Int, count: Int) {
        // Forward, each node of the run is next at `from` and goes just before the node that stood
        // at `to`; backward, each insertion in front moves the rest of the run one place on.
        repeat(count) {
            if (to > from) current.children.add(to - 1, current.children.removeAt(from))
            else current.children.add(to + it, current.children.removeAt(from + it))
        }
    }

    override fun onClear() {
        // Parent links are cleared before the list is emptied, so no detached child still points
        // at the root.
        root.children.forEach { it.parent = null }
        root.children.clear()
    }
}
