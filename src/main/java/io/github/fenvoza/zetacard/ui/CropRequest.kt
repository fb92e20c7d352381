/*
 * Pairs a bitmap awaiting cropping with an id, and records its pixel size once at construction.
 */
package io.github.fenvoza.zetacard.ui

import android.graphics.Bitmap

import io.github.fenvoza.zetacard.core.PixelSize

data class CropRequest(val id: String, val image: Bitmap) {
    val size = PixelSize(image.width, image.height)
}
