package org.melmevik.compose.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import org.melmevik.compose.layout.PolyLayoutEngine
import org.melmevik.compose.node.PolyNode
import org.melmevik.compose.node.RootNode
import org.melmevik.compose.render.FontManager

/**
 * Glues a Compose [Composition] to the PolyUI layout pass, clocked by the [host] rather than an
 * internal Compose coroutine loop.
 */
class PolyComposeRuntime(private val host: PolyComposeClock = PolyComposeHost.huds) {
    val root: RootNode = RootNode()
    private val applier = PolyApplier(root)
    private val composition: Composition = Composition(applier, host.recomposer)

    /**
     * Bumped by [layout] every time the node tree is re-laid-out, and by [layoutIfChanged] when a
     * content re-measure changed nothing that needs a full layout.
     */
    var revision: Long = 0L
        private set

    /** The current [applier] change count. */
    private val changes: Long get() = applier.changes

    // Inputs of the last layout. [layoutIfChanged] skips the full tree walk when none of them changed;
    // the markers start at impossible values so the first call always lays out.
    @Volatile
    private var laidOutChanges: Long = -1L
    private var laidOutW = Float.NaN
    private var laidOutH = Float.NaN
    private var laidOutFonts = -1 // FontManager revision the geometry last did a full layout against

    /**
     * A content re-measure is pending, set by [contentChanged].
     * [layoutIfChanged] re-measures content on its next call and only re-lays-out if a size actually
     * moved; consuming it clears the request.
     */
    @Volatile
    private var contentStale = false

    fun setContent(content: @Composable () -> Unit) {
        // Force a re-layout after the content is replaced.
        laidOutChanges = -1L
        composition.setContent(content)
    }

    /**
     * Clock the composition (Compose frame callbacks, e.g. animations) with the host frame time,
     * then lay out for [parentWidth] x [parentHeight].
     */
    fun frame(parentWidth: Float, parentHeight: Float, nanos: Long = System.nanoTime()) {
        // The host is clocked first so the layout sees the tree as this frame left it.
        host.frame(nanos)
        layout(parentWidth, parentHeight)
    }

    /**
     * Re-run UI layout for [parentWidth] x [parentHeight].
     */
    fun layout(parentWidth: Float, parentHeight: Float) {
        revision++
        contentStale = false
        // These record the inputs that `layoutIfChanged` compares against to decide whether to
        // skip.
        laidOutChanges = changes
        laidOutW = parentWidth
        laidOutH = parentHeight
        laidOutFonts = FontManager.revision
        PolyLayoutEngine.layout(root, parentWidth, parentHeight)
    }

    /**
     * Re-lays-out only when the node tree changed since the last [layout], the input size or font
     * revision changed, or a pending content re-measure changed a node's size. Returns `true` when
     * anything was updated.
     */
    fun layoutIfChanged(parentWidth: Float, parentHeight: Float): Boolean {
        // `laidOutW` and `laidOutH` start as NaN, which is unequal to every width, so the first
        // call is always structural.
        val structural = changes != laidOutChanges || parentWidth != laidOutW ||
                parentHeight != laidOutH || FontManager.revision != laidOutFonts

        if (!structural) {
            if (!contentStale) return false
            // The flag is cleared before re-measuring, so a `contentChanged` call made during the
            // walk still counts for the next call.
            contentStale = false
            if (remeasureContent(root)) {
                // `layout` bumps `revision` itself, so only the other branch needs to.
                layout(parentWidth, parentHeight)
            } else {
                // Content changed without moving any size: only bump the revision.
                revision++
            }
            return true
        }
        layout(parentWidth, parentHeight)
        return true
    }

    /**
     * Re-measures the content of [node] and its descendants.
     * Returns true when the width or height of any of them changed.
     */
    private fun remeasureContent(node: PolyNode): Boolean {
        val oldW = node.style.width
        val oldH = node.style.height
        node.measureContent()
        var structural = node.style.width != oldW || node.style.height != oldH
        // This does not stop early, so every descendant is re-measured even after one has changed
        // size.
        for (c in node.children) if (remeasureContent(c)) structural = true
        return structural
    }

    /** Mark the content as dirty so the next [layoutIfChanged] re-measures it. */
    fun contentChanged() {
        contentStale = true
    }

    /**
     * Force the next [layoutIfChanged] to re-lay-out.
     */
    fun invalidateLayout() {
        // This uses the same -1 marker as `setContent`, which no real change count can equal.
        laidOutChanges = -1L
    }

    fun dispose() = composition.dispose()
}
