/*
 * Draws a speaker's battery icon into a new bitmap of 24 by 12 dp, scaled by the screen density.
 * It paints a white outline, a solid cap on the right and an inner fill whose width follows the
 * charge in the device's extended info.
 */
package com.galsaza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.galsaza.model.DeviceItem;

/**
 * Draws a speaker's battery icon: an outline with a cap, filled to its charge (red at 20 % and
 * below).
 */
public class BatteryIconUtils {

    public static Bitmap build(Context context, DeviceItem device) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.round(24 * density);
        int height = Math.round(12 * density);
        // Clamping keeps the fill inside the outline even when the reported charge is below 0 or
        // above 100.
        int percent = Math.max(0, Math.min(100, device.devInfoExt.getBatteryPercent()));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float stroke = Math.max(1f, density);
        float capWidth = 2 * density;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.WHITE);
        // Half a stroke is inset on each side so the whole line stays inside the bitmap, and the
        // cap's width is kept free on the right.
        RectF body = new RectF(stroke / 2, stroke / 2, width - capWidth - stroke / 2, height - stroke / 2);
        canvas.drawRoundRect(body, 2 * density, 2 * density, paint);

        paint.setStyle(Paint.Style.FILL);
        // The cap covers the middle third of the height.
        canvas.drawRect(width - capWidth, height / 3f, width, height * 2 / 3f, paint);

        paint.setColor(percent <= 20 ? Color.RED : Color.WHITE);
        float inset = 2 * stroke;
        // Example at density 2: the body runs from 1 to 43 (42 wide) with an inset of 4, so 50 %
        // fills (42 − 8) × 0.5 = 17 pixels.
        float fillWidth = (body.width() - 2 * inset) * percent / 100f;
        canvas.drawRect(body.left + inset, body.top + inset, body.left + inset + fillWidth, body.bottom - inset, paint);
        return bitmap;
    }
}
