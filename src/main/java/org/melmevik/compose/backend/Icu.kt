/*
 * Wraps ICU Arabic letter shaping and bracket mirroring, each checked once when the object is
 * first used; if a check fails, that call returns its input unchanged.
 */
package org.melmevik.compose.backend

import com.ibm.icu.lang.UCharacter
import com.ibm.icu.text.ArabicShaping

internal object Icu {
    private val shaping = runCatching { ArabicShaping(ArabicShaping.LETTERS_SHAPE or ArabicShaping.LENGTH_FIXED_SPACES_NEAR) }.getOrNull()
    /**
     * True only if ICU maps '(' to ')'.
     */
    private val mirroring = runCatching { UCharacter.getMirror('('.code) == ')'.code }.getOrDefault(false)

    fun shape(text: String): String {
        if (shaping != null) {
            // Text with no char in 0x0600..0x08FF skips shaping.
            if (text.none { it.code in 0x0600..0x08FF }) return text
            return try {
                val shaped = shaping.shape(text)

                // Fixed-length shaping can leave spaces where the input had none; those spots
                // become U+FFFF, so they differ from real spaces and indices still match the
                // input.
                if (shaped.length == text.length && shaped.contains(' ')) {
                    val out = shaped.toCharArray()
                    for (i in out.indices) {
                        if (out[i] == ' ' && text[i] != ' ') out[i] = '\uFFFF'
                    }
                    String(out)
                } else {
                    shaped
                }
            } catch (e: Exception) {
                text
            }
        }
        return text
    }

    fun mirror(cp: Int) = if (mirroring) UCharacter.getMirror(cp) else cp
}
