/*
 * Keeps the set of binders that count as pending invites, each mapped to the peer member whose
 * timestamp orders the list. Binder events from BinderManager keep the set current once attachView
 * registers this object as a filtered listener. onLoaded rebuilds the map and may fetch contacts
 * first. onCreated, onUpdated and onDeleted edit the map in place. Each change ends in
 * refreshView, which sends a newest-first list to the view. initialize must run before any resend,
 * because resendInvite and findBinderInfo do nothing while interactor is null.
 */
package com.belrazo.mepsdk.profile.pendinginvites;

import android.text.TextUtils;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.core.BinderListener;
import com.belrazo.core.BinderManager;
import com.belrazo.core.ContactCache;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.ClientCallbacks;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.internal.MepClientImpl;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PendingInvitesPresenterImpl implements PendingInvitesPresenter,BinderListener<UserBinder> {
    private final ContactCache binderRepo;
    private final BinderManager eventBus;
    /**
     * Starts empty and is replaced as a whole by onLoaded. onCreated, onUpdated and onDeleted
     * change it in place.
     */
    private Map<UserBinder, Member> pendingInvites;
    /**
     * Orders by member timestamp, newest first. It reads the pendingInvites field on each call, so
     * it follows the map that loadItems swaps in. Binders missing from the map sort last.
     */
    private final Comparator<UserBinder> orderComparator = (a, b) -> {
        Member aa = pendingInvites.get(a);
        Member ba = pendingInvites.get(b);
        if (aa == null || ba == null) {
            return aa == ba ? 0 : (aa == null ? 1 : -1);
        }
        return Long.compare(ba.getTimestamp(), aa.getTimestamp());
    };
    private TagChangeListener listener;
    private PendingInvitesView view;
    private UserRelationInteractorImpl interactor;

    public PendingInvitesPresenterImpl() {
        binderRepo = SessionManager.getInstance().getContactCache();
        eventBus = SessionManager.getInstance().getBinderManager();
        pendingInvites = new HashMap<>();
    }

    /**
     * Returns the binder's peer member when the binder counts as a pending invite, and null
     * otherwise. Inactive binders, binders without a peer and peers without a cached relation are
     * excluded. For an admin binder, the member must be pending and have a status other than 0.
     * Any other binder needs a relation status of exactly 100.
     */
    private Member toInviteEntity(UserBinder userBinder) {
        if (userBinder.isInactive()) {
            return null;
        }
        Member contact = BinderUtils.getPeer(userBinder);
        if (contact == null) {
            return null;
        }
        UserRelation relation = binderRepo.findRelation(contact.getUserId());
        if (relation == null) {
            return null;
        }
        if (BinderUtils.isAdminBinder(userBinder)) {
            return (!contact.isPending() || contact.getStatus() == 0) ? null : contact;
        } else {
            return relation.getRelationStatus() != 100 ? null : contact;
        }
    }

    /**
     * The listener receives the count even when no view is attached. The view receives a sorted
     * copy of the keys, so sorting never touches the map.
     */
    private void refreshView() {
        if (listener != null) {
            listener.onStatusChanged(pendingInvites.size());
        }
        if (view != null) {
            // sort pending invites by timestamp, newest first
            List<UserBinder> sortUserBinders = new ArrayList<>(pendingInvites.keySet());
            Collections.sort(sortUserBinders, orderComparator);
            view.showInvites(sortUserBinders);
        }
    }

    /**
     * Returns null until initialize has created the interactor. Social type 0 uses the cached
     * relation, and every other type uses the peer member.
     */
    private UserEntity2 findBinderInfo(UserBinder userBinder) {
        if (interactor == null || userBinder == null) {
            return null;
        }
        if (userBinder.getSocialType() == 0) {
            return SessionManager.getInstance().getContactCache().getRelation(userBinder);
        } else {
            return BinderUtils.getPeer(userBinder);
        }
    }

    @Override
    public void initialize(TagChangeListener l) {
        listener = l;
        interactor = new UserRelationInteractorImpl();
        interactor.initialize(AccountProvider.getBinderSdk(), null);
    }

    @Override
    public boolean handleResend(UserBinder item) {
        // This assumes the SDK client is a MepClientImpl.
        ClientCallbacks.ResendInviteCallback callback = MeetSdk.getClient().getResendInviteCallback();
        if (callback != null && item != null) {
            UserEntity2 user = findBinderInfo(item);
            if (user != null) {
                ChatImpl chat = new ChatImpl(item);
                Log.i("InboxEntryPresenter", "click resend button: notify callback, chat={}, relationID={}", chat, Long.valueOf(user.getSequence()));
                callback.onResendInvite(new MEPChat(chat), user.getSequence());
                return true;
            }
        }
        return false;
    }

    public boolean isEmailRestricted() {
        return SessionManager.getInstance().getGroupManager().getOrganization().isEmailRestricted();
    }

    @Override
    public void attachView(PendingInvitesView view) {
        // The view is stored before registering, so the first event callbacks can already reach
        // it.
        this.view = view;
        eventBus.addFilteredListener(this);
    }

    @Override
    public void onDeleted(Collection<UserBinder> userBinders) {
        // Removing binders that are not in the map has no effect, and the view is refreshed either
        // way.
        for (UserBinder binder : userBinders) {
            pendingInvites.remove(binder);
        }
        refreshView();
    }

    @Override
    public void onLoaded(Collection<UserBinder> userBinders) {
        // Discards earlier entries and rebuilds the map only from binders that pass
        // toInviteEntity.
        pendingInvites = new HashMap<>(userBinders.size());
        final List<String> userIds = new ArrayList<>();
        for (UserBinder binder : userBinders) {
            Member contact = toInviteEntity(binder);
            if (contact != null) {
                pendingInvites.put(binder, contact);
                final UserRelation relation = SessionManager.getInstance().getContactCache().getRelation(binder);
                // Among the qualifying admin binders, those whose relation status is 0 have their
                // user ids collected for a contact fetch. Any such id delays the refresh until the
                // fetch finishes.
                if (BinderUtils.isAdminBinder(binder) && relation != null && relation.getRelationStatus() == 0) {
                    userIds.add(relation.getUserId());
                }
            }
        }
        if (userIds.isEmpty()) {
            refreshView();
        } else {
            if (view != null) {
                view.showProgress();
            }
            // Both outcomes hide the progress indicator and refresh the list. Only success hands
            // the fetched contacts to the view through setUserInfos.
            SessionManager.getInstance().getContactManager().fetchContacts(userIds, new Callback<List<Contact>>() {
                @Override
                public void onCompleted(List<Contact> response) {
                    if (view != null) {
                        view.hideProgress();
                        view.setUserInfos(response);
                    }
                    refreshView();
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                    refreshView();
                }
            });
        }
    }

    @Override
    public void detachView() {
        // Only clears the view. The presenter stays registered for events until stop or cleanup is
        // called.
        view = null;
    }

    public void stop() {
        eventBus.removeFilteredListener(this);
    }

    @Override
    public void cleanup() {
        view = null;
        eventBus.removeFilteredListener(this);
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onCreated(Collection<UserBinder> userBinders) {
        // Only adds binders that qualify and never removes any.
        for (UserBinder binder : userBinders) {
            Member contact = toInviteEntity(binder);
            if (contact != null) {
                pendingInvites.put(binder, contact);
            }
        }
        refreshView();
    }

    @Override
    public void onUpdated(Collection<UserBinder> userBinders) {
        // Checks each binder again, so a binder that no longer qualifies is removed from the map.
        for (UserBinder binder : userBinders) {
            Member contact = toInviteEntity(binder);
            if (contact != null) {
                pendingInvites.put(binder, contact);
            } else {
                pendingInvites.remove(binder);
            }
        }
        refreshView();
    }

    @Override
    public void resendInvite(final UserBinder userBinder) {
        if (interactor == null) {
            return;
        }
        if (userBinder.getSocialType() == 0) {
            UserEntity2 contact = binderRepo.getRelation(userBinder);
            // Social type 0 confirms the relation only when the cached relation has an email and
            // the organization does not restrict email. Otherwise the chat opens, and its result
            // arrives back in the fragment under request 141.
            if (contact != null && !isEmailRestricted() && !TextUtils.isEmpty(contact.getEmail())) {
                interactor.confirmRelation(SessionManager.getInstance().getContactCache().getRelation(userBinder), true, new Callback<String>() {
                    @Override
                    public void onCompleted(String response) {
                        if (view != null) {
                            view.onInviteSent(userBinder, true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.onInviteSent(userBinder, false);
                            view.onSendError(errorCode, userBinder);
                        }
                    }
                });
            } else {
                if (view != null) {
                    view.openChat(userBinder);
                }
            }
        } else {
            // For any other social type, a missing peer counts as a failed send right away and no
            // error dialog is shown. Otherwise the peer's id, email and phone number are sent
            // along with the binder's social type.
            UserEntity2 contact = BinderUtils.getPeer(userBinder);
            if (contact == null) {
                if (view != null) {
                    view.onInviteSent(userBinder, false);
                }
                return;
            }
            interactor.resendSocialInvitation(contact.getUserId(), contact.getEmail(), contact.getPhoneNumber(), userBinder.getSocialType(), new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.onInviteSent(userBinder, true);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        // On failure, onInviteSent marks the row first, and then onSendError opens
                        // the retry dialog.
                        view.onInviteSent(userBinder, false);
                        view.onSendError(errorCode, userBinder);
                    }
                }
            });
        }
    }
}
