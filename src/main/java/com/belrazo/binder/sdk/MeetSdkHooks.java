package com.belrazo.binder.sdk;

/**
 * Hooks an app using the SDK sets to hear about the meet; none are set by default.
 */
public class MeetSdkHooks {

    public interface VideoListener {
        void onVideoJoined();

        void onVideoLeft();
    }

    private static VideoListener videoListener;

    public static VideoListener getVideoListener() {
        return videoListener;
    }
}
