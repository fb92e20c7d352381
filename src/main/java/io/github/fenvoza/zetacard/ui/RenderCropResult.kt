/*
 * Turns a crop request into the final bitmap. In crop mode, viewport, zoom and pan are mapped onto
 * a fixed target size before rendering; otherwise the whole image is stretched. Both paths apply
 * the same adjustments.
 */
package io.github.fenvoza.zetacard.ui

import android.graphics.Bitmap

import io.github.fenvoza.zetacard.core.CropGeometry
import io.github.fenvoza.zetacard.core.ImageAdjustments
import io.github.fenvoza.zetacard.core.ImageLimits
import io.github.fenvoza.zetacard.core.Pan
import io.github.fenvoza.zetacard.core.PixelSize
import io.github.fenvoza.zetacard.image.ImageProcessor

internal fun renderCropResult(
    fit: PhotoFit,
    request: CropRequest,
    viewport: PixelSize,
    zoom: Float,
    pan: Pan,
    adjustments: ImageAdjustments,
): Bitmap {
    if (fit == PhotoFit.CROP) {
        // The output size stays 1400 by 880 pixels whatever the source or viewport size.
        return ImageProcessor.renderCrop(
            source = request.image,
            transform = CropGeometry.cropTransform(
                image = request.size,
                viewport = viewport,
                zoom = zoom,
                pan = pan,
                output = PixelSize(ImageLimits.OUTPUT_WIDTH, ImageLimits.OUTPUT_HEIGHT),
            ),
            adjustments = adjustments,
        )
    }

    // Any fit other than CROP renders the full image with no geometry.
    return ImageProcessor.renderStretch(request.image, adjustments)
}
