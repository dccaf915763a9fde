package org.melmevik.compose.render

import java.awt.Color

/**
 * An ARGB colour. A [chroma] colour cycles its hue with time, keeping its alpha, saturation and
 * brightness, so its [argb] is computed each time it is read.
 */
public class PolyColor @JvmOverloads constructor(
    private val base: Int,
    public val chroma: Boolean = false,
) {
    public val argb: Int
        get() {
            if (!chroma) return base
            val hsb = Color.RGBtoHSB(base shr 16 and 0xFF, base shr 8 and 0xFF, base and 0xFF, null)
            val hue = hsb[0] + (System.currentTimeMillis() % CHROMA_PERIOD_MS) / CHROMA_PERIOD_MS.toFloat()
            return (base and 0xFF000000.toInt()) or (Color.HSBtoRGB(hue, hsb[1], hsb[2]) and 0xFFFFFF)
        }

    /** Alpha in 0..255. */
    public val alpha: Int get() = base ushr 24

    override fun equals(other: Any?): Boolean = other is PolyColor && other.base == base && other.chroma == chroma

    override fun hashCode(): Int = base * 31 + chroma.hashCode()

    override fun toString(): String = "PolyColor(#%08X%s)".format(base, if (chroma) ", chroma" else "")

    public companion object {
        private const val CHROMA_PERIOD_MS = 4000L

        @JvmField
        public val WHITE: PolyColor = PolyColor(-1)

        @JvmField
        public val TRANSPARENT: PolyColor = PolyColor(0)
    }
}
