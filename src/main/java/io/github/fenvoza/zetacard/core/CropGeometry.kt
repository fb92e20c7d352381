package io.github.fenvoza.zetacard.core

import kotlin.math.roundToInt

/**
 * Maps a rectangular source image into the fixed card frame.
 */
object CropGeometry {
    const val CARD_RATIO = 1.5909091f
    private const val FRAME_WIDTH_FRACTION = 0.90f
    private const val FRAME_HEIGHT_FRACTION = 0.75f
    private const val ZOOM_TOLERANCE = 0.001f

    fun frame(viewport: PixelSize): PixelSize {
        if (viewport.isEmpty) return PixelSize.Zero
        val width =
            minOf(
                viewport.width * FRAME_WIDTH_FRACTION,
                viewport.height * FRAME_HEIGHT_FRACTION * CARD_RATIO,
            )
        return PixelSize(width.roundToInt(), (width / CARD_RATIO).roundToInt())
    }

    fun fitScale(
        image: PixelSize,
        viewport: PixelSize,
    ): Float = minOf(viewport.width.toFloat() / image.width, viewport.height.toFloat() / image.height)

    /** The smallest zoom at which the image can fully cover the card frame. */
    fun coverZoom(
        image: PixelSize,
        viewport: PixelSize,
    ): Float {
        if (viewport.isEmpty || image.isEmpty) return 1f
        val frame = frame(viewport)
        val fitScale = fitScale(image, viewport)
        return maxOf(
            1f,
            frame.width / (image.width * fitScale),
            frame.height / (image.height * fitScale),
        )
    }

    fun maxZoom(
        image: PixelSize,
        viewport: PixelSize,
    ): Float = maxOf(8f, coverZoom(image, viewport) * 2f)

    fun constrainPan(
        value: Pan,
        image: PixelSize,
        viewport: PixelSize,
        zoom: Float,
    ): Pan {
        if (viewport.isEmpty || image.isEmpty) return Pan.Zero
        val frame = frame(viewport)
        val scale = fitScale(image, viewport) * zoom
        val maxX = maxOf(0f, (image.width * scale - frame.width) / 2f)
        val maxY = maxOf(0f, (image.height * scale - frame.height) / 2f)
        return Pan(value.x.coerceIn(-maxX, maxX), value.y.coerceIn(-maxY, maxY))
    }

    fun canApply(
        image: PixelSize,
        viewport: PixelSize,
        zoom: Float,
    ): Boolean = !viewport.isEmpty && !image.isEmpty && zoom + ZOOM_TOLERANCE >= coverZoom(image, viewport)

    fun cropTransform(
        image: PixelSize,
        viewport: PixelSize,
        zoom: Float,
        pan: Pan,
        output: PixelSize,
    ): CropTransform {
        require(canApply(image, viewport, zoom)) { "The photo does not cover the card frame" }
        require(!output.isEmpty) { "Output size must be positive" }

        val frame = frame(viewport)
        val scale = fitScale(image, viewport) * zoom
        val visibleSourceWidth = frame.width / scale
        val visibleSourceHeight = frame.height / scale
        val sourceCenterX = image.width / 2f - pan.x / scale
        val sourceCenterY = image.height / 2f - pan.y / scale
        val outputScaleX = output.width / visibleSourceWidth
        val outputScaleY = output.height / visibleSourceHeight
        return CropTransform(
            translateX = output.width / 2f - sourceCenterX * outputScaleX,
            translateY = output.height / 2f - sourceCenterY * outputScaleY,
            scaleX = outputScaleX,
            scaleY = outputScaleY,
        )
    }
}
