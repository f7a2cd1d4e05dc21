package com.belrazo.mepsdk.util;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.Log;

/**
 * Reads the clipboard text, decodes it once, and clears the clipboard only when process accepts
 * it as a meeting link.
 */
class ClipboardUriTask implements Runnable {
    final PostCheckTask postCheckTask;

    ClipboardUriTask(PostCheckTask postCheckTask) {
        this.postCheckTask = postCheckTask;
    }

    @Override
    public void run() {
        String text = ClipboardUtil.readClipboardText(postCheckTask.context);
        Log.v(MeetUriHandler.logTag, "clipboard text={}", text);
        if (!TextUtils.isEmpty(text)) {
            // Parse, decode, parse again: a percent-encoded link becomes a URI whose scheme and
            // query parameters can be read.
            Uri uri = Uri.parse(text);
            String decoded = Uri.decode(uri.toString());
            uri = Uri.parse(decoded);

            Log.d(MeetUriHandler.logTag, "Uri from clipboard: {}", uri);
            if (postCheckTask.meetUriHandler.process(postCheckTask.context, uri, postCheckTask.showDialog, postCheckTask.listener)) {
                ClipboardUtil.clearClipboard(postCheckTask.context);
            }
        }
    }
}
