package org.melmevik.compose.render

/** A fillable outline of contours, already flattened to line segments. */
public interface PolyPath {
    /** Even-odd fill rule when true, non-zero otherwise. */
    public val evenOdd: Boolean

    /** Hands every contour to [visitor]: a moveTo, its lineTos, and close for closed ones. */
    public fun visit(visitor: Visitor)

    public interface Visitor {
        public fun moveTo(x: Float, y: Float)
        public fun lineTo(x: Float, y: Float)
        public fun close()
    }
}
