/*
 * Presents a single chat binder: initialize builds a Binder object and an interactor for the given
 * UserBinder, and attachView subscribes to it. The interactor reports back through the
 * BinderEventListener methods, which refresh the view, auto-join, delete a temporary local board
 * and start presence tracking for the chat partner. The call actions navigateToCall and
 * startAudioCall first check whether the binder is still local; if so they sync it through
 * BoardSyncService and stop. LocalBoardSyncCallback then hands the action to BinderQueryCallback,
 * which posts a MeetActionEvent, and startMeet resumes the action and records the local board id
 * for deletion. Member lists pass through MemberFilter and, when the organization asks, a contact
 * fetch that drops disabled users; cleanup releases the interactor and the presence listener.
 */
package com.belrazo.mepsdk.chat;

import android.text.TextUtils;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.common.event.MeetActionEvent;
import com.belrazo.binder.sdk.MeetSdkConfig;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.service.helper.LocalBoardHelper;
import com.belrazo.binder.service.helper.MemberFilter;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.account.sync.BoardSyncService;
import com.belrazo.binder.ui.call.AudioCall;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ChatPresenter implements Presenter<ChatView, UserBinder>, BinderInteractorContract.BinderEventListener {
    /**
     * Shared log tag; LocalBoardSyncCallback and BinderQueryCallback in this package log under it
     * too.
     */
    static final String TAG = "ChatContract.Presenter";

    private BinderInteractorContract interactor;
    private UserBinder binder;
    /**
     * Package-private so BinderQueryCallback can read its object id; set in initialize from the
     * UserBinder's board id and null until then.
     */
    Binder binderObject;
    /**
     * The other party of a one-to-one call; set by navigateToCall and startAudioCall and cleared
     * only in cleanup, so a peer found earlier carries over into later calls.
     */
    private Member peerMember;
    /**
     * Null while no view is attached; every asynchronous callback checks it before use, and the
     * two sync callbacks read it directly.
     */
    ChatView view;
    /**
     * Chat partner whose presence is tracked; set in onBinderLoaded from findPresenceUser, and
     * presence batches are matched against its user id.
     */
    private UserEntity2 user;
    private PresenceManager presenceManager;
    /**
     * Makes the local-board sync run at most once per pending action: set when a sync starts or
     * when startMeet resumes the action, and reset in cleanup.
     */
    private boolean actionHandled;
    /**
     * Board id passed to startMeet; deleteLocalBoard removes that board once the real binder loads
     * or cannot be subscribed to, then clears this field.
     */
    private String localBoardId;

    /**
     * Receives presence batches covering many users and forwards only the entries whose user id
     * equals the tracked user's; registered in onBinderLoaded and removed in cleanup.
     */
    private PresenceManager.BatchListener presenceListener = new PresenceManager.BatchListener() {
        @Override
        public void onPresenceBatch(Collection<PresenceInteractor.PresenceInfo> c) {
            // Filter the presence of current chat user
            for (PresenceInteractor.PresenceInfo data : c) {
                if (user != null && data.userId.equals(user.getUserId())) {
                    Log.d(TAG, "Presence changed, user={}, data={}", user, data);
                    if (view != null) {
                        view.updatePresence(data);
                    }
                }
            }
        }
    };

    /**
     * Example: a non-local relation that is not a service relation shows the button only if the
     * current user is a bot user or owns the binder, while a conversation needs only the meet
     * feature flag; a local binder never shows it.
     */
    public boolean canShowCallButton() {
        boolean meetEnabled = FeatureConfig.getInstance().isEnabled(R.bool.enable_meet);
        UserEntity2 currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        return (binder != null && !binder.isLocal() && meetEnabled && (
                binder.isConversation() ||
                        (binder.isRelation() &&
                                !BinderUtils.isServiceRelation(binder) &&
                                (currentUser.isBotUser() || binder.isOwner())
                        )
        )
        );
    }

    @Override
    public void attachView(ChatView view) {
        this.view = view;
        // Needs initialize to have run with a non-null binder; otherwise attaching only stores the
        // view and no subscription starts.
        if (interactor != null && binder != null) {
            // update binder
            interactor.setBoardAndSubscribe(binder, null);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void initialize(UserBinder binder) {
        // A null binder leaves binder, binderObject and interactor unset; the presence manager is
        // fetched in either case, and cleanup relies on it.
        if (binder != null) {
            this.binder = binder;
            // create binder object
            binderObject = new Binder();
            binderObject.setObjectId(this.binder.getBoardId());
            // create interactor
            interactor = createBinderInteractor();
            // The presenter receives the binder events itself, so this interactor drives the on*
            // listener methods below.
            interactor.setListener(this);
        }

        // init presence manager
        presenceManager = SessionManager.getInstance().getPresenceManager();
    }

    /**
     * Loads all members, keeps the chat members via MemberFilter and, if the organization hides
     * inactive members, also drops disabled contacts before showing them; errors at either stage
     * are ignored and the view keeps its old list.
     */
    public void refreshMembers() {
        if (interactor != null) {
            interactor.retrieveAllMembers(new Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> members) {
                    List<Member> chatMembers = MemberFilter.filterChatMembers(members);
                    if (shouldSyncMembers()) {
                        // filter active members
                        filterActiveMembers(chatMembers, new Callback<List<Member>>() {
                            @Override
                            public void onCompleted(List<Member> condition) {
                                if (view != null) {
                                    view.showMembers(condition);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorString) {
                                //ignore
                            }
                        });
                    } else {
                        if (view != null) {
                            view.showMembers(chatMembers);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    //ignore
                }
            });
        }
    }

    public void navigateToCall() {
        // When a sync has just started this returns at once; the pending action travels with the
        // sync callback instead.
        if (syncLocalBoardAndQuery(MeetActionEvent.Action.NAVIGATE_TO_CALL_NOW)) {
            return;
        }

        if (binderObject.isConversation() || binderObject.isRelation()) {
            if (binderObject != null) {
                List<Member> list = binderObject.getMembers();
                // Exactly two members means a one-to-one chat, so only the other member is
                // offered, e.g. [me, B] shows [B]; any other count shows the raw member list
                // without filtering.
                if (list.size() == 2) {
                    for (Member p : list) {
                        if (!p.isMyself()) {
                            peerMember = p;
                            break;
                        }
                    }
                    if (view != null) {
                        List<Member> members = new ArrayList<>();
                        members.add(peerMember);
                        view.showCallMembers(members);
                    }
                } else {
                    if (view != null) {
                        view.showCallMembers(list);
                    }
                }
            }
        } else {
            // Other binder types fetch their members asynchronously and filter them before
            // showing.
            loadBinderMembers();
        }
    }

    @Override
    public void onBinderUpToDate() {
        // Both this and onBinderLoaded run the auto-join check.
        autoJoinBinder(binder);
    }

    @Override
    public void onBinderUpdated() {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onThumbnailUpdated() {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onMembersRemoved(List<Member> deleted) {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onMembersAdded(List<Member> added) {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onMembersUpdated(List<Member> changed) {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onBinderLoaded(boolean upToDate) {
        // Once the binder loads, the temporary local board is no longer needed and is deleted;
        // members are requested without a callback, the view refreshes, and presence tracking
        // starts only when a call button would be shown.
        Log.d(TAG, "onBinderLoadSuccess(), upToDate={}", upToDate);
        deleteLocalBoard();
        autoJoinBinder(binder);
        interactor.retrieveAllMembers(null);
        if (view != null) {
            view.refreshView();
        }

        if (canShowCallButton()) {
            // find presence user
            user = findPresenceUser(binderObject);
            // query presence of user
            if (user != null) {
                // The listener is added before the one-off fetch, so both the initial status and
                // later batches reach the view.
                presenceManager.addBatchListener(presenceListener);
                queryPresence();
            }
        }
    }

    @Override
    public void onSubscribeFailed(int errorCode, String errorMessage) {
        // A failed subscription, like an inaccessible binder below, also ends the use of the
        // temporary local board, so it is deleted here too.
        deleteLocalBoard();
    }

    @Override
    public void onBinderNotAccessible(int errorCode, String errorMessage) {
        deleteLocalBoard();
    }

    @Override
    public void onBinderUnavailable(int errorCode, String errorMessage) {

    }

    @Override
    public void onMemberEntered(BinderInteractorContract.SyncState syncState) {

    }

    @Override
    public void cleanup() {
        peerMember = null;
        // Resetting this lets a later action on a local binder start a fresh sync.
        actionHandled = false;

        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }

        // presenceManager is set in initialize, so cleanup must come after initialize.
        presenceManager.removeBatchListener(presenceListener);
    }

    /**
     * Package-private factory, so a subclass in this package can supply a different interactor.
     */
    BinderInteractorContract createBinderInteractor() {
        return new BinderInteractorImpl();
    }

    private void deleteLocalBoard() {
        // The delete request runs without waiting: its result is only logged, and the id is
        // cleared right after the request, so a later load or failure event does not request the
        // same deletion again.
        if (!TextUtils.isEmpty(localBoardId)) {
            LocalBoardHelper.deleteLocalBoard(localBoardId, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "deleteLocalBoard: ");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, errorMessage);
                }
            });

            localBoardId = null;
        }
    }

    /**
     * load binder members
     */
    private void loadBinderMembers() {
        // Same pipeline as refreshMembers but feeds showCallMembers; a failed member fetch reports
        // onCallError, while the contact-filter step never reports an error because
        // filterActiveMembers answers onCompleted even on failure.
        if (interactor != null) {
            interactor.retrieveAllMembers(new Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> allMembers) {
                    List<Member> chatMembers = MemberFilter.filterChatMembers(allMembers);
                    if (shouldSyncMembers()) {
                        // filter active members
                        filterActiveMembers(chatMembers, new Callback<List<Member>>() {
                            @Override
                            public void onCompleted(List<Member> condition) {
                                if (view != null) {
                                    view.showCallMembers(condition);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorString) {

                            }
                        });
                    } else {
                        if (view != null) {
                            view.showCallMembers(chatMembers);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorString) {
                    if (view != null) {
                        view.onCallError();
                    }
                }
            });
        }
    }

    public boolean shouldSyncMembers() {
        // Organization setting for hiding inactive members; true routes member lists through
        // filterActiveMembers.
        return SessionManager.getInstance().getGroupManager().getOrganization().isFilterInactiveMembers();
    }

    private void filterActiveMembers(final List<Member> members, final Callback<List<Member>> callback) {
        // Keyed by user id, so members without one are dropped and members sharing an id collapse
        // to the last one; e.g. ids a, a, b with b disabled yield one member for a. The result
        // follows HashMap iteration order, not input order.
        final HashMap<String, Member> usrIds = new HashMap<>();
        for (Member member : members) {
            String usrId = member.getUserId();
            if (!TextUtils.isEmpty(usrId)) {
                usrIds.put(usrId, member);
            }
        }

        SessionManager.getInstance().getContactManager().fetchContacts(new ArrayList<>(usrIds.keySet()), new Callback<List<Contact>>() {
            @Override
            public void onCompleted(List<Contact> contacts) {
                for (Contact contact : contacts) {
                    if (contact.isDisabled()) {
                        usrIds.remove(contact.getUserId());
                    }
                }

                if (callback != null) {
                    callback.onCompleted(new ArrayList<>(usrIds.values()));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A failed contact fetch still completes, with the original unfiltered list.
                if (callback != null) {
                    callback.onCompleted(members);
                }
            }
        });
    }

    /**
     * Finds the member whose presence is shown for this chat.
     */
    private Member findPresenceUser(Binder binderObject) {
        // Direct conversations pick the first member who is not the current user; non-service
        // relations pick the other kind of user, so a standard user looks for a bot user and a bot
        // user for a standard user. Any other case, or no match, returns null.
        Log.d(TAG, "findPresenceUser(), binderObject={}", binderObject);
        if (binderObject != null) {
            List<Member> allMembers = binderObject.getMembers();
            UserEntity2 myself = MyProfileInteractorImpl.getInstance().getCurrentUser();
            if (binderObject.isDirectConversation()) {
                // 1-to-1 Conversation
                for (Member m : allMembers) {
                    if (!m.isMyself()) {
                        Log.d(TAG, "findPresenceUser(), presence user = {}", m);
                        return m;
                    }
                }
            } else if (binderObject.isRelation() && !BinderUtils.isServiceRelation(binderObject)) {
                // Relation
                if (myself.isStandardUser()) {
                    for (Member m : allMembers) {
                        if (m.isBotUser()) {
                            Log.d(TAG, "findPresenceUser(), presence user = {}", m);
                            return m;
                        }
                    }
                } else if (myself.isBotUser()) {
                    for (Member m : allMembers) {
                        if (m.isStandardUser()) {
                            Log.d(TAG, "findPresenceUser(), presence user = {}", m);
                            return m;
                        }
                    }
                }
            }
        }

        Log.w(TAG, "findPresenceUser(), presence user is null");
        return null;
    }

    public void queryPresence() {
        // One-off fetch of the tracked user's current status; later changes arrive through
        // presenceListener, and errors are only logged.
        if (user != null) {
            Log.d(TAG, "queryPresence(), user={}", user);
            presenceManager.fetchStatus(user, new Callback<PresenceInteractor.PresenceInfo>() {
                @Override
                public void onCompleted(PresenceInteractor.PresenceInfo presence) {
                    Log.d(TAG, "queryPresence() onCompleted, presence={}", presence);
                    if (view != null) {
                        view.updatePresence(presence);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "queryPresence() onError, errorCode={}, msg={}", errorCode, errorMessage);
                }
            });
        }
    }

    public void startAudioCall(final boolean withVideo) {
        // Bails out without a binder object and defers to the local-board sync if needed, then
        // picks the peer. Binder type 2 with a peer and no Skype member starts a direct call or a
        // meet with an invitation; every other case loads the members so the view can choose.
        if (this.binderObject == null) {
            Log.w(TAG, "startAudioCall: no binder object!");
            return;
        }

        if (syncLocalBoardAndQuery(withVideo ? MeetActionEvent.Action.VIDEO_MEET_NOW : MeetActionEvent.Action.VOICE_MEET_NOW)) {
            return;
        }

        // In a direct conversation the first member who is not the current user becomes the peer
        // before the type check below.
        if (this.binderObject.isDirectConversation()) {
            for (Member m : this.binderObject.getMembers()) {
                if (!m.isMyself()) {
                    this.peerMember = m;
                    break;
                }
            }
        }

        Log.d(TAG, "startAudioCall: begin");

        if (this.binderObject != null) {
            if (this.binderObject.getBinderType() == 2) {
                final boolean settings = SessionManager.getInstance().getFeatureFlags().isAutoRecordMeetEnable();

                boolean foundSkype = false;
                List<Member> members = this.binderObject.getMembers(true);
                if (members != null) {
                    // Any Skype member rules out the direct path; a member becomes the peer only
                    // if none was chosen yet, so a peerMember found earlier is kept.
                    for (Member contact : members) {
                        if (contact.isSkypeUser()) {
                            foundSkype = true;
                        } else if (!contact.isMyself() && peerMember == null) {
                            peerMember = contact;
                        }
                    }
                }

                Log.d(TAG, "startAudioCall: mPeerMember={}", peerMember);

                if (peerMember != null && !foundSkype) {
                    // With calls enabled the peer is called directly as a non-group call, recorded
                    // when auto-record is on; otherwise a meet is started and the peer invited to
                    // it.
                    if (MeetSdkConfig.isCallEnabled()) {
                        if (view != null) {
                            view.onCallStarting();
                        }
                        // Start a quick audio call with chat user.
                        AudioCall.CallOptions params = new AudioCall.CallOptions();
                        params.videoEnabled = withVideo;
                        params.recording = settings;
                        params.userBinder = binder;
                        params.groupCall = false;
                        // start a call
                        com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().startAudioCallWithUser(null, new UserImpl(peerMember), params, new ApiCallback<CallSession>() {
                            @Override
                            public void onCompleted(CallSession callSession) {
                                // Save call session
                                CallSessionHolder.getInstance().setSession(callSession);

                                if (view != null) {
                                    view.onCallConnected(peerMember);
                                    // hide loading
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                if (view != null) {
                                    view.onCallError();
                                    // hide loading
                                    view.hideProgress();
                                }
                            }
                        });
                    } else {
                        if (view != null) {
                            view.showLoading();
                        }

                        // The title is the _Meet string formatted with the current user's name;
                        // the meet starts with no invitees, and the peer is invited once it
                        // exists.
                        String meetTitle = AppResources.getString(R.string._Meet, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());

                        // Captured in a final local so the callback uses the peer chosen now, even
                        // if peerMember changes or is cleared before the meet starts.
                        final Member peer = peerMember;
                        LiveMeetManager.getInstance().startMeetWithSettings(meetTitle, Collections.emptyList(), settings, new LiveMeetManager.MeetStartCallback() {
                            @Override
                            public void onCompleted(final String uniqueId) {
                                InviteesVO vo = new InviteesVO();
                                List<String> ids = new ArrayList<>();
                                String peerUserId = peer.getUserId();
                                if (!TextUtils.isEmpty(peerUserId)) {
                                    ids.add(peerUserId);
                                }
                                // The user id list is always set, even when empty; emails are
                                // added only in that empty case, so exactly one kind of identifier
                                // names the peer.
                                vo.setUserIds(ids);
                                // fall back to the email when the peer has no user id
                                if (ids.isEmpty()) {
                                    List<String> emails = new ArrayList<>();
                                    emails.add(peer.getEmail());
                                    vo.setEmails(emails);
                                }

                                LiveMeetManager.getInstance().inviteInvitees(vo, null, null);

                                if (view != null) {
                                    view.onMeetCreated(uniqueId);
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMsg) {
                                // A failed meet start only hides the progress indicator; no error
                                // is shown.
                                if (view != null) {
                                    view.hideProgress();
                                }
                            }
                        });
                    }
                } else {
                    // Query members
                    this.loadBinderMembers();
                }
            } else {
                // Binder types other than 2 go straight to the member list.
                this.loadBinderMembers();
            }
        }

        Log.d(TAG, "startAudioCall: end");
    }

    public void startMeet(final String validationId, final MeetActionEvent.Action action) {
        // Resumes an action deferred by syncLocalBoardAndQuery: marking it handled stops a second
        // sync, and the given id is kept as the local board to delete once the binder loads.
        // Actions other than the three below are ignored.
        this.localBoardId = validationId;
        this.actionHandled = true;

        if (action == MeetActionEvent.Action.VIDEO_MEET_NOW) {
            startAudioCall(true);
        } else if (action == MeetActionEvent.Action.VOICE_MEET_NOW) {
            startAudioCall(false);
        } else if (action == MeetActionEvent.Action.NAVIGATE_TO_CALL_NOW) {
            navigateToCall();
        }
    }

    @Override
    public void onMemberTyping(Member member, long totalCount) {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onRoutingStatusUpdated() {

    }

    private boolean syncLocalBoardAndQuery(MeetActionEvent.Action action) {
        // Returns true when the caller must stop: the binder is still local and no sync has
        // started, so the board is fetched and the action handed to LocalBoardSyncCallback.
        // Example: two video-call taps on a local binder start one sync; the second finds
        // actionHandled true and goes on with the local binder object.
        if (actionHandled == false && binderObject.isLocal()) {
            // sync the local board before running the action
            BoardSyncService.fetchBoard(binderObject.getObjectId(), new LocalBoardSyncCallback(this, action));
            actionHandled = true;
            return true;
        }

        return false;
    }

    private void autoJoinBinder(UserBinder binder) {
        // status 10: join the chat automatically
        if (binder.getStatus() == 10) {
            Log.i(TAG, "initialize: auto join to the chat");
            InteractorFactory.getInstance().makeUserBindersInteractor().acceptBinder(binder, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }
}
