/*
 * Declares the presenter for signature editing, bound to a SignatureView and a Binder model
 * through Presenter. Its members cover loading and opening files, adding, moving and removing
 * annotations and pages, finding and managing signees by email or id, and saving, renaming,
 * uploading and sending signature files to binders and emails. Further members are state queries
 * such as isReadOnly, hasChanges, isSaving and canUndo. uploadSignature is the one member that
 * takes a Callback for its result.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Annotation;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signee;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.vo.PrivilegesVO;

import java.util.List;

public interface SignaturePresenter extends Presenter<SignatureView, Binder> {

    void loadFile(FileEntity file);

    void openFile(FileEntity file);

    void removeSignature();

    void notifyUpdate(String annotationId, List<BinderPage> pages, boolean resetForOthers);

    void sendTo(String binderId, Attachment2 currentSign, BaseEntity signee);

    void setLoading(boolean visible);

    void showSignee(BaseEntity signee, boolean needRemove);

    boolean isSigneeValid(BaseEntity signee);

    /**
     * Signees can be looked up by email here or by id with findSigneeById; both return the Signee
     * type rather than BaseEntity.
     */
    Signee findSignee(String email);

    Signee findSigneeById(String id);

    String getSignatureUrl();

    void saveTextAnnotation(BinderPage page, String text);

    void addPageToSignee(String email, List<String> binderIds, BinderPage page);

    /**
     * Places an annotation at integer coordinates, while moveAnnotation below takes float
     * coordinates and an existing Annotation.
     */
    void addAnnotation(BinderPage page, int x, int y, String type, String text, long duration, List<String> emails);

    boolean validateNames(String userName, String oldFirstName, String oldLastName);

    void setPageText(BinderPage page, String text, boolean needFocus);

    void setCurrentSignature(SignatureFile file);

    SignatureFile getCurrentSignature();

    PrivilegesVO getAnnotationInfo();

    void removeAnnotation(final BinderPage page);

    void moveAnnotation(BinderPage page, Annotation annotation, float x, float y);

    String getSignatureName();

    void saveSignaturesToSignees(String sigName, List<String> sigUrls, FileEntity file);

    boolean isSigning();

    void addPage(final BinderPage page);

    void hideSignature();

    void refreshPages();

    void showSignatureFile(BaseEntity signee, boolean showBinder);

    void openSignee(BaseEntity signee, Bundle params, boolean editable);

    void saveSignatureAs(SignatureFile file, String newName);

    void clearSelection();

    boolean isEmpty();

    /**
     * sendSignatureTo names the SignatureFile explicitly, while sendSignatures takes only the
     * binder id and email arrays.
     */
    void sendSignatureTo(SignatureFile sigFile, String[] binderIds, String[] emails);

    void showSigneeFile(FileEntity file);

    /**
     * Returns the created annotation as a BinderPage for the given Signee.
     */
    BinderPage createAnnotation(Signee signer);

    void finishSigning();

    void saveSignee(BaseEntity signee);

    boolean isReady();

    void sendSignatures(String[] binderIds, String[] emails);

    void removePage(BinderPage page);

    void deleteSignature(BaseEntity signee);

    void renamePage(BinderPage page, String newName);

    /**
     * Reports completion through a Callback<Void> instead of a return value.
     */
    void uploadSignature(SignatureFile sigFile, Callback<Void> cb);

    boolean isReadOnly();

    boolean hasSignatureNamed(String name);

    boolean canSign(BaseEntity signee);

    int getPageCount();

    boolean canUndo();

    boolean hasChanges();

    boolean isSaving();

    void deleteFile(FileEntity file);

    boolean isErrorShown(int errorCode, String liveData);

    void renameFile(FileEntity file, String newName);

    void updateFileName(FileEntity file, String newName);

    void removeSignee(BaseEntity signee);

    boolean isPageSelected(BinderPage pageVO);

    void selectPage(BinderPage pageVO);

}
