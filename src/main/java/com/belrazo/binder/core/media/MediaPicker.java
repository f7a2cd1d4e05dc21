package com.belrazo.binder.core.media;

/**
 * What the user picked from the device: photos, a video, or a place (as a picture of its map).
 */
public class MediaPicker {

    public static class MediaItem {
        public String path;
        public String name;
    }

    public static class VideoItem extends MediaItem {
        public long duration;
    }
}
