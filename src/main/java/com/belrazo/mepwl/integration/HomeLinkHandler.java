/*
 * Acts as a link handler that needs nothing from its URI: it always reports itself ready, and
 * starting it only calls the listener's onSuccess, if a listener was given.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;

import app.link.base.LinkHandler;
import com.belrazo.util.Log;

class HomeLinkHandler extends LinkHandler {
    private final static String logTag = "HomeLinkHandler";
    private final HomeLinkListener listener;

    public HomeLinkHandler(Uri uri, HomeLinkListener homeListener) {
        super(uri);

        Log.d(logTag, "HomeLinkHandler: ");

        this.listener = homeListener;
    }

    @Override
    public void start() {
        Log.d(logTag, "handleLink: ");
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    public interface HomeLinkListener extends LinkHandler.Listener {
        void onSuccess();
    }
}
