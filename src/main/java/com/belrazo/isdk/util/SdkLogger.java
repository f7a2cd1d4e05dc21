package com.belrazo.isdk.util;

import android.util.Log;

/**
 * The SDK's own log output.
 */
public final class SdkLogger {

    private SdkLogger() {
    }

    public static void warn(final String tag, final String message) {
        Log.w(tag, message);
    }
}
