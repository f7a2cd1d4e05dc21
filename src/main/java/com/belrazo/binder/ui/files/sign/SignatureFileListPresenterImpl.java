package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FolderContentsInteractor;
import com.belrazo.binder.model.interactor.FolderContentsInteractorImpl;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SignatureFileListPresenterImpl extends BasePresenter<SignatureFileListView, UserBinderVO> implements
        SignatureFileListPresenter,
        FolderContentsInteractor.SignatureLoadListener,
        BinderInteractorContract.BinderEventListener {

    private final static String TAG = "SignatureFileListPresenterImpl";

    private FolderContentsInteractor subscriptionInteractor;
    private BinderInteractorContract signatureInteractor;
    private List<SignatureFile> signatureFiles;
    private List<SignatureFile> pendingFiles;
    private Binder binder;

    @Override
    public Binder getBinder() {
        return binder;
    }

    @Override
    public void initialize(UserBinderVO userBinderVO) {
        UserBinder userBinder = userBinderVO.toUserBinder();
        binder = new Binder();
        binder.setBinderId(userBinder.getBoardId());
        subscriptionInteractor = createSubscriptionInteractor();
        subscriptionInteractor.init(binder, null, this);
        signatureInteractor = createSignatureInteractor();
        signatureInteractor.setListener(this);
        signatureInteractor.setBoardAndSubscribe(userBinder, null);
        signatureInteractor.subscribeMembersCallback(null);
    }

    FolderContentsInteractor createSubscriptionInteractor() {
        return new FolderContentsInteractorImpl();
    }

    BinderInteractorContract createSignatureInteractor() {
        return new BinderInteractor3();
    }

    @Override
    public void attachView(SignatureFileListView view) {
        super.attachView(view);
        if (this.view != null) {
            this.view.showProgress();
        }
        subscriptionInteractor.subscribeSignatureFiles(new Callback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> response) {
                Log.i(TAG, "subscribeSignatureFiles() - onCompleted() called with: size = {}", (response == null ? 0 : response.size()));
                signatureFiles = response;
                if (SignatureFileListPresenterImpl.this.view != null) {
                    updateListItems();
                    SignatureFileListPresenterImpl.this.view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                if (SignatureFileListPresenterImpl.this.view != null) {
                    SignatureFileListPresenterImpl.this.view.hideProgress();
                    SignatureFileListPresenterImpl.this.view.showError(errorMsg);
                }
            }
        });
    }


    @Override
    public void cleanup() {
        super.cleanup();
        if (subscriptionInteractor != null) {
            subscriptionInteractor.cleanup();
            subscriptionInteractor = null;
        }
        if (signatureInteractor != null) {
            signatureInteractor.cleanup();
            signatureInteractor = null;
        }
    }

    @Override
    public void openSignFile(SignatureFile signatureFile) {
        if (view != null) {
            view.openSignActivity(binder, signatureFile);
        }
    }

    @Override
    public void viewFile(SignatureFile signatureFile) {
        if (view != null) {
            view.openFileDetails(binder, signatureFile);
        }
    }

    @Override
    public void discardFile(SignatureFile signatureFile) {
        Log.i(TAG, "discardFile() called with: signatureFile = {}", signatureFile);
        this.showProgress();
        signatureInteractor.deleteSignatureFile(signatureFile, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteSignatureFile - onCompleted() called with: response = {}", response);
                SignatureFileListPresenterImpl.this.hideProgress();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                SignatureFileListPresenterImpl.this.hideProgress();
                showError(errorMsg);
            }
        });
    }

    @Override
    public void declineFile(SignatureFile file, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", file, reason);
        this.showProgress();
        signatureInteractor.declineSignatureFile(file, reason, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                SignatureFileListPresenterImpl.this.hideProgress();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                SignatureFileListPresenterImpl.this.hideProgress();
                if (view != null) {
                    if (errorCode == 400 && "item object not found".equals(errorMsg)) {
                        view.showFileDeleted();
                    } else {
                        view.showRetryError();
                    }
                }
            }
        });
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> files) {
        Log.i(TAG, "onSignatureFilesCreated() called with: files = {}", files);
        signatureFiles.addAll(files);
        updateListItems();
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {
        Log.i(TAG, "onSignatureFilesUpdated() called with: files = {}", files);
        signatureFiles.removeAll(files);
        signatureFiles.addAll(files);
        updateListItems();
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        Log.i(TAG, "onSignatureFilesDeleted() called with: files = {}", files);
        signatureFiles.removeAll(files);
        updateListItems();
    }

    @Override
    public void onMembersAdded(List<Member> members) {

    }

    @Override
    public void onMemberTyping(Member member, long timestamp) {

    }

    @Override
    public void onMembersRemoved(List<Member> members) {

    }

    @Override
    public void onMembersUpdated(List<Member> members) {
        for (Member m : members) {
            if (m.isMyself()) {
                updateListItems();
                break;
            }
        }
    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onThumbnailUpdated() {
    }

    @Override
    public void onSubscribeFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onRoutingStatusUpdated() {

    }

    @Override
    public void onBinderUnavailable(int errorCode, String errorMsg) {

    }

    @Override
    public void onBinderLoaded(boolean isRecording) {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onMemberEntered(BinderInteractorContract.SyncState syncState) {

    }

    @Override
    public void onBinderNotAccessible(int errorCode, String errorMsg) {

    }

    // shows only files in status 20 whose signature request belongs to the current user
    private void updateListItems() {
        if (pendingFiles == null) {
            pendingFiles = new ArrayList<>();
        } else {
            pendingFiles.clear();
        }
        for (SignatureFile sf : signatureFiles) {
            if (sf.getStatus() == 20
                    && sf.getSignatureRequest() != null
                    && sf.getSignatureRequest().getActor().isMyself()) {
                pendingFiles.add(sf);
            }
        }
        if (view != null) {
            view.setListItems(pendingFiles);
        }
    }
}
