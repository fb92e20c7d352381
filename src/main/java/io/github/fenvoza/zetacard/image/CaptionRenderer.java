/*
 * Produces a captioned copy of a bitmap: a vertical black gradient over the upper part, then one
 * bold, right-aligned white line of text, shortened with an ellipsis to fit, all sized from the
 * bitmap's width and height.
 */
package io.github.fenvoza.zetacard.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Draws one white caption line in the top-right corner over a dark scrim that fades out
 * downwards. All geometry is relative to the bitmap size.
 */
public final class CaptionRenderer {

    private static final float TEXT_SIZE = 0.085f;   // fraction of height
    private static final float MARGIN = 0.065f;      // right inset, fraction of width
    private static final float BASELINE = 0.165f;    // from top, fraction of height
    private static final float MAX_WIDTH = 0.55f;    // of width
    private static final float SCRIM_END = 0.42f;    // gradient fades out by here (from top)

    private CaptionRenderer() {}

    /** Returns a captioned copy; the input bitmap is never mutated. Empty text returns input. */
    public static Bitmap render(Bitmap source, String text) {
        if (source == null || text == null || text.isEmpty()) return source;
        // The copy is a mutable ARGB_8888 bitmap so a Canvas can draw on it; if copying fails, the
        // untouched source is returned instead of throwing.
        Bitmap out = source.copy(Bitmap.Config.ARGB_8888, true);
        if (out == null) return source;
        float w = out.getWidth();
        float h = out.getHeight();
        Canvas canvas = new Canvas(out);

        Paint scrim = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Example: for a bitmap 1000 pixels tall the scrim covers rows 0 to 420, starting at alpha
        // 110 and fully transparent at its bottom edge.
        float bottom = h * SCRIM_END;
        scrim.setShader(new LinearGradient(0, 0, 0, bottom,
                Color.argb(110, 0, 0, 0), Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, bottom, scrim);

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextSize(h * TEXT_SIZE);
        // With RIGHT alignment the x passed to drawText is the text's right edge, so the line ends
        // at 93.5% of the width.
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setShadowLayer(h * 0.02f, 0, h * 0.006f, Color.argb(150, 0, 0, 0));

        // Text wider than 55% of the bitmap width is cut and ended with an ellipsis, measured with
        // this paint's size and bold face.
        CharSequence line = TextUtils.ellipsize(
                text, paint, w * MAX_WIDTH, TextUtils.TruncateAt.END);
        canvas.drawText(line, 0, line.length(), w * (1f - MARGIN), h * BASELINE, paint);
        return out;
    }
}
