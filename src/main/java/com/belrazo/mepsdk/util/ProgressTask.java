package com.belrazo.mepsdk.util;

import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;

/**
 * Lets a saved session come back (the SDK core reconnects and signs in by itself) before work
 * that needs it: onComplete runs once the session is ready, or at once when no one is signed in.
 */
public abstract class ProgressTask implements SessionManager.ReadyListener {

    protected abstract void onComplete();

    public void start() {
        if (!MeetSdk.isLinked() || SessionManager.getInstance().isReady()) {
            onComplete();
            return;
        }
        SessionManager.getInstance().addReadyListener(this);
    }

    @Override
    public void onReady(boolean ready) {
        if (ready) {
            SessionManager.getInstance().removeReadyListener(this);
            onComplete();
        }
    }
}
