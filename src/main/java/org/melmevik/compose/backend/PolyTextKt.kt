@file:JvmName("PolyTextKt")

package org.melmevik.compose.backend

import java.text.BreakIterator
import java.util.concurrent.ConcurrentHashMap

/**
 * A concurrent key set allows adds and lookups from several threads without extra locking.
 */
internal val italicFonts = ConcurrentHashMap.newKeySet<String>()

private const val LIGATURE_PLACEHOLDER = '\uFFFF' // non character

/** Reverses [text] cluster by cluster, mirroring each code point and dropping ligature placeholders. */
internal fun reversedClusters(text: String): String {
    val iter = BreakIterator.getCharacterInstance().apply { setText(text) }
    val out = StringBuilder(text.length)
    // Starts at the end boundary. Empty text gets DONE at once and returns "".
    var end = iter.last()
    var begin = iter.previous()
    while (begin != BreakIterator.DONE) {
        var i = begin
        // Code points inside a cluster stay in forward order, so surrogate pairs and combining
        // marks stay with their base. "ab" becomes "ba".
        while (i < end) {
            val cp = text.codePointAt(i)
            if (cp != 0xFFFF) out.appendCodePoint(Icu.mirror(cp))
            i += Character.charCount(cp)
        }
        end = begin
        begin = iter.previous()
    }
    return out.toString()
}
