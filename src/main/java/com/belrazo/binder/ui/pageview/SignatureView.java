/*
 * Declares what a signature presenter can ask of its screen: progress and keyboard control, four
 * message kinds, and page, file and signature display. It also covers signee lists, dialogs for
 * renaming annotations and files, and navigation such as openPage and finishView. Apart from
 * getSignee, all members are void commands, so the view hands nothing back except a signee.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface SignatureView extends BaseView {

    void showLoading();
    void hideLoading();
    void showSigning();
    /**
     * These four share an int type plus a message string, so callers pick the kind of notice by
     * method and the category by type.
     */
    void showMessage(int type, String msg);
    void showFailure(int type, String msg);
    void showWarning(int type, String msg);
    void showNotice(int type, String msg);
    void hideKeyboard();

    void showPageName(BinderPage pageInfoResponse, String name);
    void showPage(BinderPage pageInfoResponse);
    void showSavedSignature(SignatureFile file);
    void showFileDetail(FileEntity file);
    void showPageDetail(BinderPage pageInfoResponse);

    void showSignatureSheet(SignatureFile signatureFile);
    void showSignatureUpload(SignatureFile signatureFile);
    void showSignaturePrompt(String title, String message, FileEntity file);
    void showSignatureSaved(SignatureFile binderFileResponse);
    void showSignatureUpdated(SignatureFile binderFileResponse);
    void showSignatureRemoved();
    void showFileRenamed(FileEntity binderFileResponse, String oldName, String newName);
    void showAlert(int index, String message);
    void showPageError(BinderPage pageInfoResponse, String error);

    void showItems(List<Bot> items);
    void showEditable(boolean editable);
    void showCount(int size);
    void showSignature(SignatureFile file);
    void showList(List<Member> members);
    void setBookmarkActivated(boolean activated);
    void showEmptyState();

    void showTags(List<String> list, List<Member> tags);

    void showRetry();
    void restoreState(Bundle bundle);
    void clearSignatures();

    /**
     * The only member that returns data; through it the presenter can read a signee back from the
     * screen.
     */
    BaseEntity getSignee();
    void showSignee(BaseEntity signee);
    void showSignatureStatus(SignatureFile sig, boolean needRemove);

    /**
     * The signature callbacks in this package call onDismiss right after hideProgress whenever any
     * step of creating a signature fails.
     */
    void onDismiss();

    void showResult(UserBinder memberUserBinder);

    void showResultDetail(UserBinder memberUserBinder);

    void showSignees(List<BaseEntity> signees);

    void showEmpty();

    void hideEmpty();

    void finishView();

    void openPage(BinderInfo binderInfo, Bundle params, boolean editable);

    void showFile(FileEntity file);

    /**
     * Both dialog methods take the item plus a hint title, a hint message and the current name.
     */
    void showAnnotationDialog(BinderPage page, String hintTitle, String hintMessage, String oldName);

    void showFileDialog(FileEntity file, String hintTitle, String hintMessage, String oldName);

    void showFiles(List<FileEntity> files);

    void showError(int type, String error);
}
