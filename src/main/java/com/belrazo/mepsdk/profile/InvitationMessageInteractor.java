/*
 * Loads and saves the current user's invitation message, kept as the user tag with key
 * invitation_message, for the editor view.
 */
package com.belrazo.mepsdk.profile;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserTag;

final class InvitationMessageInteractor implements ProfileMessageView {

    private InvitationMessageView view;
    private final MyProfileInteractor interactor = MyProfileInteractorImpl.getInstance();;

    /**
     * Scans the tags in order and returns the first one with that key, or null when none matches.
     */
    private UserTag findMessageTag() {
        for (UserTag tag : interactor.getTags()) {
            if ("invitation_message".equals(tag.getKey())) {
                return tag;
            }
        }
        return null;
    }

    @Override
    public void attachView(InvitationMessageView v) {
        view = v;
        UserTag tag = findMessageTag();
        String message;
        if (tag != null) {
            message = tag.getValue();
        } else {
            message = null;
        }
        // A missing tag or an empty value reaches the view as an empty string, never null.
        view.setInvitationMessage(TextUtils.isEmpty(message) ? "" : message) ;
    }

    /**
     * Saves the given text as the message tag. It creates the tag when absent, updates it only
     * when the value differs, and writes nothing when the two are equal. The text must be non-null
     * once a tag exists.
     */
    @Override
    public void showError(String error) {
        UserTag tag = findMessageTag();
        if (tag == null) {
            interactor.createUserTag("invitation_message", error, null);
        } else if (!error.equals(tag.getValue())) {
            interactor.updateUserTag(tag, error, null);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
    }

    @Override
    public void initialize(Void data) {

    }
}
