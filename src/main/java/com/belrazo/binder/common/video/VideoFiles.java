package com.belrazo.binder.common.video;

/**
 * Video files that can be shared into a meet.
 */
public class VideoFiles {

    /**
     * A video file on this device.
     */
    public static class VideoFile {
        public String filePath;
        public String fileName;
    }

    /**
     * A video file of a binder, once it is on this device.
     */
    public static class VideoBinderFile extends VideoFile {
        public String getPath() {
            return filePath;
        }
    }
}
