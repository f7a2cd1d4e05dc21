package com.belrazo.binder.ui.util.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Asks for the runtime permissions a request code stands for: 20210 the camera, 20230 phone
 * calls, 20220 reading shared files, 20190 the microphone (a chat's voice messages), 20240 the
 * location. What is already granted is reported at once; otherwise the system is asked.
 */
public class PermissionHelper {

    private static final SparseArray<String[]> PERMISSIONS = new SparseArray<>();

    static {
        PERMISSIONS.put(20210, new String[]{Manifest.permission.CAMERA});
        PERMISSIONS.put(20230, new String[]{Manifest.permission.CALL_PHONE});
        PERMISSIONS.put(20220, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        PERMISSIONS.put(20190, new String[]{Manifest.permission.RECORD_AUDIO});
        PERMISSIONS.put(20240, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    public interface PermissionCallback {
        default void onGranted(int requestCode) {
        }

        default void onResult(int grantResult) {
        }
    }

    /**
     * Hears whether the permissions asked for were all granted.
     */
    public interface ResultListener {
        void onResult(int grantResult);
    }

    private Fragment fragment;
    private final SparseArray<ResultListener> pending = new SparseArray<>();

    /**
     * A helper that asks through the fragment, whose onRequestPermissionsResult must pass the
     * answer on to onRequestPermissionsResult here.
     */
    public static PermissionHelper create(Fragment fragment) {
        PermissionHelper helper = new PermissionHelper();
        helper.fragment = fragment;
        return helper;
    }

    /**
     * Answers at once when every permission is granted; otherwise asks, and answers when the
     * result is passed on.
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, ResultListener listener) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                pending.put(requestCode, listener);
                if (fragment != null) {
                    fragment.requestPermissions(permissions, requestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
                return;
            }
        }
        listener.onResult(PackageManager.PERMISSION_GRANTED);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ResultListener listener = pending.get(requestCode);
        if (listener == null) {
            return;
        }
        pending.remove(requestCode);
        int result = grantResults.length > 0 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                result = PackageManager.PERMISSION_DENIED;
            }
        }
        if (result == PackageManager.PERMISSION_GRANTED) {
            listener.onResult(result);
        }
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Activity activity, int requestCode, PermissionCallback callback) {
        String[] permissions = PERMISSIONS.get(requestCode, new String[0]);
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        if (callback != null) {
            callback.onGranted(requestCode);
            callback.onResult(PackageManager.PERMISSION_GRANTED);
        }
    }
}
