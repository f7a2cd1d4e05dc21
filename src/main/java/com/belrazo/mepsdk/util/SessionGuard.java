package com.belrazo.mepsdk.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds work back while the session is guarded (e.g. a session check or lock screen is up): the
 * work runs once the session is active again.
 */
public class SessionGuard {
    private static final SessionGuard instance = new SessionGuard();
    private final List<Callback> pending = new ArrayList<>();
    private boolean active;

    public interface Callback {
        void onActive();
    }

    public static SessionGuard getInstance() {
        return instance;
    }

    /**
     * True while the guard holds work back.
     */
    public synchronized boolean isActive() {
        return active;
    }

    /**
     * Setting it false runs the work held back, in order.
     */
    public void setActive(boolean value) {
        List<Callback> run;
        synchronized (this) {
            active = value;
            if (value) {
                return;
            }
            run = new ArrayList<>(pending);
            pending.clear();
        }
        for (Callback callback : run) {
            callback.onActive();
        }
    }

    public void runWhenActive(Callback callback) {
        synchronized (this) {
            if (active) {
                pending.add(callback);
                return;
            }
        }
        callback.onActive();
    }
}
