/*
 * Static helpers read, write and clear the device's primary clip through the system
 * ClipboardManager. Each call looks the service up again from the given Context.
 */
package com.belrazo.mepsdk.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.belrazo.util.Log;

public class ClipboardUtil {
    private static final String logTag = "ClipboardUtil";

    public static void clearClipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            // From API 28 the clip can be cleared outright. Older versions have no clear call, so
            // an empty plain-text clip is written over the old one. Any failure is logged and
            // swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboard.clearPrimaryClip();
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText(null, ""));
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static String readClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = null;
        if (clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            // Only the first item is read. A clip whose first item has no text, such as one
            // holding only a URI or an intent, gives null.
            if (clipData != null && clipData.getItemAt(0) != null && clipData.getItemAt(0).getText() != null) {
                text = clipData.getItemAt(0).getText().toString();
            }
        }
        return text;
    }
}
