package io.github.fenvoza.zetacard.core

data class ImageAdjustments(val brightness: Float = 0f, val shade: Float = 0f) {
    fun isNeutral(): Boolean = brightness == 0f && shade == 0f

    fun clamped(): ImageAdjustments = ImageAdjustments(
        brightness = brightness.coerceIn(MIN_BRIGHTNESS, MAX_BRIGHTNESS),
        shade = shade.coerceIn(0f, MAX_SHADE),
    )

    /** Row-major Android ColorMatrix values for brightness after shade. */
    fun colorMatrix(): FloatArray {
        val c = clamped()
        val channelScale = 1f - c.shade
        val offset = c.brightness * 255f * channelScale
        return floatArrayOf(
            channelScale, 0f, 0f, 0f, offset,
            0f, channelScale, 0f, 0f, offset,
            0f, 0f, channelScale, 0f, offset,
            0f, 0f, 0f, 1f, 0f,
        )
    }

    fun apply(red: Int, green: Int, blue: Int): Triple<Int, Int, Int> {
        val m = colorMatrix()
        fun channel(index: Int, value: Int): Int {
            val row = index * 5
            return (m[index + row] * value + m[row + 4]).toInt().coerceIn(0, 255)
        }
        return Triple(channel(0, red), channel(1, green), channel(2, blue))
    }

    companion object {
        val Neutral = ImageAdjustments()
        const val MIN_BRIGHTNESS = -0.30f
        const val MAX_BRIGHTNESS = 0.30f
        const val MAX_SHADE = 0.60f
    }
}
