/*
 * Holds the context, showDialog flag and listener for one clipboard check. When the delayed
 * message runs it, it posts a ClipboardUriTask to the same handler, so the clipboard is read one
 * queue turn later.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;

class PostCheckTask implements Runnable {
    final Context context;
    final boolean showDialog;
    final MeetUriHandler.UriActionListener listener;
    final MeetUriHandler meetUriHandler;

    PostCheckTask(MeetUriHandler meetUriHandler, Context context, boolean showDialog, MeetUriHandler.UriActionListener listener) {

        this.meetUriHandler = meetUriHandler;
        this.context = context;
        this.showDialog = showDialog;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.meetUriHandler.handler.post(new ClipboardUriTask(this));
    }
}
