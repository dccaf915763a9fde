/*
 * Walks the polygon contours of a PolyComposePath as Compose path segments: a Move per contour,
 * then a Line per following point, and for closed contours a Close, preceded by a closing Line
 * when needed. The cursor is the pair contour and step. steps gives each contour's segment count,
 * and next advances step up to that count before moving on to the next contour. next() reuses one
 * scratch buffer and copies out the points it returns.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.CloseSegment
import androidx.compose.ui.graphics.DoneSegment
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathIterator
import androidx.compose.ui.graphics.PathSegment

internal class PolyPathIterator(
    override val path: Path,
    override val conicEvaluation: PathIterator.ConicEvaluation,
    override val tolerance: Float,
) : PathIterator {
    private val source = path as PolyComposePath
    private val contours = source.allContours()
    private var contour = 0
    private var step = 0

    private val scratch = FloatArray(8)

    override fun calculateSize(includeConvertedConics: Boolean): Int =
        contours.indices.sumOf { steps(it) }

    override fun hasNext(): Boolean = contour < contours.size

    override fun next(outPoints: FloatArray, offset: Int): PathSegment.Type {
        check(outPoints.size - offset >= 8) { "The points array must contain at least 8 floats" }
        if (!hasNext()) return PathSegment.Type.Done
        val c = contours[contour]
        val n = c.size / 2

        val type = when {
            step == 0 -> {
                outPoints[offset] = c[0]
                outPoints[offset + 1] = c[1]
                PathSegment.Type.Move
            }
            // Close comes only on closed contours, as the last step. An unrepeated triangle has n
            // = 3 and 5 steps: Move p0, Line p0-p1, Line p1-p2, Line p2-p0, Close.
            step >= n && step >= steps(contour) - 1 -> PathSegment.Type.Close
            else -> {
                val prev = 2 * step - 2
                c.copyInto(outPoints, destinationOffset = offset, startIndex = prev, endIndex = prev + 2)
                // step % n wraps to point 0 at step n, so the closing Line ends at the first
                // point.
                outPoints[offset + 2] = c[2 * (step % n)]
                outPoints[offset + 3] = c[2 * (step % n) + 1]
                PathSegment.Type.Line
            }
        }

        step++
        if (step == steps(contour)) {
            contour++
            step = 0
        }
        return type
    }

    override fun next(): PathSegment {
        val type = next(scratch)
        return when (type) {
            PathSegment.Type.Done  -> DoneSegment
            PathSegment.Type.Close -> CloseSegment
            PathSegment.Type.Move  -> PathSegment(type, scratch.copyOf(2), 0f)
            else                   -> PathSegment(type, scratch.copyOf(4), 0f)
        }
    }

    /**
     * Open contours get one step per point. Closed ones add a Close, plus a closing Line unless
     * the last point already repeats the first.
     */
    private fun steps(contour: Int): Int {
        val c = contours[contour]
        if (!source.closedAt(contour)) return c.size / 2
        val lastDiffersFromFirst = c[0] != c[c.size - 2] || c[1] != c[c.size - 1]
        return c.size / 2 + (if (lastDiffersFromFirst) 2 else 1)             // +Close
    }
}
