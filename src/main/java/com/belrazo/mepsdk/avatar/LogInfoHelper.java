/*
 * Reads files/log.txt whole into a string and offers it as plain text through the system share
 * chooser.
 */
package com.belrazo.mepsdk.avatar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Hands the app's log (files/log.txt) to an app that can send it. */
public class LogInfoHelper {
    public static void sendLogs(Activity activity) {
        File log = new File(activity.getFilesDir(), "log.txt");
        // A missing log sends an empty text, and a read error sends the exception's text in its
        // place, so the share is still attempted.
        String text = "";
        try {
            if (log.exists()) {
                text = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            text = e.toString();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            // No app can send it.
        }
    }
}
