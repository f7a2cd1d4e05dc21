/*
 * Starting a share sends MEET_SHARE with started set to true for the meeting's board, and the
 * share counts as started only once the server answers with success. Leave sends started false
 * only when a share was started and ignores that answer. It completes the caller and tells the
 * stop listeners without waiting for the server.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.ScreenShare;
import com.belrazo.meetsdk.error.MeetErrorCodes;
import com.belrazo.meetsdk.session.Lifecycle;

import java.util.List;

/**
 * Stand-in for the native meeting SDK's screen share engine: no screen is captured or shown. It
 * keeps whether a share is started or joined, tells the meeting server when this device starts or
 * stops sharing (MEET_SHARE), and tells its listeners when it stops.
 */
public class ScreenShareProvider implements ScreenShareSession, Lifecycle {

    private StopListener stopListener;
    private StateListener stateListener;
    private ScreenShare.ScreenShareListener shareListener;
    private List<String> filters;
    private final BinderSdk sdk;
    private final MeetSettingsInteractor interactor;
    private boolean sharing;

    public ScreenShareProvider(Context context, BinderSdk sdk, MeetSettingsInteractor interactor) {
        this.sdk = sdk;
        this.interactor = interactor;
    }

    private void tellServer(boolean started, final MeetCallback<Void> callback) {
        ApiRequest req = new ApiRequest("MEET_SHARE");
        req.setObjectId(interactor.getBoardId());
        req.putData("component", "screen_share");
        req.putData("started", started);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onFailed(MeetErrorCodes.create(resp.getErrorCode(), resp.getErrorDescription()));
                }
            }
        });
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
    public void startSharing(Object permissionResultData, ScreenShare.ScreenShareListener listener, final MeetCallback<Void> callback) {
        shareListener = listener;
        tellServer(true, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                sharing = true;
                callback.onCompleted(null);
                if (stateListener != null) {
                    stateListener.onStarted(ScreenShareProvider.this);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                callback.onFailed(error);
            }
        });
    }

    /**
     * No frame is captured, so the bitmap is always null.
     */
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
        if (sharing) {
            sharing = false;
            tellServer(false, new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onFailed(MeetError error) {
                }
            });
        }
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
