/*
 * Integer width and height; isEmpty is true when either side is zero or negative.
 */
package io.github.fenvoza.zetacard.core

data class PixelSize(val width: Int, val height: Int) {
    val isEmpty: Boolean get() = width <= 0 || height <= 0

    companion object {
        val Zero = PixelSize(0, 0)
    }
}
