/*
 * Glide transformation producing a square bitmap the size of the shorter requested side, drawn
 * with the same layering: border disc, gap disc inside it, then the picture scaled to cover the
 * inner disc and centred. The four ring settings form a key that feeds the disk cache key and
 * equality, so cached results match only for the same settings.
 */
package com.belrazo.binder.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that crops a picture to a circle inside a gap ring and a border ring.
 */
public class RoundedBorderTransformation extends BitmapTransformation {
    private final int borderWidth;
    private final int borderColor;
    private final int gapWidth;
    private final int gapColor;

    public RoundedBorderTransformation(int borderWidth, int borderColor, int gapWidth, int gapColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.gapWidth = gapWidth;
        this.gapColor = gapColor;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Requested 200 by 150 gives a 150 by 150 output and a radius of 75; the picture is
        // centred on the square, not on the requested size.
        int size = Math.min(outWidth, outHeight);
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(borderColor);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(gapColor);
        canvas.drawCircle(radius, radius, radius - borderWidth, paint);
        float inner = radius - borderWidth - gapWidth;
        // With rings reaching the centre, the result holds only the ring colours.
        if (inner > 0) {
            BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Same cover scaling as the drawable: inner 55 and a 300 by 400 picture give scale
            // 110/300, about 0.367, so the short side spans exactly 110 pixels.
            float scale = 2 * inner / Math.min(toTransform.getWidth(), toTransform.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(radius - toTransform.getWidth() * scale / 2, radius - toTransform.getHeight() * scale / 2);
            shader.setLocalMatrix(matrix);
            Paint picture = new Paint(Paint.ANTI_ALIAS_FLAG);
            picture.setShader(shader);
            canvas.drawCircle(radius, radius, inner, picture);
        }
        return result;
    }

    private String key() {
        // Class name plus the four settings; two instances with equal settings give equal keys, so
        // they compare equal and share a hash.
        return getClass().getName() + borderWidth + "," + borderColor + "," + gapWidth + "," + gapColor;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // UTF-8 fixes the key's bytes regardless of the device's default charset.
        messageDigest.update(key().getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedBorderTransformation && key().equals(((RoundedBorderTransformation) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }
}
