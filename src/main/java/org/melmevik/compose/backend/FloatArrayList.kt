package org.melmevik.compose.backend

class FloatArrayList {
    private var a = FloatArray(16)
    var size = 0
        private set
    fun add(x: Float, y: Float) {
        // Capacity doubles when a pair won't fit. The ninth pair grows it from 16 to 32.
        if (size + 2 > a.size) a = a.copyOf(a.size * 2)
        a[size++] = x; a[size++] = y
    }

    // Shifts every stored x by dx and every stored y by dy.
    fun offset(dx: Float, dy: Float) {
        for (k in 0 until size) a[k] += if (k % 2 == 0) dx else dy
    }

    fun toArray() = a.copyOf(size)
}
