package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.ScreenShare;
import com.belrazo.meetsdk.session.Lifecycle;

import java.util.List;

/**
 * Stand-in for the native meeting SDK's screen share engine: no screen is captured or shown. It
 * keeps whether a share is started or joined and tells its listeners when it stops.
 */
public class ScreenShareProvider implements ScreenShareSession, Lifecycle {

    private StopListener stopListener;
    private StateListener stateListener;
    private ScreenShare.ScreenShareListener shareListener;
    private List<String> filters;

    public ScreenShareProvider(Context context, BinderSdk sdk, MeetSettingsInteractor interactor) {
    }

    public void setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    public void prepare() {
    }

    public void join(ScreenShare.ScreenShareListener listener, MeetCallback<Void> callback) {
        shareListener = listener;
        callback.onCompleted(null);
    }

    /**
     * Starts sharing this device's screen; permissionResultData is what the capture permission
     * returned.
     */
    public void startSharing(Object permissionResultData, ScreenShare.ScreenShareListener listener, MeetCallback<Void> callback) {
        shareListener = listener;
        callback.onCompleted(null);
        if (stateListener != null) {
            stateListener.onStarted(this);
        }
    }

    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public void setListener(StateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

    @Override
    public void leave(MeetCallback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
        stopped();
    }

    @Override
    public void forceEnd(MeetCallback<Void> callback) {
        leave(callback);
    }

    private void stopped() {
        ScreenShare.ScreenShareListener l = shareListener;
        StopListener s = stopListener;
        if (l != null) {
            l.onStopped(this);
        }
        if (s != null) {
            s.onStopped();
        }
    }

    public void release() {
        shareListener = null;
        stateListener = null;
        stopListener = null;
    }

    @Override
    public void onDestroy() {
        release();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }
}
