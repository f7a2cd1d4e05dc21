/*
 * Forwards process lifecycle events to the package-private callbacks of Foreground under the
 * lifecycle library's generated-adapter contract. ON_START goes to onAppForegrounded and ON_STOP
 * to onAppBackgrounded. The pass made for ON_ANY handlers returns at once, because none exist.
 * When a MethodCallsLogger is supplied, each callback runs only if the logger approves that method
 * name, which keeps it from running twice for one event.
 */
package com.belrazo.binder.ui.common;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

/**
 * Dispatches lifecycle events to the annotated callbacks of {@link Foreground}.
 */
public class Foreground_LifecycleAdapter implements GeneratedAdapter {
    final Foreground foreground;

    Foreground_LifecycleAdapter(Foreground foreground) {
        this.foreground = foreground;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger =  logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                foreground.onAppBackgrounded();
            }
        } else if (event == Lifecycle.Event.ON_START ) {
            if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                foreground.onAppForegrounded();
            }
        }
    }
}
