package org.melmevik.compose.render

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Glyph coverage gamma by text colour: light text reads thinner than dark text at the same
 * coverage, so the lighter a colour's band, the more its coverage is lifted.
 */
internal object PolyMaskGamma {
    private const val BANDS = 4

    /** One 256-entry coverage table per band. */
    private val tables = Array(BANDS) { band ->
        val exponent = 1f / (1f + band * 0.15f)
        ByteArray(256) { c -> (255f * (c / 255f).pow(exponent)).roundToInt().toByte() }
    }

    /** The band (0 = darkest) of [color]'s luminance; alpha is ignored. */
    fun bucket(color: Int): Int {
        val lum = (299 * (color shr 16 and 0xFF) + 587 * (color shr 8 and 0xFF) + 114 * (color and 0xFF)) / 1000
        return lum * BANDS / 256
    }

    /** A new raster with [r]'s coverage remapped for band [lum]; [r] is left as it is. */
    fun apply(r: PolyGlyphPage.Raster, lum: Int): PolyGlyphPage.Raster {
        val t = tables[lum.coerceIn(0, BANDS - 1)]
        return PolyGlyphPage.Raster(r.offX, r.offY, r.w, r.h, ByteArray(r.coverage.size) { t[r.coverage[it].toInt() and 0xFF] })
    }
}
