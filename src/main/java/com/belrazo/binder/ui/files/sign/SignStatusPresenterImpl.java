/*
 * Watches a binder's signature files and tells the view when the file it was initialized with is
 * deleted. initialize stores the file and setBinder the binder. attachView builds the interactor
 * from that binder and subscribes, so setBinder must come before attachView.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.FolderContentsInteractor;
import com.belrazo.binder.model.interactor.FolderContentsInteractorImpl;
import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.List;

public class SignStatusPresenterImpl extends BasePresenter<SignStatusView, BinderFileVO> implements SignStatusPresenter, FolderContentsInteractor.SignatureLoadListener {

    private SignatureFile signatureFile;
    private FolderContentsInteractor interactor;
    private Binder binder;

    @Override
    public void initialize(BinderFileVO binderFileVO) {
        signatureFile = binderFileVO.toSignatureFile();
    }

    @Override
    public void setBinder(Binder binder) {
        this.binder = binder;
    }

    @Override
    public void attachView(SignStatusView view) {
        super.attachView(view);
        interactor = new FolderContentsInteractorImpl();
        // The binder set earlier is passed here; setting another binder after attach does not
        // reach this interactor.
        interactor.init(binder, null, this);
        interactor.subscribeSignatureFiles(null);
    }

    @Override
    public void cleanup() {
        // interactor is still null when the view was never attached.
        if (interactor != null) {
            interactor.cleanup();
        }
        super.cleanup();
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> files) {
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        // Matching uses List.contains, so SignatureFile equality decides whether this file is
        // among the deleted ones.
        if (files.contains(signatureFile)) {
            if (view != null) {
                view.showFileDeleted();
            }
        }
    }
}
