package org.melmevik.compose.backend

/** One drawn text segment at [x] with measured width [w]. */
internal class Seg(val str: String, val x: Float, val w: Float, val run: TextRun)
