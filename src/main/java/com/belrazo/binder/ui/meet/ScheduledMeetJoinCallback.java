/*
 * Continues a scheduled audio or VoIP meet after ScheduledMeetLoadListener has created its unique
 * tags. On success it starts the meet through startMeetInternal with the listener's params and
 * start callback, then cleans up the interactor. On error it only cleans up, and the start
 * callback is not told.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.interactor.Callback;

class ScheduledMeetJoinCallback implements Callback<Void> {

    final ScheduledMeetLoadListener listener;

    ScheduledMeetJoinCallback(ScheduledMeetLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompleted(Void aVoid) {
        // The meet is started before cleanup, while the listener's state still holds the prepared
        // params.
        listener.liveMeetManager.startMeetInternal(listener.joinParams, null, false, listener.callback);
        if (listener.interactor != null) {
            listener.interactor.cleanup();
        }
    }

    @Override
    public void onError(int errCode, String errString) {
        if (listener.interactor != null) {
            listener.interactor.cleanup();
        }
    }
}
