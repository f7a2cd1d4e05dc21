/*
 * Runs the signing flow for one signature file. initialize stores the file, its formatted name,
 * its signature request and the profile interactor, and every other method reads those fields.
 * saveSignature shows progress and, for non-default text, first saves the initials text.
 * uploadSignature then calls setItemVisibility on the request and stores the text in
 * AnnotationModel. It resolves a value to apply and passes it to updateSignatureFile, which
 * reports the result. View calls are guarded by null checks because detachView clears the view
 * while interactor callbacks may still arrive.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.EditorTypeInteractorImpl;
import com.belrazo.binder.model.interactor.FolderContentsInteractor;
import com.belrazo.binder.model.interactor.FolderContentsInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationModel;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.isdk.util.StringUtils;

import java.util.List;

public class SignaturePresenterImpl extends BasePresenter<SignatureView, SignatureFile>
    implements SignaturePresenter, FolderContentsInteractor.SignatureLoadListener {

    /**
     * Signature request taken from the file in initialize; it is the target of both
     * setItemVisibility and applySignature.
     */
    private SignatureRequest owner;

    /**
     * Created on each loadSignatures call; cleanup releases it and sets it to null, so a second
     * cleanup does nothing.
     */
    private FolderContentsInteractorImpl signatureLoader;

    /**
     * Set by initialize; onSignatureFilesUpdated compares each updated file against it with
     * equals.
     */
    private SignatureFile signatureFile;
    private String signatureName;
    /**
     * Package-private and filled from the overridable createSignatureModel during initialize; it
     * is null until then.
     */
    MyProfileInteractor signatureModel;

    @Override
    public void loadSignatures(Binder owner) {
        // This presenter is registered as the listener, so loaded changes come back through the
        // onSignatureFiles callbacks.
        signatureLoader = new FolderContentsInteractorImpl();
        signatureLoader.init(owner, null, this);
        signatureLoader.subscribeSignatureFiles(null);
    }

    @Override
    public String getSignatureTitle() {
        return signatureModel.getUserFullName();
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> signatureFiles) {

    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> signatureFiles) {
        if (signatureFiles != null) {
            for (SignatureFile element : signatureFiles) {
                // Relies on initialize having run first. The view is told once per matching
                // element.
                if (signatureFile.equals(element)) {
                    if (view != null) {
                        // Shows the name formatted in initialize, not the updated element's
                        // own name.
                        view.showSignatureName(signatureName);
                    }
                }
            }
        }
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> signatureFiles) {

    }

    @Override
    public void saveSignature(final String signature, final boolean isDefault) {
        // Progress stays visible until a later callback hides it: on success in
        // updateSignatureFile, or on an error at any step of the chain.
        if (view != null) {
            view.showProgress();
        }
        // Default text goes straight to upload. Other text is first saved as the user's initials
        // text, and the upload starts only once that call completes.
        if (isDefault) {
            uploadSignature(signature, isDefault);
        } else {
            signatureModel.updateUserInitialsText(signature, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    uploadSignature(signature, isDefault);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError();
                    }
                }
            });
        }
    }

    @Override
    public void detachView() {
        // With the view set to null, late interactor callbacks skip their UI updates, since each
        // of them checks for null.
        view = null;
    }

    @Override
    public void cleanup() {
        if (signatureLoader != null) {
            signatureLoader.cleanup();
            signatureLoader = null;
        }
    }

    @Override
    public void initialize(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
        // The display name is derived once here and reused for every later update notice.
        signatureName = ShareUtils.getFileDisplayName(signatureFile.getName());
        owner = signatureFile.getSignatureRequest();
        signatureModel = createSignatureModel();
    }

    /**
     * Package-private hook that returns the shared profile interactor instance; initialize calls
     * it once per file.
     */
    MyProfileInteractor createSignatureModel() {
        return MyProfileInteractorImpl.getInstance();
    }

    private void uploadSignature(final String signature, final boolean isDefault) {
        // A new interactor is made for each call and bound to the file's binder object before it
        // is used.
        BinderInteractor binderInteractor = new EditorTypeInteractorImpl();
        binderInteractor.registerListener(signatureFile.getBinderObject(), null);
        binderInteractor.setItemVisibility(owner, signature, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // The text is stored before the branch, so the default branch below reads back the
                // same text it just stored.
                AnnotationModel.getInstance().setSignature(signature);
                if (!isDefault) {
                    // For non-default text, the value applied is the one from getPersonalMeetId,
                    // or the download result when that value is empty.
                    String signPath = signatureModel.getPersonalMeetId();
                    //If the signature is not yet downloaded locally, then need to download it first.
                    if (StringUtils.isEmpty(signPath)) {
                        signatureModel.downloadUserSignature(new BaseEntity.EntityCallback() {
                            @Override
                            public void onCompleted(String requestId, String result) {
                                updateSignatureFile(result);
                            }

                            @Override
                            public void onError(String requestId, int errCode, String msg) {
                                if (SignaturePresenterImpl.this.view != null) {
                                    SignaturePresenterImpl.this.view.hideProgress();
                                    SignaturePresenterImpl.this.view.showError();
                                }

                            }

                            @Override
                            public void onProgress(String requestId, long downloadedSize,
                                          long totalSize) {

                            }
                        });
                    } else {
                        updateSignatureFile(signPath);
                    }
                } else {
                    updateSignatureFile(AnnotationModel.getInstance().getSignature());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (SignaturePresenterImpl.this.view != null) {
                    SignaturePresenterImpl.this.view.hideProgress();
                    SignaturePresenterImpl.this.view.showError();
                }
            }
        });
    }

    @Override
    public void attachView(SignatureView view) {
        this.view = view;
        // Prefers the email and falls back to the current user's display name when the email is
        // empty, the same choice getSavedSignaturePath makes.
        String email = MyProfileInteractorImpl.getInstance().getUserEmail();
        this.view.showDefaultSignature(StringUtils.isEmpty(email)? ShareUtils.getDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser()): email);
    }

    @Override
    public void getSignaturePath() {
        // Returns nothing itself. A non-empty value is shown right away; an empty one triggers a
        // download, and the downloaded result is shown when it arrives.
        String signPath = signatureModel.getPersonalMeetId();
        if (!StringHelper.isEmpty(signPath)) {
            if (this.view != null) {
                this.view.showSignaturePreview(signPath);
            }
        } else {
            signatureModel.downloadUserSignature(new BaseEntity.EntityCallback() {
                @Override
                public void onCompleted(String requestId, String result) {
                    if (SignaturePresenterImpl.this.view != null) {
                        SignaturePresenterImpl.this.view.showSignaturePreview(result);
                    }
                }

                @Override
                public void onError(String requestId, int errCode, String msg) {
                }

                @Override
                public void onProgress(String requestId, long downloadedSize, long totalSize) {

                }
            });
        }

    }

    /**
     * Last step of the save chain. It applies the value to the request, passing it as both text
     * arguments of applySignature, then hides progress and reports either success or an error.
     */
    public void updateSignatureFile(String signature) {
        BinderInteractor binderInteractor = new EditorTypeInteractorImpl();
        binderInteractor.registerListener(signatureFile.getBinderObject(), null);
        binderInteractor.applySignature(owner, signature, signature, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (SignaturePresenterImpl.this.view != null) {
                    SignaturePresenterImpl.this.view.hideProgress();
                    SignaturePresenterImpl.this.view.onSignatureUpdated();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (SignaturePresenterImpl.this.view != null) {
                    SignaturePresenterImpl.this.view.hideProgress();
                    SignaturePresenterImpl.this.view.showError();
                }
            }
        });
    }


    /**
     * Returns the user's email, or the display name when no email is set.
     */
    @Override
    public String getSavedSignaturePath() {
        String email = MyProfileInteractorImpl.getInstance().getUserEmail();
        return StringHelper.isEmpty(email) ? ShareUtils.getDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser()) : email;
    }

    /**
     * Saves the given text unless it matches the current email or display name.
     */
    @Override
    public void setDefaultSignature(String defaultSignature) {

        // These are the same two values attachView offers, so an unchanged default finishes at
        // once without a server call.
        if (StringHelper.isEqual(defaultSignature, MyProfileInteractorImpl.getInstance().getUserEmail()) ||
            StringHelper.isEqual(defaultSignature, ShareUtils.getDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser()))) {
            if (view != null) {
                view.onDefaultSignatureSet();
            }
            return;
        }

        // Success and failure both end in onDefaultSignatureSet, so the view gets the same notice
        // either way.
        MyProfileInteractorImpl.getInstance().updateUserLegalName(defaultSignature, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (SignaturePresenterImpl.this.view != null) {
                    SignaturePresenterImpl.this.view.onDefaultSignatureSet();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (SignaturePresenterImpl.this.view != null) {
                    SignaturePresenterImpl.this.view.onDefaultSignatureSet();
                }
            }
        });
    }
}
