/*
 * Saves web note images as note files in a binder and changes a page's editor type. initialize
 * builds a session Binder from the board id, a FileInteractor bound to it, and a
 * FolderContentsInteractor used to list folders. The FileInteractor also gets the chat
 * controller's content-filtered listener when one is registered. createImageFile lists the parent
 * folder, makes the title unique against it, then creates the note file. Whatever the outcome it
 * calls cleanup, which releases and nulls both interactors, so another create needs initialize to
 * run again. Failures reach an attached view through showErrorMessage or onEditorUpdateFailed.
 */
package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.EditorTypeInteractorImpl;
import com.belrazo.binder.model.interactor.FileInteractor;
import com.belrazo.binder.model.interactor.FileInteractorImpl;
import com.belrazo.binder.model.interactor.FolderContentsInteractor;
import com.belrazo.binder.model.interactor.FolderContentsInteractorImpl;
import com.belrazo.binder.ui.util.FileHelper;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.List;

public class WebNotePresenterImpl extends BasePresenter<WebNoteView, UserBinder> implements WebNotePresenter {

    private static final String TAG = "WebNotePresenterImpl";
    private Binder session;
    private FileInteractor interactor;
    private ChatControllerImpl chatController;
    /**
     * Non-null only between initialize with non-null data and cleanup; createImageFile uses it
     * directly, so it must be called within that window.
     */
    private FolderContentsInteractor pageInteractor;

    @Override
    public void initialize(UserBinder data) {
        if (data == null)
            return;
        session = new Binder();
        session.setBinderId(data.getBoardId());
        interactor = new FileInteractorImpl();
        interactor.setBinder(session);
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(data.getBoardId(), "ChatController");
        if (null != chatController) {
            interactor.setChatContentFilteredListener(chatController.getChatContentFilteredListener());
        }

        // The page interactor is created and loaded only here. createImageFile relies on it, so
        // initData must have run with non-null data first.
        pageInteractor = new FolderContentsInteractorImpl();
        pageInteractor.init(session, null, null);
    }

    @Override
    public void attachView(WebNoteView view) {
        super.attachView(view);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Each interactor is null-checked because cleanup runs from the createImageFile callbacks
        // and may run again from the owner.
        if (pageInteractor != null) {
            pageInteractor.cleanup();
            pageInteractor = null;
        }

        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void updateEditorType(BinderPage page, int type) {
        Log.d(TAG, "updateEditorType: ");
        if (page != null) {
            // A new interactor is made per call, shadowing the field; it is registered on the page
            // alone, and its setSortOrder call carries the editor type.
            BinderInteractor interactor = new EditorTypeInteractorImpl();
            interactor.registerListener(page, null);
            interactor.setSortOrder(type, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // The view may have been detached before the asynchronous error arrives;
                    // success is ignored and needs no view.
                    if (view != null) {
                        view.onEditorUpdateFailed();
                    }

                }
            });
        } else {
            Log.w(TAG, "updateEditorType: invalid page!");
        }
    }

    @Override
    public void createImageFile(final Folder parentFolder, final String path, final String title, final int width, final int height, final String fileExtension, final int exportPage) {

        pageInteractor.loadFolderFiles(parentFolder, new Callback<List<FileEntity>>() {
            @Override
            public void onCompleted(List<FileEntity> result) {
                // Unlike the web clip presenter, the title is used as given, with no fallback to
                // the file name when it is empty.
                String name = FileHelper.getUniqueNameFor(title, result);
                interactor.createNoteFile(parentFolder, path, name, width, height, fileExtension, false, null, exportPage, new Callback<FileEntity>() {
                    @Override
                    public void onCompleted(FileEntity file) {
                        // Success tells the view nothing; releasing both interactors here ends
                        // this presenter's use for file creation.
                        cleanup();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                        if (view != null) {
                            view.showErrorMessage(errorCode, errorMessage);
                        }
                        cleanup();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // If listing fails, no note file is created and the view is told.
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.showErrorMessage(errorCode, errorMessage);
                }
                cleanup();
            }
        });
    }
}
