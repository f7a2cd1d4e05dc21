/*
 * Drives the call-now screen: initialize turns the invitees into ContactInfo and Member lists,
 * attachView hands the contacts to the view, and startCall picks a direct audio call or a new
 * meet. A single contact backed by a UserEntity2, with calling enabled, starts an audio call with
 * that user. Any other case starts a meet, reusing the given binder's board only when the invitees
 * match its members, and MeetCreationCallback carries on from there through the package-visible
 * view and meetInteractor fields. Every call on the view first checks for null, so results that
 * arrive after detachView are dropped.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.CallInteractor;
import com.belrazo.binder.model.interactor.MeetInteractor;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.sdk.MeetSdkConfig;
import com.belrazo.binder.ui.call.AudioCall.CallOptions;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.core.BinderManager;
import com.belrazo.core.ContactCache;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CallNowPresenterImpl implements CallNowPresenter {
    static final String TAG = "CallNowPresenterImpl";
    /**
     * Package-visible so InviteCallback and MeetCreationCallback can reach the view. It is null
     * while detached.
     */
    CallNowView view;
    /**
     * Package-visible for UpdateMeetCallback. It is null after cleanup, and that makes the
     * callback skip the topic update.
     */
    MeetInteractor meetInteractor;

    private MyProfileInteractor userInteractor;
    private CallInteractor callInteractor;

    private PresenceManager presenceManager = SessionManager.getInstance().getPresenceManager();

    /**
     * initialize appends here and nothing clears the list, so a second initialize would duplicate
     * entries. Each attachView hands it to the view.
     */
    List<ContactInfo> contacts = new ArrayList<>();
    /**
     * Holds only binder members. startCall compares them with the chosen contacts to decide
     * whether the binder's board can be reused.
     */
    List<Member> members = new ArrayList<>();

    private void startMeetInternal(String title, String boardId, List<ContactInfo> contacts,
                                   String topic, CallOptions option) {
        // A null option gives a non-personal meet without all-video.
        boolean isPersonal = option != null && option.isPersonal;
        LiveMeetManager.getInstance().startMeetWithOptions(title, boardId, null, null, isPersonal, true, option != null && option.allVideoOn,
                new MeetCreationCallback(this, contacts, topic, isPersonal));
    }

    private boolean isVideoCallAllowed(UserEntity2 user) {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isStandardUser() &&
                user.isStandardUser() &&
                SessionManager.getInstance().getFeatureFlags().isVideoEnabled();
    }

    private UserBinder getPeerBinder(UserEntity2 user) {
        BinderManager binderManager = SessionManager.getInstance().getBinderManager();
        ContactCache contactCache = SessionManager.getInstance().getContactCache();
        UserEntity2 me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // If both are standard users, the direct conversation is found by user id. If exactly one
        // is, the lookup goes through their relation and gives null when none exists. If neither
        // is, the result is null.
        if (me.isStandardUser() && user.isStandardUser()) {
            return contactCache.findConversationWith(user.getUserId());
        } else if (me.isStandardUser() || user.isStandardUser()) {
            UserRelation relation = contactCache.findRelation(user.getUserId());
            if (relation != null) {
                return contactCache.findConversation(relation);
            }
        }
        return null;
    }

    @Override
    public void attachView(CallNowView view) {
        this.view = view;
        // Each attach pushes the full initial list, so a recreated view is filled again.
        if (view != null) {
            view.addContacts(contacts);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void queryPresence(List<ContactInfo> contacts) {
        // Null or empty input does nothing and gives no callback. Only UserEntity2 entries are
        // queried, but the whole list is reported back.
        if (contacts != null && contacts.size() > 0) {
            List<UserEntity2> users = new ArrayList<>();
            for (ContactInfo contact : contacts) {
                if (contact.getUserObject() instanceof UserEntity2) {
                    users.add((UserEntity2) contact.getUserObject());
                }
            }
            // The callback reports the contacts parameter, not the field, so the view gets back
            // the list it asked about. Errors are only logged.
            presenceManager.refreshStatuses(users, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");
                    if (view != null) {
                        view.onPresenceUpdated(contacts);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void cleanup() {
        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }

        // Only dropped, not cleaned up, since it comes from MyProfileInteractorImpl.getInstance().
        if (userInteractor != null) {
            userInteractor = null;
        }

        if (callInteractor != null) {
            callInteractor.cleanup();
            callInteractor = null;
        }
    }

    @Override
    public void initialize(List<EntityVO> invitees) {
        meetInteractor = createMeetInteractor();
        userInteractor = MyProfileInteractorImpl.getInstance();
        if (invitees != null) {
            for (EntityVO entity : invitees) {
                if (entity instanceof BinderMemberVO) {
                    Member member = ((BinderMemberVO) entity).toBinderMember();
                    // The current user's own entry is skipped unless it is a team member.
                    if (!member.isTeamMember() && member.isMyself()) {
                        continue;
                    }
                    members.add(member);
                    contacts.add(new ContactInfo(member));
                } else if (entity instanceof UserObjectVO) {
                    // Plain user objects become contacts but not members, so isSameInvitees never
                    // sees them as binder members.
                    contacts.add(new ContactInfo(((UserObjectVO) entity).toUserObject()));
                }
            }
        }
    }

    @Override
    public boolean isVideoEnabled() {
        return SessionManager.getInstance().getFeatureFlags().isVideoEnabled();
    }

    @Override
    public void startCall(String title, UserBinder binder, CallOptions option, List<ContactInfo> contacts) {
        boolean directCall = false;
        UserEntity2 peer = null;
        // A direct call needs exactly one contact whose entity is a UserEntity2.
        if (contacts != null && contacts.size() == 1) {
            Object object = contacts.get(0).getUserObject();
            if (object instanceof UserEntity2) {
                directCall = true;
                peer = (UserEntity2) object;
                // The peer's binder and video permission are filled in only when no binder was
                // passed, so a caller-supplied binder keeps its options.
                if (binder == null && option != null) {
                    option.userBinder = getPeerBinder(peer);
                    option.videoAllowed = isVideoCallAllowed(peer);
                }
            }
        }
        // With calling disabled, the single-user case falls through to a meet with that one
        // contact.
        if (directCall && MeetSdkConfig.isCallEnabled()) {
            if (view != null) {
                view.showConnecting();
            }
            final UserEntity2 finalPeer = peer;
            // On success the session is stored, then the view opens the call screen, hides
            // progress and closes. On error only the progress is hidden.
            LiveMeetManager.getInstance().startAudioCallWithUser(title, new UserImpl(peer), option, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession callSession) {
                    CallSessionHolder.getInstance().setSession(callSession);
                    if (view != null) {
                        view.onCallStarted(finalPeer);
                        view.hideProgress();
                        view.onClose();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            // A meet starts when there are no contacts or checkMemberLimit(true, ...) is false.
            // Otherwise nothing happens and the view gets no callback.
            if (contacts == null || contacts.size() <= 0 || !CurrentSession.checkMemberLimit(true, contacts.size())) {
                if (view != null) {
                    view.showStarting();
                }
                String boardId = null;
                if (binder != null) {
                    // Reuse the binder's board only when the invitees match its members
                    if (BinderUtils.isSameInvitees(members, contacts)) {
                        boardId = binder.getBoardId();
                    } else {
                        // A different invitee set gets a new board, so the binder is also removed
                        // from the options.
                        option.userBinder = null;
                    }
                }
                // The topic is null here, so MeetCreationCallback skips the topic update on this
                // path.
                startMeetInternal(title, boardId, contacts, null, option);
            }
        }
    }

    /**
     * Package-private factory that a subclass in this package can override to supply another
     * interactor.
     */
    MeetInteractor createMeetInteractor() {
        return new MeetInteractorImpl();
    }
}
