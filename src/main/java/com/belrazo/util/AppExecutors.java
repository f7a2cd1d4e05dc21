/*
 * Holds a shared single-thread executor for disk work, so disk tasks run one at a time in submit
 * order, and a main-looper Handler created on first use.
 */
package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's threads: one for disk work, and the main thread.
 */
public class AppExecutors {
    private static final Executor diskIO = Executors.newSingleThreadExecutor();
    private static Handler mainHandler;

    public static Executor diskIO() {
        return diskIO;
    }

    public static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
