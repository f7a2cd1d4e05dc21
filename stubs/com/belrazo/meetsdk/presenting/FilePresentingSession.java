/*
 * Every share method completes its callback at once and then tells the presenting listener that a
 * file was shared; none of them reads its other arguments. Ending or leaving completes the
 * callback before stop, which tells the share listener and then the stopped listener.
 */
package com.belrazo.meetsdk.presenting;

import android.content.Context;
import android.net.Uri;

import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.session.Lifecycle;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native meeting SDK's file presenting: nothing is rendered. Shares complete at
 * once and tell the listener a file was shared; stopping tells the stopped listener.
 */
public class FilePresentingSession implements FilePresentingProvider, Lifecycle {

    private final String actionRoster;
    private StoppedListener stoppedListener;
    private FilePresentingListener listener;
    private FileShareListener shareListener;

    public FilePresentingSession(Context context, BinderSdk sdk, MeetSettingsInteractor interactor, String actionRoster) {
        this.actionRoster = actionRoster;
    }

    public void setStoppedListener(StoppedListener stoppedListener) {
        this.stoppedListener = stoppedListener;
    }

    public void init() {
    }

    public void join(FileShareListener listener, MeetCallback<Void> callback) {
        shareListener = listener;
        callback.onCompleted(null);
    }

    public String getActionRoster() {
        return actionRoster;
    }

    public void onPresenterChanged() {
        if (shareListener != null) {
            shareListener.onSessionChanged();
        }
    }

    public void stop() {
        if (shareListener != null) {
            shareListener.onSessionStopped(this);
        }
        if (stoppedListener != null) {
            stoppedListener.onStopped();
        }
    }

    public void release() {
        listener = null;
        shareListener = null;
        stoppedListener = null;
    }

    @Override
    public void setListener(FilePresentingListener listener) {
        this.listener = listener;
    }

    /**
     * The content-filter listener is dropped here, so it is never called.
     */
    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
    }

    private void shared(MeetCallback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (listener != null) {
            listener.onFileShared();
        }
    }

    @Override
    public void shareAgentFiles(AgentFile file, AgentFolder parent, MeetCallback<Void> callback) {
        shared(callback);
    }

    @Override
    public void shareBinderFiles(String binderId, List<FileEntity> files, MeetCallback<Void> callback) {
        shared(callback);
    }

    @Override
    public void shareExistedFile(MeetCallback<Void> callback) {
        shared(callback);
    }

    @Override
    public void shareGeoLocation(String label, String address, long latitude, long longitude, String note,
                                 Map<String, String> extras, MeetCallback<Void> callback) {
        shared(callback);
    }

    @Override
    public void shareUrlFile(String url, String fileName, MeetCallback<Void> callback) {
        shared(callback);
    }

    @Override
    public void shareVideoFileItem(String filePath, String fileName, MeetCallback<Void> callback) {
        shared(callback);
    }

    @Override
    public void shareVideoFileByPath(String filePath, String fileName, MeetCallback<Void> callback) {
        shared(callback);
    }

    @Override
    public void shareWebNote(String filePath, String fileName, MeetCallback<Void> callback) {
        shared(callback);
    }

    @Override
    public void shareWhiteBoard(long width, long height, String name, MeetCallback<Void> callback) {
        shared(callback);
    }

    @Override
    public void shareWithFileUri(Uri fileUri, MeetCallback<Void> callback) {
        shared(callback);
    }

    @Override
    public void shareWithFilePath(String filePath, MeetCallback<Void> callback) {
        shared(callback);
    }

    @Override
    public void endFilePresenting(MeetCallback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
        stop();
    }

    @Override
    public void leave(MeetCallback<Void> callback) {
        endFilePresenting(callback);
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
