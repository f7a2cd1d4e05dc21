package com.belrazo.binder.core.media;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the map service that draws a place's map: a blank map-sized picture.
 */
public class MapSnapshot {

    /**
     * Writes the map around the place to file as a PNG and returns the file.
     */
    public static File take(double latitude, double longitude, File file) {
        Bitmap map = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        map.eraseColor(Color.rgb(0xE8, 0xEC, 0xE0));
        try (FileOutputStream out = new FileOutputStream(file)) {
            map.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
