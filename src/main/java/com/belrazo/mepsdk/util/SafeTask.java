package com.belrazo.mepsdk.util;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

/**
 * Work posted to the main thread; an exception it throws is logged instead of ending the app.
 */
public abstract class SafeTask {
    protected abstract void doWork();

    public void execute() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                doWork();
            } catch (RuntimeException e) {
                Log.e("SafeTask", "doWork failed: {}", e.toString());
            }
        });
    }
}
