package com.belrazo.meetsdk.screenshare;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.ScreenShare;
import com.belrazo.meetsdk.ScreenShareStream;

import java.util.List;

/**
 * A screen share this user has started or joined.
 */
public interface ScreenShareSession extends ScreenShare, ScreenShareStream {

    interface StopListener {
        void onStopped();
    }

    /**
     * States of the shared stream.
     */
    interface StateListener {
        void onStarted(ScreenShareStream session);

        void onResumed(ScreenShareStream session);

        void onPaused(ScreenShareStream session);

        void onReconnecting(ScreenShareStream session);
    }

    void setListener(StateListener listener);

    void setFilters(List<String> filters);

    void leave(MeetCallback<Void> callback);

    /**
     * Ends the share for everyone; for the host.
     */
    void forceEnd(MeetCallback<Void> callback);
}
