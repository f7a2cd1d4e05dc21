package com.belrazo.mepsdk.util;

import android.content.Context;

import com.belrazo.binder.ui.util.CommonHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's asset files.
 */
class AssetUtils {

    /**
     * The asset's text, or null when it can't be read.
     */
    static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return CommonHelper.readStreamToString(in);
        } catch (IOException e) {
            return null;
        }
    }
}
