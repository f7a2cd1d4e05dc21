/*
 * Declares the callbacks an app share reports: started or stopped with an enabled flag, or failed
 * with a ShareError.
 */
package com.belrazo.meetsdk;

/**
 * An app shared into a meet.
 */
public interface AppShareSession {

    class ShareError {
    }

    interface ContentListener {
        void onShareStarted(AppShareSession session, boolean enabled);

        void onShareStopped(AppShareSession session, boolean enabled);

        void onShareFailed(AppShareSession session, ShareError error);
    }
}
