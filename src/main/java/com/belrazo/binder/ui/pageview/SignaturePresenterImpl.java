package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FolderContentsInteractorImpl;
import com.belrazo.binder.ui.util.FileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a signature file from a file, then adds its signee: the Template* callbacks take the signee
 * as a user, the Text* callbacks as the text typed for it. Each step reports to signatureView.
 */
public class SignaturePresenterImpl {
    static final String TAG = "SignaturePresenterImpl";

    final BinderInteractorContract interactor;
    /**
     * Whether the new signature file takes over the file's annotations.
     */
    final boolean copyAnnotation;
    SignatureFile signatureFile;
    SignatureView signatureView;

    public SignaturePresenterImpl(BinderInteractorContract interactor, boolean copyAnnotation) {
        this.interactor = interactor;
        this.copyAnnotation = copyAnnotation;
    }

    public void attachView(SignatureView view) {
        signatureView = view;
    }

    /**
     * Creates a signature file from file; signee, when not null, is its signer.
     */
    public void createSignatureFile(FileEntity file, UserEntity2 signee, boolean isNew) {
        signatureView.showProgress();
        findNewName(file, new TemplateSignatureNameCallback(this, file, signee, isNew));
    }

    /**
     * As above, with the signer given as the text typed for it (an email or id).
     */
    public void createSignatureFile(FileEntity file, String signee, boolean isNew) {
        signatureView.showProgress();
        findNewName(file, new TextSignatureNameCallback(this, file, signee, isNew));
    }

    /**
     * The file's name, made unique among the binder's signature files.
     */
    private static void findNewName(final FileEntity file, final Callback<String> callback) {
        final FolderContentsInteractorImpl files = new FolderContentsInteractorImpl();
        files.init(new Binder(file.getObjectId()), null, null);
        files.subscribeSignatureFiles(new Callback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> result) {
                files.cleanup();
                callback.onCompleted(FileHelper.getUniqueNameFor(file.getName(), new ArrayList<FileEntity>(result)));
            }

            @Override
            public void onError(int errorCode, String message) {
                files.cleanup();
                callback.onError(errorCode, message);
            }
        });
    }
}
