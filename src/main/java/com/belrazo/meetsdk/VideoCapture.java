package com.belrazo.meetsdk;

/**
 * This user's camera in a meet's video.
 */
public interface VideoCapture {

    /**
     * The camera a video is captured from, by camera id.
     */
    enum MeetEventSink {
        Front,
        Back
    }

    void startVideo(MeetEventSink source, MeetCallback<Void> callback);

    void stopVideo(MeetCallback<Void> callback);
}
