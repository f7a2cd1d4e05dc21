package com.belrazo.mxtracer;

import android.util.Log;

/**
 * Stand-in for the tracing library: log lines meant for the server go to the listener set, and to
 * the device log.
 */
public class MXTracer {

    private static OnServerLogListener listener;

    public static void setServerLogListener(OnServerLogListener l) {
        listener = l;
    }

    public static void outputServerLog(String tag, String log) {
        Log.i(tag, log);
        OnServerLogListener l = listener;
        if (l != null) {
            l.onOutputServerLog(tag, Log.INFO, log);
        }
    }
}
