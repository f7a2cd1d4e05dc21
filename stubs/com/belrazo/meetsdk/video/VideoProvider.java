/*
 * Keeps only the event sink given to startVideo and returns it from getEventSink until stopVideo,
 * leave or release clears it. Each call completes its callback at once, and leave then tells the
 * left listener.
 */
package com.belrazo.meetsdk.video;

import android.content.Context;

import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetEvents;
import com.belrazo.meetsdk.MeetVideo;
import com.belrazo.meetsdk.VideoCapture;
import com.belrazo.meetsdk.session.Lifecycle;

/**
 * Stand-in for the native meeting SDK's video engine: no picture is captured, sent or shown. It
 * keeps whether video is joined and which camera is on.
 */
public class VideoProvider implements VideoSession, VideoCapture, MeetEvents, Lifecycle {

    private OnLeftListener leftListener;
    private MeetEventSink camera;

    public VideoProvider(Context context) {
    }

    public void init(BinderSdk sdk, MeetSettingsInteractor interactor) {
    }

    public void setLeftListener(OnLeftListener leftListener) {
        this.leftListener = leftListener;
    }

    public void setListener(OnLeftListener listener) {
        this.leftListener = listener;
    }

    public void join(MeetVideo.VideoConfig config, MeetCallback<Void> callback) {
        callback.onCompleted(null);
    }

    @Override
    public VideoCapture getLocalVideo() {
        return this;
    }

    @Override
    public MeetEvents getEvents() {
        return this;
    }

    @Override
    public MeetEventSink getEventSink() {
        return camera;
    }

    @Override
    public void startVideo(MeetEventSink source, MeetCallback<Void> callback) {
        camera = source;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void stopVideo(MeetCallback<Void> callback) {
        camera = null;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void leave(MeetCallback<Void> callback) {
        camera = null;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (leftListener != null) {
            leftListener.onLeft(this);
        }
    }

    public void release() {
        camera = null;
        leftListener = null;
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
