package org.melmevik.compose.render

/**
 * Optional renderer surface for retained draw capture. A renderer that implements it can hand
 * back the draw commands queued since a [mark] and replay them later through [append].
 *
 * The state methods let a caller check whether the renderer state that affected a captured
 * output is still the same, and save or restore that state around a replay.
 */
public interface CapturingRenderer {
    /** Return an opaque mark at the current draw queue position. */
    public fun mark(): Any

    /** Return everything appended to the draw queue after [mark]. */
    public fun since(mark: Any): Any

    /** Return true when [captured] is still valid for this renderer/frame. */
    public fun valid(captured: Any): Boolean

    /** Append previously captured draw commands for replay. */
    public fun append(captured: Any)

    /** Return an opaque key for the renderer state affecting captured output. */
    public fun stateKey(): Any

    /** Return true when [key] still matches the renderer's current state. */
    public fun sameState(key: Any): Boolean

    /** Save the renderer's current state. */
    public fun saveState(): Any

    /** Restore a state saved by [saveState]. */
    public fun restoreState(saved: Any)
}
