package com.belrazo.meetsdk;

/**
 * State of a meet's video as its events left it.
 */
public interface MeetEvents {
    /**
     * The camera the local video is captured from, or null when it is off.
     */
    VideoCapture.MeetEventSink getEventSink();
}
