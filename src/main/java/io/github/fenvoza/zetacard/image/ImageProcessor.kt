/*
 * Decodes images from content URIs, files and app assets under the size checks of ImageLimits, and
 * renders them into fixed 1400 by 880 ARGB_8888 bitmaps by crop transform or by stretching. Both
 * renderers get their Paint from paintFor, which shares one filtered, anti-aliased Paint when no
 * adjustments apply. writePng saves a result by writing a temporary file and renaming it onto the
 * target.
 */
package io.github.fenvoza.zetacard.image

import android.content.ContentResolver
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri

import io.github.fenvoza.zetacard.core.CropTransform
import io.github.fenvoza.zetacard.core.ImageAdjustments
import io.github.fenvoza.zetacard.core.ImageLimits

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageProcessor {
    /**
     * Shared across calls; it is never modified, since paintFor copies it before adding a color
     * filter.
     */
    private val renderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun decodeForEditing(resolver: ContentResolver, uri: Uri): Bitmap {
        val source = ImageDecoder.createSource(resolver, uri)
        // The header listener runs before pixels are decoded, so an oversized image is rejected by
        // ImageTooLargeException without allocating its bitmap.
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            if (!ImageLimits.isDecodable(width, height)) throw ImageTooLargeException()
            decoder.setTargetSampleSize(
                ImageLimits.sampleSize(
                    width,
                    height,
                    ImageLimits.MAX_EDIT_SIDE,
                ),
            )
            // A software allocator yields a bitmap in ordinary memory rather than a hardware one.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.isMutableRequired = false
        }
    }

    fun decodePreview(file: File, targetWidth: Int, caption: String? = null): Bitmap? {
        if (!file.isFile) return null
        // The first pass reads only the dimensions, so the size check and the sample size are
        // settled before any pixels are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (!ImageLimits.isDecodable(bounds.outWidth, bounds.outHeight)) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = ImageLimits.sampleSize(
                bounds.outWidth,
                bounds.outHeight,
                targetWidth.coerceAtLeast(1) * 2
            )
        }
        val bitmap = BitmapFactory.decodeFile(file.path, options)
        return if (caption == null) bitmap else CaptionRenderer.render(bitmap, caption)
    }

    fun renderCrop(
        source: Bitmap,
        transform: CropTransform,
        adjustments: ImageAdjustments = ImageAdjustments.Neutral,
    ): Bitmap {
        val result = Bitmap.createBitmap(
            ImageLimits.OUTPUT_WIDTH,
            ImageLimits.OUTPUT_HEIGHT,
            Bitmap.Config.ARGB_8888
        )
        // Scale then translate maps a source pixel (x, y) to (x·scaleX + translateX, y·scaleY +
        // translateY); with scale 2 and translate −100, source x 50 lands at 0. Anything outside
        // the canvas is clipped, and uncovered areas stay transparent.
        Canvas(result).apply {
            translate(transform.translateX, transform.translateY)
            scale(transform.scaleX, transform.scaleY)
            drawBitmap(source, 0f, 0f, paintFor(adjustments))
        }
        return result
    }

    fun renderStretch(
        source: Bitmap,
        adjustments: ImageAdjustments = ImageAdjustments.Neutral,
    ): Bitmap {
        val result = Bitmap.createBitmap(
            ImageLimits.OUTPUT_WIDTH,
            ImageLimits.OUTPUT_HEIGHT,
            Bitmap.Config.ARGB_8888
        )
        // The whole source is drawn into the full output rectangle, so its aspect ratio is not
        // kept.
        Canvas(result).drawBitmap(
            source,
            null,
            RectF(0f, 0f, ImageLimits.OUTPUT_WIDTH.toFloat(), ImageLimits.OUTPUT_HEIGHT.toFloat()),
            paintFor(adjustments),
        )
        return result
    }

    fun decodeAsset(assets: AssetManager, path: String, targetWidth: Int = 0): Bitmap {
        val options = BitmapFactory.Options()
        if (targetWidth > 0) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The bounds pass consumes this stream, so the asset is opened again for the real
            // decode. With targetWidth 0 the asset decodes at full size.
            assets.open(path).use { BitmapFactory.decodeStream(it, null, bounds) }
            options.inSampleSize = ImageLimits.sampleSize(
                bounds.outWidth,
                bounds.outHeight,
                targetWidth
            )
        }
        return assets.open(path).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Could not decode $path")
    }

    private fun paintFor(adjustments: ImageAdjustments): Paint {
        if (adjustments.isNeutral()) return renderPaint
        // The shared paint is copied so the color filter does not reach calls that use renderPaint
        // directly.
        return Paint(renderPaint).apply {
            colorFilter = ColorMatrixColorFilter(ColorMatrix(adjustments.colorMatrix()))
        }
    }

    fun writePng(target: File, image: Bitmap) {
        val folder = target.parentFile ?: throw IOException("Invalid artwork location")
        if (!folder.isDirectory && !folder.mkdirs()) {
            throw IOException("Could not create the artwork folder")
        }
        // Writing to a sibling file means the target is only replaced by a completed image.
        val temporary = File(folder, "${target.nameWithoutExtension}.tmp")
        try {
            FileOutputStream(temporary).use { stream ->
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw IOException("Could not encode the image")
                }
                // Flushes the bytes to storage before the rename makes them visible under the
                // target name.
                stream.fd.sync()
            }
            if (!temporary.renameTo(target)) throw IOException("Could not save the image")
        } finally {
            // The temporary file remains here only if encoding or the rename failed, so only a
            // leftover is removed.
            if (temporary.exists()) temporary.delete()
        }
    }
}
