/*
 * Fixed size bounds for image decoding and output, plus a power-of-two sample-size calculation and
 * a total-pixel check that callers apply before allocating bitmaps.
 */
package io.github.fenvoza.zetacard.core;

/**
 * Shared limits for decoding user- or wallet-provided images.
 *
 * <p>These stay pure Java because they decide how much bitmap memory the app is
 * willing to allocate for a hostile or malformed file. The helpers are
 * deliberately tiny and side-effect free.
 */
public final class ImageLimits {
    public static final int MAX_EDIT_SIDE = 3000;
    public static final long MAX_SOURCE_PIXELS = 100_000_000L;
    public static final int MAX_STOCK_SIDE = 4096;
    public static final int OUTPUT_WIDTH = 1400;
    public static final int OUTPUT_HEIGHT = 880;

    private ImageLimits() {
    }

    /**
     * Power-of-two {@link android.graphics.BitmapFactory.Options#inSampleSize}
     * needed so the larger decoded side is not materially above {@code maxSide}.
     *
     * <p>The hard cap keeps pathological side dimensions from growing the
     * sample size without bound.
     */
    public static int sampleSize(int width, int height, int maxSide) {
        int sample = 1;
        // Non-positive sizes return 1 instead of failing.
        if (width <= 0 || height <= 0 || maxSide <= 0) return sample;
        int largest = Math.max(width, height);
        while (largest / sample > maxSide && sample < MAX_STOCK_SIDE) sample <<= 1;
        return sample;
    }

    /** Whether {@code width*height} stays within the source-pixel budget. */
    public static boolean isDecodable(int width, int height) {
        return width > 0 && height > 0
                && (long) width * (long) height <= MAX_SOURCE_PIXELS;
    }
}
