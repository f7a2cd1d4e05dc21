package com.belrazo.mxvideo.util;

import android.hardware.Camera;

/**
 * Stand-in for the native video module's camera helper: the device's cameras as Android reports
 * them.
 */
public class MXCamerasUtil {

    /**
     * The id of the front camera, or -1 when there is none.
     */
    public static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return -1;
    }
}
