/*
 * Defines the profile screen for any user: a view interface, an abstract presenter that drives it,
 * and a shared comparator for the user's binder list. initialize stores the user and registers
 * with the binder subscription, the feature flags and, for one's own profile, profile updates.
 * updateRelation may add a contact-cache listener, and cleanup unregisters all of these.
 * attachView shows the user, and call, meet and chat actions start asynchronous requests. Their
 * callbacks report to the view only while one is attached. Loaded binder lists are sorted with
 * RELATION_ORDER before the view gets them.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderLookup;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.ConversationInteractor;
import com.belrazo.binder.model.interactor.ConversationInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.call.AudioCall;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.core.ContactCache;
import com.belrazo.core.FeatureFlags;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.domain.MeetLinkRequest;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public interface UserProfileContract {

    /**
     * Callbacks the presenter drives; each arrives only while a view is attached.
     */
    interface UserProfileView extends BaseView {
        void showRelations(List<UserBinder> relations);

        void showUser(UserEntity2 user);

        /**
         * Sent before the call request starts; onMeetStarted or showMeetError follows.
         */
        void onMeetStarting();

        void onMeetStarted(UserEntity2 entity);

        void onRelationDeleted();

        void showMeetError();

        void onCallEnded();
    }

    /**
     * Most methods use userObject and the interactors assigned in initialize, so initialize has
     * to run first.
     */
    abstract class UserProfilePresenter implements Presenter<UserProfileView, UserEntity2>,
            BinderLookup.Listener {
        /**
         * Set by attachView and cleared by detachView; every asynchronous callback checks it for
         * null before use.
         */
        private UserProfileView view;
        /**
         * Loads the binders shared with userObject. cleanup nulls it, after which loadRelations
         * throws.
         */
        private ConversationInteractor relationInteractor;
        /**
         * Added to the feature flags in initialize and removed in cleanup.
         */
        private MeetStateListener meetListener;
        private MyProfileInteractor userInteractor;
        private ContactCache userRelationManager;
        /**
         * Contact-cache relation, looked up only when exactly one of the two users is standard.
         * createChat prefers it over userObject.
         */
        private UserRelation userRelation;
        /**
         * Conversation with the shown user, found by updateRelation. Its presence makes isRelated
         * true, and startMeet passes it to the call as userBinder.
         */
        private UserBinder relation;
        /**
         * The user being shown; its isMyself result picks between own-profile and other-profile
         * behaviour throughout.
         */
        private UserEntity2 userObject;
        /**
         * Binder subscription that reports back to this presenter as its BinderLookup.Listener.
         */
        private UserBindersInteractorImpl relationLoader;
        /**
         * Shown instead of userObject on one's own profile.
         */
        private OrgMember currentUserEntity;

        /**
         * Registered only for one's own profile. Profile, user and avatar changes re-send
         * currentUserEntity, the snapshot taken in initialize.
         */
        private final MyProfileInteractor.ProfileListener meetStateCallback = new MyProfileInteractor.ProfileListener() {
            @Override
            public void onUserLocalUpdated() {
                if (view != null) {
                    view.showUser(currentUserEntity);
                }
            }

            @Override
            public void onUserLoadComplete() {
                if (view != null) {
                    view.showUser(currentUserEntity);
                }
            }

            @Override
            public void onEmailVerified() {
                if (view != null) {
                    view.showUser(currentUserEntity);
                }
            }

            @Override
            public void onOrgUpToDate() {

            }

            @Override
            public void onOrgSubscribed() {

            }

            @Override
            public void onUserLoading() {
            }

            @Override
            public void onMeetRoomUpdated(Binder binder) {

            }

            @Override
            public void onUserUpgrading() {

            }

            @Override
            public void onUserUpgradeCompleted() {

            }
        };

        @Override
        public void onBindersUpdated(List<UserBinder> binders) {
        }

        @Override
        public void onBindersAdded(List<UserBinder> relations) {
            // Only for other users' profiles: reloads when an added binder has the shown user as a
            // member.
            if (!userObject.isMyself()) {
                refreshIfMemberFound(relations);
            }
        }

        @Override
        public void onBindersDeleted(List<UserBinder> relations) {
            // Any deletion reloads on other users' profiles, without checking who belonged to the
            // removed binders.
            if (!userObject.isMyself()) {
                loadRelations();
            }
        }

        @Override
        public void initialize(UserEntity2 userToShow) {
            userObject = userToShow;
            relationInteractor = new ConversationInteractorImpl();
            relationInteractor.initialize(AccountProvider.getBinderSdk(), userObject);
            userInteractor = MyProfileInteractorImpl.getInstance();
            userRelationManager = SessionManager.getInstance().getContactCache();
            relationLoader = new UserBindersInteractorImpl();
            relationLoader.setListener(this);
            // The listener is set just before subscribing.
            relationLoader.subscribeBinders(true, null);
            if (userObject.isMyself()) {
                userInteractor.addProfileListener(meetStateCallback);
            }
            // Needs userInteractor and userRelationManager, which are assigned above.
            updateRelation();
            // Taken once after updateRelation and never refreshed; profile update callbacks
            // re-show this same object.
            currentUserEntity = userInteractor.getCurrentUser();
            meetListener = new MeetStateListener();
            SessionManager.getInstance().getFeatureFlags().addMeetListener(meetListener);
        }

        /**
         * Hands the call to the host app's call listener when one is registered and returns true.
         * false tells the caller that nothing handled it.
         */
        public boolean onCallClicked() {
            ActionListener<User> listener = MeetSdk.getClient().getCallListener();
            if (listener != null && userObject != null) {
                Log.i("UserProfile", "Click call button: notify callback");
                listener.onAction(null, new UserImpl(userObject));
                return true;
            }
            return false;
        }

        public boolean isMeetAvailable() {
            final FeatureFlags flags = SessionManager.getInstance().getFeatureFlags();
            // Example: presenting allowed and no social account gives true; a social account gives
            // false whatever the flags say.
            return flags.canPresent() && !userObject.hasSocialAccount();
        }

        public boolean isRelated() {
            // An existing conversation is enough. Otherwise the view permission decides, and
            // social accounts are excluded.
            if (relation != null) {
                return true;
            } else {
                final FeatureFlags flags = SessionManager.getInstance().getFeatureFlags();
                return flags.canView() && !userObject.hasSocialAccount();
            }
        }

        /**
         * Reloads at most once per batch, returning at the first binder that has the shown user as
         * a member.
         */
        private void refreshIfMemberFound(List<UserBinder> relations) {
            for (UserBinder userBinder : relations) {
                for (Member member : userBinder.getMembers()) {
                    if (member.getUserId().equals(userObject.getUserId())) {
                        loadRelations();
                        return;
                    }
                }
            }
        }

        @Override
        public void attachView(UserProfileView v) {
            view = v;
            if (userObject.isMyself()) {
                // Removing before adding keeps a single registration, since initialize has already
                // added the same listener.
                userInteractor.removeProfileListener(meetStateCallback);
                userInteractor.addProfileListener(meetStateCallback);
            }
            // One's own profile shows the snapshot from initialize rather than the entity passed
            // in.
            view.showUser(userObject.isMyself() ? currentUserEntity : userObject);
        }

        public void startMeet() {
            if (userObject == null) {
                Log.w("UserProfile", "startMeet: mUserObject is null!");
                return;
            }
            if (view != null) {
                view.onMeetStarting();
            }
            // Refreshes relation so the call carries the current conversation.
            updateRelation();
            final FeatureFlags flags = SessionManager.getInstance().getFeatureFlags();
            AudioCall.CallOptions startParams = new AudioCall.CallOptions();
            startParams.userBinder = relation;
            startParams.recording = flags.isAutoRecordVisible();
            startParams.videoAllowed = isCallAllowed();
            LiveMeetManager.getInstance().startAudioCallWithUser(null, new UserImpl(userObject),
                    startParams, new ApiCallback<CallSession>() {
                        @Override
                        public void onCompleted(CallSession result) {
                            // The session is stored before the view hears of the started call.
                            CallSessionHolder.getInstance().setSession(result);
                            if (view != null) {
                                view.onMeetStarted(userObject);
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.showMeetError();
                                view.hideProgress();
                            }
                        }
                    });
        }

        /**
         * Video needs both users to be standard plus the view permission; for example, one
         * non-standard side gives false.
         */
        private boolean isCallAllowed() {
            final UserEntity2 user = MyProfileInteractorImpl.getInstance().getCurrentUser();
            return user.isStandardUser() && this.userObject.isStandardUser() &&
                    SessionManager.getInstance().getFeatureFlags().canView();
        }

        /**
         * Shows progress, requests through MeetLinkRequest for the relation or the user, and opens
         * the chat with the returned value. On error only the progress is hidden.
         */
        public void createChat() {
            if (view != null) {
                view.showProgress();
            }
            MeetLinkRequest request = new MeetLinkRequest(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                    // Runs even when the view has detached, so the chat still opens.
                    MeetSdk.openChat(result, 0L, null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
            // userRelation is non-null only when updateRelation found a contact relation.
            if (userRelation != null) {
                request.request(userRelation);
            } else {
                request.request(userObject);
            }
        }

        /**
         * Example: a standard current user viewing a non-standard user looks up the contact
         * relation and its conversation. Two standard users look up their direct conversation. Two
         * non-standard users leave both fields as they were.
         */
        private void updateRelation() {
            final UserEntity2 user = userInteractor.getCurrentUser();
            if (user.isStandardUser() != userObject.isStandardUser()) {
                userRelation = userRelationManager.findRelation(userObject.getUserId());
                if (userRelation != null) {
                    relation = userRelationManager.findConversation(userRelation);
                    // Registers for deletion of this relation, which the view learns of through
                    // onRelationDeleted; cleanup removes it.
                    userRelationManager.addRelationListener(userRelation, relationCallback);
                }
            } else if (user.isStandardUser()) {
                relation = userRelationManager.findConversationWith(userObject.getUserId());
            }
        }

        private final ContactCache.RelationListener relationCallback =
                new ContactCache.RelationListener() {
                    @Override
                    public void onRelationAdded(UserRelation userRelation) {

                    }

                    @Override
                    public void onRelationDeleted(UserRelation userRelation) {
                        Log.i("UserProfile", "onRelationDeleted(), userRelation: {}", userRelation == null ? "" : userRelation.toString());
                        if (view != null) {
                            view.onRelationDeleted();
                        }
                    }
                };

        @Override
        public void detachView() {
            // Removes the profile listener that attachView registered.
            if (userObject.isMyself()) {
                userInteractor.removeProfileListener(meetStateCallback);
            }
            view = null;
        }

        /**
         * Throws IllegalStateException before initialize or after cleanup, because
         * relationInteractor is null then.
         */
        public void loadRelations() {
            if (relationInteractor != null) {
                relationInteractor.load(new Callback<List<UserBinder>>() {
                    @Override
                    public void onCompleted(List<UserBinder> relations) {
                        Log.i("UserProfile", "onCompleted()");
                        // Sorted in place with RELATION_ORDER before the view sees it.
                        Collections.sort(relations, RELATION_ORDER);
                        if (view != null) {
                            view.showRelations(relations);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.w("UserProfile", "onError(), errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            // Errors reach the view as a null list rather than an empty one.
                            view.showRelations(null);
                        }
                    }
                });
            } else {
                throw new IllegalStateException("mInteractor must not be null");
            }
        }

        /**
         * Releases what initialize registered. userObject must be non-null here.
         */
        @Override
        public void cleanup() {
            // These null checks make a repeated cleanup skip the releases already done.
            if (relationInteractor != null) {
                relationInteractor.cleanup();
                relationInteractor = null;
            }
            if (userObject.isMyself()) {
                userInteractor.removeProfileListener(meetStateCallback);
            }
            if (userRelation != null) {
                userRelationManager.removeRelationListener(userRelation, relationCallback);
            }
            if (relationLoader != null) {
                relationLoader.cleanup();
                relationLoader = null;
            }
            SessionManager.getInstance().getFeatureFlags().removeMeetListener(meetListener);
        }

        /**
         * Any feature flag change reaches the view as onCallEnded.
         */
        private class MeetStateListener implements FeatureFlags.Listener {
            @Override
            public void onChanged() {
                if (view != null) {
                    view.onCallEnded();
                }
            }
        }
    }

    // Groups binders by kind, comparing by latest feed time (newest first) within a group
    Comparator<UserBinder> RELATION_ORDER = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder lhs, UserBinder rhs) {
            // Example: a conversation at 100, a social relation at 300 and a conversation at 200
            // sort as conversation 200, conversation 100, then the social relation.
            int groups = Integer.compare(group(lhs), group(rhs));
            return groups != 0 ? groups : Long.compare(rhs.getLastFeedTimestamp(), lhs.getLastFeedTimestamp());
        }

        /**
         * Conversations and plain relations (social type 0) first, then social relations, then
         * any other binder; one order for every pair, as sorting needs.
         */
        private int group(UserBinder binder) {
            // Checked first, so a binder that is both a conversation and a social relation falls
            // in group 1.
            if (binder.isRelation() && binder.getSocialType() != 0) {
                return 1;
            }
            return binder.isConversation() || binder.isRelation() ? 0 : 2;
        }
    };
}
