package org.melmevik.compose.render

import kotlin.text.Charsets

// Font validation: structural parse checks shared by the framework.

/*
 * [isReadableFont] inspects the table directory of a TrueType/OpenType font so that a font in
 * the wrong format or with a malformed structure is rejected at registration in [FontManager].
 */

// sfntVersion of a TrueType-outline font.
private const val TRUETYPE = "\u0000\u0001\u0000\u0000"

// Minimum byte length required for each table this check reads from.
private val MIN_TABLE_LENGTHS = mapOf("cmap" to 4L, "head" to 54L, "hhea" to 36L, "hmtx" to 0L, "maxp" to 6L)

// A structural pre-check of the SFNT directory - verifies tables are in bounds, glyph/metric counts
// are consistent, cmap subtables fit, the sfntVersion is recognised and a TTC offset is valid.
// It does not parse the full cmap/loca payload.
public fun isReadableFont(bytes: ByteArray, at: Int = 0): Boolean {
    // The 12-byte offset table header (sfntVersion, numTables and three search fields) must fit
    // after at.
    if (at < 0 || bytes.size - at < 12) return false
    // A collection is accepted only at offset 0. Its first font offset sits at byte 12, and only
    // that font is checked.
    when (String(bytes, at, 4, Charsets.ISO_8859_1)) {
        TRUETYPE, "OTTO", "true" -> {}
        "ttcf" -> return at == 0 && bytes.size >= 16 &&
            readU32(bytes, 12) < bytes.size && isReadableFont(bytes, readU32(bytes, 12).toInt())
        else -> return false
    }
    val tables = readU16(bytes, at + 4)
    // Each directory record is 16 bytes (tag, checksum, offset, length). For example, 10 tables
    // end the directory at at + 172.
    val directoryEnd = at + 12 + tables * 16
    if (directoryEnd > bytes.size) return false
    val offsets = mutableMapOf<String, Int>()
    val lengths = mutableMapOf<String, Long>()
    for (i in 0 until tables) {
        val entry = at + 12 + i * 16
        val tag = String(bytes, entry, 4, Charsets.ISO_8859_1)
        val offset = readU32(bytes, entry + 8)
        val length = readU32(bytes, entry + 12)
        // Treat table lengths as untrusted: Java/Kotlin int math wraps, so compare in long.
        if (offset + length > bytes.size) return false
        offsets[tag] = offset.toInt()
        // A repeated tag overwrites the earlier record, so the last record for a tag is the one
        // checked.
        lengths[tag] = length
    }
    // An absent table reads as -1, so every listed table must exist, even a zero-length hmtx.
    for ((tag, minimum) in MIN_TABLE_LENGTHS) if ((lengths[tag] ?: -1L) < minimum) return false

    val numGlyphs = readU16(bytes, offsets.getValue("maxp") + 4)
    val cmap = offsets.getValue("cmap")
    val cmapLength = lengths.getValue("cmap")
    val subtables = readU16(bytes, cmap + 2)
    // The cmap header is 4 bytes, followed by one 8-byte encoding record per subtable. Long math
    // keeps a large count from wrapping.
    if (4L + subtables * 8L > cmapLength) return false

    for (i in 0 until subtables) {
        val record = cmap + 4 + i * 8
        val subtableOffset = readU32(bytes, record + 4)
        // Subtable offsets are relative to cmap. The 8 bytes cover the format and length fields
        // read below.
        if (subtableOffset + 8L > cmapLength) return false
        val subtable = cmap + subtableOffset.toInt()
        val format = readU16(bytes, subtable)
        val subtableLength: Long
        val minimumLength: Long
        when (format) {
            0 -> {
                subtableLength = readU16(bytes, subtable + 2).toLong()
                // A 6-byte header plus 256 one-byte glyph ids.
                minimumLength = 262
            }
            // Format 4 must be long enough to hold its segment arrays.
            4 -> {
                val segCountX2 = readU16(bytes, subtable + 6).toLong()
                subtableLength = readU16(bytes, subtable + 2).toLong()
                // segCountX2 is at +6. A 14-byte header, reservedPad and four segment arrays
                // follow, so 3 segments (segCountX2 = 6) need 40 bytes.
                minimumLength = 16 + segCountX2 * 4
            }
            6 -> {
                // entryCount at +8 lies past the 8 bytes checked above.
                if (subtableOffset + 10L > cmapLength) return false
                subtableLength = readU16(bytes, subtable + 2).toLong()
                // A 10-byte header plus entryCount (at +8) two-byte glyph ids.
                minimumLength = 10 + readU16(bytes, subtable + 8) * 2L
            }
            12, 13 -> {
                // These formats have a 16-byte header with a U32 length at +4 and a group count at
                // +12. Each group is 12 bytes.
                if (subtableOffset + 16L > cmapLength) return false
                subtableLength = readU32(bytes, subtable + 4)
                minimumLength = 16 + readU32(bytes, subtable + 12) * 12L
            }
            else -> continue // Unknown formats are skipped; their offset was still bounds-checked.
        }
        // The declared length must hold the format's arrays and fit inside cmap.
        if (subtableLength < minimumLength || subtableOffset + subtableLength > cmapLength) return false
    }

    // hhea.numberOfHMetrics must be non-zero and hmtx must hold the long metrics plus the
    // trailing left side bearings for the remaining glyphs.
    val metrics = readU16(bytes, offsets.getValue("hhea") + 34)
    // For 100 glyphs and 60 long metrics this is 240 + 80 = 320 bytes. maxOf keeps the bearing
    // count from going negative when metrics exceed glyphs.
    val hmtxNeed = 4L * metrics + 2L * maxOf(0, numGlyphs - metrics)
    if (metrics == 0 || hmtxNeed > lengths.getValue("hmtx")) return false

    // CFF-flavoured fonts store outlines in `CFF ` charstrings; they have no `loca`, so the loca/head
    // checks below must not run.
    if ("CFF " in lengths) return true

    // Every loca entry must point inside glyf. head's indexToLocFormat selects short (U16, 2*v)
    // or long (U32) entries.
    val loca = offsets["loca"] ?: return false
    val glyfLength = lengths["glyf"] ?: return false
    val longLoca = readU16(bytes, offsets.getValue("head") + 50) != 0
    // loca holds numGlyphs + 1 entries, hence the inclusive range below.
    if ((numGlyphs + 1L) * (if (longLoca) 4 else 2) > lengths.getValue("loca")) return false
    for (glyph in 0..numGlyphs) {
        val end = if (longLoca) readU32(bytes, loca + glyph * 4)
            else readU16(bytes, loca + glyph * 2) * 2L
        if (end > glyfLength) return false
    }
    return true
}

// Big-endian readers for the SFNT structures this check walks.
// .and(0xFF) zero- rather than sign-extends a byte, so a high-bit byte cannot borrow into the field above.
private fun readU16(bytes: ByteArray, o: Int) = (bytes[o].toInt().and(0xFF) shl 8) or bytes[o + 1].toInt().and(0xFF)
/**
 * Built in Long, so values up to 2^32 - 1 stay non-negative.
 */
private fun readU32(bytes: ByteArray, o: Int) = (readU16(bytes, o).toLong() shl 16) or readU16(bytes, o + 2).toLong()
