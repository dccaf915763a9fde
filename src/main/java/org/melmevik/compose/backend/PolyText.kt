/*
 * Implements Compose's PlatformText: paragraph creation builds PolyIntrinsics and wraps them in a
 * PolyParagraph whose width limit comes from the constraints, font resolution runs through a
 * typeface loader that registers PolyFontSource fonts and answers every platform family with
 * FontManager.DEFAULT_KEY, and cursor breaks follow BreakIterator's character (grapheme)
 * boundaries. reversedClusters emits text cluster by cluster from the end, passing each code point
 * through Icu.mirror and skipping ligature placeholders.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.FontHinting
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.FontSmoothing
import androidx.compose.ui.text.InternalTextApi
import androidx.compose.ui.text.ParagraphIntrinsics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlatformParagraph
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.PlatformTypefacesLoader
import androidx.compose.ui.text.font.createPlatformFontFamilyResolver
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.platform.PlatformText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import java.text.BreakIterator
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import org.melmevik.compose.render.FontManager

/** [PlatformText] backed by [PolyIntrinsics] and [PolyParagraph]. */
@OptIn(InternalTextApi::class, ExperimentalTextApi::class)
object PolyText : PlatformText {
    override fun createFontFamilyResolver() = createPlatformFontFamilyResolver(typefaces)
    override fun createFontFamilyResolver(coroutineContext: CoroutineContext) =
        createPlatformFontFamilyResolver(typefaces, coroutineContext)

    /**
     * Builds the intrinsics first, then hands them to the other overload, so both paths end in the
     * same PolyParagraph construction.
     */
    override fun createParagraph(
        text: String,
        style: TextStyle,
        annotations: List<AnnotatedString.Range<out AnnotatedString.Annotation>>,
        placeholders: List<AnnotatedString.Range<Placeholder>>,
        maxLines: Int,
        overflow: TextOverflow,
        constraints: Constraints,
        density: Density,
        fontFamilyResolver: FontFamily.Resolver,
        defaultLocaleList: LocaleList,
    ): PlatformParagraph = createParagraph(
        createParagraphIntrinsics(text, style, annotations, placeholders, density, fontFamilyResolver, defaultLocaleList),
        maxLines, overflow, constraints,
    )

    /**
     * The cast only succeeds for intrinsics made by createParagraphIntrinsics here; any other
     * ParagraphIntrinsics throws ClassCastException. An unbounded width becomes positive infinity
     * rather than Constraints' infinity sentinel.
     */
    override fun createParagraph(
        paragraphIntrinsics: ParagraphIntrinsics,
        maxLines: Int,
        overflow: TextOverflow,
        constraints: Constraints,
    ): PlatformParagraph = PolyParagraph(
        paragraphIntrinsics as PolyIntrinsics, maxLines, overflow,
        if (constraints.hasBoundedWidth)
            constraints.maxWidth.toFloat()
        else Float.POSITIVE_INFINITY,
    )

    /**
     * Only the number of placeholders reaches PolyIntrinsics; their ranges and sizes are not
     * passed on.
     */
    override fun createParagraphIntrinsics(
        text: String,
        style: TextStyle,
        annotations: List<AnnotatedString.Range<out AnnotatedString.Annotation>>,
        placeholders: List<AnnotatedString.Range<Placeholder>>,
        density: Density,
        fontFamilyResolver: FontFamily.Resolver,
        defaultLocaleList: LocaleList,
    ): ParagraphIntrinsics =
        PolyIntrinsics(text, style, annotations, placeholders.size, density, fontFamilyResolver)

    override val defaultFontRasterizationSettings = FontRasterizationSettings(
        FontSmoothing.AntiAlias, FontHinting.Slight, subpixelPositioning = true, autoHintingForced = false,
    )

    /**
     * preceding returns DONE when no boundary lies before index, which maps to 0; BreakIterator
     * rejects an index outside 0..text.length.
     */
    override fun findPrecedingBreak(text: String, index: Int): Int =
        BreakIterator.getCharacterInstance().apply { setText(text) }
            .preceding(index).let { if (it == BreakIterator.DONE) 0 else it }

    /**
     * Likewise DONE past the last boundary maps to text.length.
     */
    override fun findFollowingBreak(text: String, index: Int): Int =
        BreakIterator.getCharacterInstance().apply { setText(text) }
            .following(index).let { if (it == BreakIterator.DONE) text.length else it }

    /**
     * The null cacheKey and Unit collection give the resolver nothing to tell loaders apart. Fonts
     * that are not PolyFontSource load as null.
     */
    val typefaces: PlatformTypefacesLoader = object : PlatformTypefacesLoader {
        override val cacheKey: Any? = null
        override val fontCollection: Any = Unit
        override fun loadBlocking(font: Font): Any? = (font as? PolyFontSource)?.register()
        // Loading is synchronous, so the suspending variant just reuses loadBlocking.
        override suspend fun awaitLoad(font: Font): Any? = loadBlocking(font)
        override fun loadPlatformTypes(fontFamily: FontFamily, fontWeight: FontWeight, fontStyle: FontStyle): Any =
            FontManager.DEFAULT_KEY
    }
}

/**
 * A concurrent key set, so adds and lookups from different threads need no extra locking.
 */
internal val italicFonts = ConcurrentHashMap.newKeySet<String>()

private const val LIGATURE_PLACEHOLDER = '\uFFFF' // non character

/** Reverses [text] cluster by cluster, mirroring each code point and dropping ligature placeholders. */
internal fun reversedClusters(text: String): String {
    // last() is text.length, so the walk starts at the final cluster; for empty text previous() is
    // DONE at once and an empty string returns.
    val iter = BreakIterator.getCharacterInstance().apply { setText(text) }
    val out = StringBuilder(text.length)
    var end = iter.last()
    var begin = iter.previous()
    while (begin != BreakIterator.DONE) {
        var i = begin
        while (i < end) {
            val cp = text.codePointAt(i)
            if (cp != LIGATURE_PLACEHOLDER.code) out.appendCodePoint(Icu.mirror(cp))
            // charCount is 2 for a surrogate pair, so i steps over whole code points.
            i += Character.charCount(cp)
        }
        end = begin
        begin = iter.previous()
    }
    return out.toString()
}
