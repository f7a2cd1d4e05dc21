package com.belrazo.mxtracer;

/**
 * Stand-in for the tracing library's server-log listener: receives each log line meant for the
 * server.
 */
public interface OnServerLogListener {
    void onOutputServerLog(String tag, int level, String log);
}
