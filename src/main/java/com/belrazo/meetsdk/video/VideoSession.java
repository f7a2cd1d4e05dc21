package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.MeetVideo;

/**
 * Video joined to a meet, as its provider reports it.
 */
public interface VideoSession extends MeetVideo {

    interface OnLeftListener {
        void onLeft(MeetVideo meetVideo);
    }
}
