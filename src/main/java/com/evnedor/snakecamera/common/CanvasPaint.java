/*
 * Sizes and styles one shared text Paint for canvas drawing. init scales the system font scale in
 * steps until a digit is taller than a screen-based threshold. It then derives medium and large
 * pixel sizes from the chosen scale. It reads GlobalVariable.ScreenW, ScreenH, activity and
 * context, so those must be set before init runs.
 */
package com.evnedor.snakecamera.common;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.provider.Settings;
import android.util.TypedValue;

public class CanvasPaint {
    public static Paint txtPaint = new Paint();
    public static float smalltxtPx, mediumtxtPx, largetxtPx;

    public static void init() {
        // set canvas text font
        float small_font = Math.min(GlobalVariable.ScreenW, GlobalVariable.ScreenH) / 300f;
        // Settings.System.getFloat returns the given default of 10 when the font-scale setting is
        // absent.
        float fontsize = Settings.System.getFloat(GlobalVariable.activity.getContentResolver(), Settings.System.FONT_SCALE, 10); // current system font scale
        float cur_fontsize = fontsize;
        // try growing text sizes until the measured bounds exceed the threshold
        for (int i = 0; i < 10; i++) {
            smalltxtPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cur_fontsize, GlobalVariable.context.getResources().getDisplayMetrics());
            Rect bounds = new Rect();
            txtPaint.setTextSize(smalltxtPx);
            txtPaint.getTextBounds("1", 0, 1, bounds);
            // The threshold is the shorter screen side divided by 300, so a 1080x1920 screen needs
            // a digit taller than 3.6 px; the loop tries 1x, 2x and up to 10x the scale, in dp.
            if (bounds.height() > small_font) {
                break;
            }
            cur_fontsize = (i + 2) * fontsize;
        }
        // Medium is 1.1x and large is 5x the scale the loop settled on, both converted from dp to
        // pixels.
        mediumtxtPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cur_fontsize * 1.1f, GlobalVariable.context.getResources().getDisplayMetrics());
        largetxtPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cur_fontsize * 5f, GlobalVariable.context.getResources().getDisplayMetrics());

        txtPaint.setColor(Color.GREEN);
        txtPaint.setStyle(Paint.Style.FILL);
        // The paint is left at the medium size, so callers wanting small or large text must set it
        // themselves.
        txtPaint.setTextSize(mediumtxtPx);
        txtPaint.setTextAlign(Paint.Align.RIGHT);
        txtPaint.setStrokeWidth(3f);
        txtPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
