package com.belrazo.meetsdk;

/**
 * A screen share of a meet.
 */
public interface ScreenShare {

    interface ScreenShareListener {
        void onStopped(ScreenShare screenShare);

        void onDisconnected(ScreenShare screenShare, MeetError error);
    }
}
