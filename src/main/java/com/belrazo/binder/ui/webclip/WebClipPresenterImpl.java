/*
 * Creates files in a binder from web clips and announces each created file on the EventBus.
 * initialize builds a session Binder holding only the board id and a FileInteractor bound to it.
 * When a chat controller is registered for that board, it also wires that controller's
 * content-filtered listener into the interactor. createUrlFile hands the URL straight to the
 * interactor, while createImageFile first lists the parent folder so the image gets a name that is
 * unique there. Both report success only through postFileEvent, never through the attached view,
 * and cleanup releases the interactor, after which both create methods log and return.
 */
package com.belrazo.binder.ui.webclip;

import android.text.TextUtils;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileInteractor;
import com.belrazo.binder.model.interactor.FileInteractorImpl;
import com.belrazo.binder.model.interactor.FolderContentsInteractor;
import com.belrazo.binder.model.interactor.FolderContentsInteractorImpl;
import com.belrazo.binder.ui.util.FileHelper;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

/**
 * Presenter implementation of web clip.
 */
public class WebClipPresenterImpl extends BasePresenter<WebClipView, UserBinder> implements WebClipPresenter {
    private static final String TAG = "WebClipPresenterImpl";
    /**
     * Binder carrying only the board id; the file interactor and the folder listing in
     * createImageFile both use it.
     */
    private Binder session;
    private FileInteractor interactor;
    private ChatControllerImpl chatController;

    /**
     * Posts to the default EventBus an ActionEvent built with code 122 and carrying the created
     * file, so any subscriber can react without holding a reference to this presenter.
     */
    private void postFileEvent(FileEntity file) {
        ActionEvent event = new ActionEvent(122);
        event.setFileEntity(file);
        EventBus.getDefault().post(event);
    }

    @Override
    public void initialize(UserBinder data) {
        // With null data the interactor stays null, so both create methods later log an error and
        // do nothing.
        if (data == null) {
            return;
        }
        session = new Binder();
        session.setBinderId(data.getBoardId());
        interactor = new FileInteractorImpl();
        interactor.setBinder(session);
        // Looked up by board id under the key "ChatController"; it is null when none is
        // registered, and then no filter listener is set.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(data.getBoardId(), "ChatController");
        if (null != chatController) {
            interactor.setChatContentFilteredListener(chatController.getChatContentFilteredListener());
        }
    }

    @Override
    public void createUrlFile(String url, Folder parent, String title) {
        if (interactor == null) {
            Log.e(TAG, "createUrlFile mInteractor is null");
            return;
        }

        // StringUtils.isEmpty rejects only null and "", so a URL made of blanks such as " " still
        // reaches the interactor.
        if (StringUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }

        // The title is passed through. Only success posts the file event; failures are just logged.
        interactor.createUrlFile(parent, url, title, false, new Callback<FileEntity>() {
            @Override
            public void onCompleted(FileEntity file) {
                postFileEvent(file);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void attachView(WebClipView view) {
        super.attachView(view);
    }

    @Override
    public void createImageFile(Folder parent, String path, String title, long width, long height, String ext, String orientation) {
        if (interactor == null) {
            Log.e(TAG, "createImageFile mInteractor is null");
            return;
        }

        // This local shadows the field, which is why the callbacks below reach the file interactor
        // as WebClipPresenterImpl.this.interactor.
        FolderContentsInteractor interactor = new FolderContentsInteractorImpl();
        // Loads the session's contents, then lists files in the parent folder. That listing is
        // what the new name is made unique against.
        interactor.init(session, null, null);
        interactor.loadFolderFiles(parent, new Callback<List<FileEntity>>() {

            @Override
            public void onCompleted(List<FileEntity> result) {

                String name = title;
                if (TextUtils.isEmpty(name)) {
                    // Example: an empty title with path "/sdcard/clip.png" gives the base name
                    // "clip.png" before it is made unique.
                    name = new File(path).getName();
                }

                name = FileHelper.getUniqueNameFor(name, result);
                // The listing is asynchronous; if cleanup ran in the meantime the field is null
                // and no image file is created.
                if (WebClipPresenterImpl.this.interactor == null) {
                    return;
                }
                WebClipPresenterImpl.this.interactor.createImageFile(parent, path, name, width, height, ext, orientation, false, null, new Callback<FileEntity>() {
                    @Override
                    public void onCompleted(FileEntity file) {
                        postFileEvent(file);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "createImageFile errorCode = {}, message = {}",
                                errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Guards against a cleanup before initialize or a second cleanup.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }
}
