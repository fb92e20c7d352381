package io.github.fenvoza.zetacard.core

/** Transform for matrix-mapping source pixels onto a canvas. */
data class CropTransform(
    val translateX: Float,
    val translateY: Float,
    val scaleX: Float,
    val scaleY: Float,
)
