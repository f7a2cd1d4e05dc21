package com.belrazo.meetsdk;

/**
 * Video joined to a meet: the local camera and the video events.
 */
public interface MeetVideo {

    /**
     * Where the joined video is shown.
     */
    interface VideoConfig {
    }

    VideoCapture getLocalVideo();

    MeetEvents getEvents();

    void leave(MeetCallback<Void> callback);
}
