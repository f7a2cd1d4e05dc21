package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class FileNameUtils {

    /**
     * Decodes the stream and scales it down, keeping its aspect, to fit maxWidth x maxHeight; null
     * when it is not an image.
     */
    public static Bitmap decodeBitmap(InputStream in, int maxWidth, int maxHeight, boolean filter) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), filter);
        bitmap.recycle();
        return scaled;
    }
}
