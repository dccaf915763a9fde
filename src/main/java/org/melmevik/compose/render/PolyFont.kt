/*
 * Describes a font by name and size and sends width measurement and metrics lookup through one
 * global engine that callers can replace. Metrics are cached per instance and fetched again
 * whenever FontManager.revision differs from the stored revision. An engine must be assigned
 * first, since the default one throws IllegalStateException on each call.
 */
package org.melmevik.compose.render

public data class PolyFont(
    val name: String,
    val size: Float
) {
    public interface Engine {
        public fun measureTextWidth(font: PolyFont, text: String): Float
        public fun metrics(font: PolyFont): Metrics
    }

    /**
     * Declared in the class body, so it is left out of equals, hashCode and copy, and a copied
     * font starts with an empty cache.
     */
    private var cachedMetrics: Metrics? = null
    private var metricsRevision: Int = -1

    public class Metrics @JvmOverloads constructor(
        public val ascent: Float,
        public val descent: Float,
        public val leading: Float,
        public val underlinePosition: Float,
        public val underlineThickness: Float,
        public val strikeoutPosition: Float = ascent / 3f,
        public val strikeoutThickness: Float = underlineThickness,
    ) {
        /**
         * Example: ascent -8, descent 2, leading 1 gives 2 + 8 + 1 = 11.
         */
        public val spacing: Float get() = descent - ascent + leading
    }

    // Cached metrics are reused until the FontManager revision changes.
    public fun getMetrics(): Metrics {
        val rev = FontManager.revision
        val cached = cachedMetrics
        if (cached != null && metricsRevision == rev) return cached
        // If the engine throws here, the previous cache and revision stay unchanged.
        val m = engine.metrics(this)
        cachedMetrics = m
        metricsRevision = rev
        return m
    }

    public fun measureTextWidth(text: String): Float {
        return engine.measureTextWidth(this, text)
    }

    public companion object {
        @JvmStatic
        public var engine: Engine = object : Engine {
            override fun measureTextWidth(font: PolyFont, text: String) =
                error("PolyFont.engine is not installed")
            override fun metrics(font: PolyFont) =
                error("PolyFont.engine is not installed")
        }

        @JvmStatic
        public fun default_(size: Float): PolyFont = PolyFont(FontManager.DEFAULT_KEY, size)
    }
}
