/*
 * Copies a conversation under a new topic, then invites the chosen contacts to the copy, and
 * drives a DuplicateConversationView's progress and completion. initialize must run before
 * duplicateConversation because it creates the interactor. cleanup releases the interactor and
 * sets it to null, after which duplicateConversation does nothing. The view is held only between
 * attachView and detachView, and each callback checks it for null, so results that arrive after
 * detach reach no screen.
 */
package com.belrazo.mepsdk.chat;

import android.text.TextUtils;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderLookup;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.util.InviteesHelper;
import com.belrazo.util.Log;

import java.util.List;

public class DuplicateConversationPresenter implements Presenter<DuplicateConversationView, Void> {
    /**
     * Created in initialize and cleared in cleanup; it performs both the duplicate request and the
     * follow-up invite.
     */
    private BinderLookup interactor;
    private DuplicateConversationView view;

    @Override
    public void initialize(Void args) {
        interactor = new UserBindersInteractorImpl();
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void attachView(final DuplicateConversationView view) {
        this.view = view;
    }

    public void duplicateConversation(final UserBinder binder, String topic, final List<ContactInfo> contacts) {
        // Returns silently, showing no progress or error, when the interactor is gone, the binder
        // is null, or the topic is null or empty; a topic of "   " is not empty here and still
        // goes through.
        if (interactor != null && binder != null && !TextUtils.isEmpty(topic)) {
            if (view != null) {
                view.showProgress();
            }
            interactor.duplicateBinder(binder, topic, new Callback<UserBinder>() {
                @Override
                public void onCompleted(final UserBinder mBinder) {
                    // The copy returned by the server, not the source binder, is what receives the
                    // invitees and is passed on to the view.
                    addInvitees(mBinder, contacts);
                }

                @Override
                public void onError(final int errorCode, final String message) {
                    // A failed copy is only logged and the progress hidden; the view gets no
                    // failure callback.
                    Log.e("DuplicateConversationContract.Presenter", "errorCode {} message {}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    private void addInvitees(final UserBinder binder, final List<ContactInfo> contacts) {
        // With a null or empty contact list the copy is reported as created at once, without an
        // invite request.
        if (contacts != null && !contacts.isEmpty()) {
            InviteesVO invitees = InviteesHelper.toInvitees(contacts);
            interactor.inviteMembers(binder, invitees, 200, null, false, false, new Callback<Void>() {
                @Override
                public void onCompleted(final Void callback) {
                    if (view != null) {
                        view.onConversationCreated(binder);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(final int errorCode, final String message) {
                    // If the invite fails, the copy already exists but onConversationCreated is
                    // never called; only the progress is hidden.
                    Log.e("DuplicateConversationContract.Presenter", "errorCode {} message {}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            if (view != null) {
                view.onConversationCreated(binder);
                view.hideProgress();
            }
        }
    }
}
