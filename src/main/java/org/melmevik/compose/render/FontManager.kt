package org.melmevik.compose.render

import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Central registry for program-loaded font bytes, keyed by a logical name. The key is either a font's
 * family name (what the `fontFamily` canvas property matches) or a caller-chosen alias. The registry
 * is loader-agnostic and holds raw TrueType/OpenType bytes only, so it serves fonts fetched from any
 * source: local resources, mod containers, or project assets.
 *
 * Register once during startup, before any screen draws:
 *
 * ```kotlin
 * FontManager.register("emoji", bytes)                       // custom key -> fontFamily("emoji")
 * FontManager.setDefault("emoji")                            // ...or replace the default typeface
 * FontManager.loadFromResource("fonts/Emoji.ttf", "emoji")   // same thing straight off the classpath
 * ```
 *
 * Backed by a concurrent map for lock-free reads from the render thread.
 */
public object FontManager {
    private val fontData = ConcurrentHashMap<String, ByteArray>()
    /**
     * These are the names registered with pixelAligned = true. register keeps this set in step
     * with fontData.
     */
    private val pixelFonts = ConcurrentHashMap.newKeySet<String>()

    public const val DEFAULT_KEY: String = "__default__"

    /** Incremented on every [register] and [invalidateMetrics]; lets renderers detect stale font state. */
    @Volatile
    public var revision: Int = 0
        private set

    /** Bumps [revision] without registering new font bytes. */
    public fun invalidateMetrics() {
        // Renderers that cache metrics compare revision to notice the change.
        revision++
    }

    /**
     * Registers [bytes] (a TrueType or OpenType font) under [name]. Overwrites any prior entry with the same name.
     * Throws [IllegalArgumentException] if the bytes are not a readable font.
     */
    @JvmOverloads
    public fun register(name: String, bytes: ByteArray, pixelAligned: Boolean = false) {
        // The bytes are checked before storing, so rejected bytes never replace an existing entry.
        require(isReadableFont(bytes)) { "$name is not a TrueType or OpenType font" }
        fontData[name] = bytes
        // Re-registering without the flag clears a flag set earlier.
        if (pixelAligned) pixelFonts.add(name) else pixelFonts.remove(name)
        // Bumped after the map update.
        revision++
    }

    /**
     * Reads [path] from the classpath of [loader] (defaulting to this mod's classloader) and
     * [register]s it under [name] (defaulting to the default font slot so it applies to every
     * text node). Returns true on success; returns false if the resource is missing or not a readable font.
     *
     * Pass the font's family name as [name] to also be able to select it per node via
     * `fontFamily(...)` - e.g. `loadFromResource("fonts/Emoji.ttf", "Emoji")`.
     */
    public fun loadFromResource(
        path: String,
        name: String = DEFAULT_KEY,
        loader: ClassLoader? = null,
        pixelAligned: Boolean = false,
    ): Boolean {
        // getClassLoader may return null, hence the fallback below to Class.getResourceAsStream.
        // That call resolves a path without a leading '/' against this class's package.
        val cl = loader ?: FontManager::class.java.classLoader
        val stream: InputStream = cl?.getResourceAsStream(path) ?: FontManager::class.java.getResourceAsStream(path) ?: return false
        // use closes the stream even if reading throws.
        val bytes = stream.use { it.readBytes() }
        // Checked here so a non-font returns false instead of register throwing.
        if (!isReadableFont(bytes)) return false
        register(name, bytes, pixelAligned)
        return true
    }

    /**
     * Makes the font previously [register]ed under [name] the default typeface for every text node
     * that does not override `fontFamily`, by registering its bytes again as [DEFAULT_KEY].
     * No-op if that key is unknown.
     */
    public fun setDefault(name: String) {
        val bytes = fontData[name] ?: return
        // Copies the current bytes and pixel flag, so re-registering name later leaves the default
        // unchanged. This also bumps revision.
        register(DEFAULT_KEY, bytes, pixelFonts.contains(name))
    }

    public fun fontData(name: String): ByteArray? = fontData[name]

    public fun isPixelAligned(name: String): Boolean = name in pixelFonts

    /**
     * Hidden from Kotlin sources. It keeps the three-parameter JVM signature for callers already
     * compiled against it.
     */
    @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
    @JvmName("loadFromResource")
    public fun loadFromResource(path: String, name: String = DEFAULT_KEY, loader: ClassLoader? = null): Boolean =
        loadFromResource(path, name, loader, false)

    /**
     * Same for the single-argument form that returns nothing.
     */
    @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
    @JvmName("loadFromResource")
    public fun loadFromResource(path: String) {
        loadFromResource(path, DEFAULT_KEY, null, false)
    }
}
