/*
 * Immutable float x/y offset; plus adds componentwise, and Zero is its identity.
 */
package io.github.fenvoza.zetacard.core

data class Pan(val x: Float, val y: Float) {
    operator fun plus(other: Pan): Pan = Pan(x + other.x, y + other.y)

    companion object {
        val Zero = Pan(0f, 0f)
    }
}
