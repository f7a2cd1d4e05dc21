/*
 * Holds the app's event listener and a context listener for the SDK; attaching a listener reports
 * SDK init to it straight away, and a logout reaches the listener only once one has been attached,
 * being dropped before that.
 */
package com.belrazo.mepsdk.impl;

import android.content.Context;

import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MeetSdkEvents;
import com.belrazo.mepwl.meet.MeetEventHandler;
import com.belrazo.sdk.common.EventListener;

/** The SDK instance the app attaches to. */
public class MeetSdkImpl {
    private MeetSdkEvents.Listener listener;
    private EventListener<Context> contextListener;
    private MeetEventHandler meetEventHandler;

    public void attach(MeetSdkEvents.Listener listener) {
        this.listener = listener;
        // The callback runs synchronously inside attach with the static application context, so
        // the listener must be ready to handle it before attach returns.
        listener.onSdkInit(MeetSdk.appContext);
    }

    /**
     * Nothing to reload: the SDK core keeps its lists current through its subscriptions.
     */
    public void refresh() {
    }

    public void notifyLoggedOut() {
        if (listener != null) {
            listener.onUserLoggedOut();
        }
    }

    public EventListener<Context> getContextListener() {
        return contextListener;
    }

    public void setContextListener(EventListener<Context> contextListener) {
        this.contextListener = contextListener;
    }

    public void setMeetEventHandler(MeetEventHandler handler) {
        this.meetEventHandler = handler;
    }
}
