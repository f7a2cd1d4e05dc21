/*
 * Draws its bitmap clipped to a circle centred in the drawable's bounds, with two rings around it.
 * Each draw paints the full border disc, paints the gap disc over it shrunk by the border width,
 * then fills the remaining inner disc with the bitmap through a shader whose matrix scales and
 * centres it, so each ring shows as the difference between two discs.
 */
package com.belrazo.binder.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn as a circle inside two rings: a gap ring next to the picture and a border ring
 * outside it (e.g. as an avatar placeholder).
 */
public class CircleBitmapTransformation extends Drawable {
    private final Bitmap bitmap;
    private final Paint picturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int borderWidth;
    private final int gapWidth;

    public CircleBitmapTransformation(Bitmap bitmap, int borderWidth, int borderColor, int gapWidth, int gapColor) {
        this.bitmap = bitmap;
        this.borderWidth = borderWidth;
        this.gapWidth = gapWidth;
        borderPaint.setColor(borderColor);
        gapPaint.setColor(gapColor);
        picturePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // The circle fits the shorter side: bounds of 100 by 80 give a radius of 40.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, borderPaint);
        canvas.drawCircle(cx, cy, radius - borderWidth, gapPaint);
        float inner = radius - borderWidth - gapWidth;
        // When the two ring widths reach the radius or more, only the ring discs are drawn.
        if (inner <= 0) {
            return;
        }
        Matrix matrix = new Matrix();
        // Scaling the bitmap's shorter side to the inner diameter covers the circle; the longer
        // side overflows and the circle cuts it off. With inner 30 and a 120 by 200 bitmap, scale
        // is 0.5, giving 60 by 100.
        float scale = 2 * inner / Math.min(bitmap.getWidth(), bitmap.getHeight());
        matrix.setScale(scale, scale);
        // Shifts the scaled bitmap so its centre lands on the circle's centre.
        matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
        picturePaint.getShader().setLocalMatrix(matrix);
        canvas.drawCircle(cx, cy, inner, picturePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        picturePaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        gapPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter applies to the picture only; the ring colours stay as set.
        picturePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
