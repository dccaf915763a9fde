package org.melmevik.compose.render

/**
 * Hint for how a renderer should sample an image when the requested src rect does not map 1:1 to the dst.
 *
 *  - [None]: nearest neighbor.
 *  - [Low]: bilinear.
 *  - [Medium]: between [Low] and [High].
 *  - [High]: better quality interpolation (e.g. mipmapped or cubic).
 *
 * Backends should map these to their closest equivalent; it is fine to ignore the hint and use a single mode.
 */
public enum class FilterQuality { None, Low, Medium, High }
