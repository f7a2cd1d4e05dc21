package com.google.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the camera preview view (a fork of Google's CameraView, not served): no camera is
 * opened and no frames arrive; it keeps the facing and whether it was started.
 */
public class CameraView extends FrameLayout {

    /**
     * Receives the preview frames.
     */
    public interface PreviewCallback {
        void onDataAvailable(byte[] data, int width, int height, int rotation, int flip);
    }

    private boolean opened;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreviewCallback(PreviewCallback callback) {
    }

    public void setFacing(int facing) {
    }

    public void start() {
        opened = true;
    }

    public void stop() {
        opened = false;
    }

    public boolean isCameraOpened() {
        return opened;
    }
}
