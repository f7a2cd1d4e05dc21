package com.belrazo.meetsdk;

/**
 * File presenting joined in a meet.
 */
public interface FileShareSession {

    interface FileShareListener {
        void onSessionStopped(FileShareSession session);

        void onSessionChanged();
    }
}
