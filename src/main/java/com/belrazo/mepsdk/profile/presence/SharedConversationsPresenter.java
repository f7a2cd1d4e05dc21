/*
 * Loads the binders shared with one user, sorts them and keeps the view's list current. initialize
 * stores the user and, when it is non-null, creates a ConversationInteractor for loading and a
 * BinderLookup that reports to this presenter. attachView then loads, sorts with
 * conversationComparator, pushes the result to the view and subscribes to binder changes. Added
 * binders involving the user cause a full reload, deleted ones are removed by id in place, and
 * cleanup releases both interactors.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.BinderLookup;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.ConversationInteractor;
import com.belrazo.binder.model.interactor.ConversationInteractorImpl;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class SharedConversationsPresenter implements SharedConversationsPresenterContract, BinderLookup.Listener {

    private final static String TAG = SharedConversationsPresenter.class.getSimpleName();
    private UserEntity2 user;
    private SharedConversationsViewContract view;
    private ConversationInteractor interactor;
    private BinderLookup selectionInteractor;
    private List<UserBinder> conversations;

    /**
     * Sorts into three groups, each newest first by last feed timestamp: conversations and
     * relations of social type 0 first, then relations of any other social type, then binders that
     * are neither. Example: for two conversations with timestamps 100 and 300, c2 minus c1 is 300
     * - 100 = 200, sign 1, so the 300 one comes first. A conversation always precedes a social
     * relation through the -1 branch.
     */
    Comparator<UserBinder> conversationComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder c1, UserBinder c2) {
            long ret = 0;
            if (c1.isRelation() && c1.getSocialType() != 0 && c2.isRelation()
                    && c2.getSocialType() != 0) {

                ret = c2.getLastFeedTimestamp() - c1.getLastFeedTimestamp();

            } else if (c1.isConversation() && (c2.isRelation() && c2.getSocialType() == 0
                    || c2.isConversation())) {
                ret = c2.getLastFeedTimestamp() - c1.getLastFeedTimestamp();
            } else if (c1.isRelation() && c1.getSocialType() == 0 && (c2.isRelation()
                    && c2.getSocialType() == 0
                    || c2.isConversation())) {
                ret = c2.getLastFeedTimestamp() - c1.getLastFeedTimestamp();
            } else if (c1.isConversation() || c1.isRelation() && c1.getSocialType() == 0) {
                ret = -1;
            } else if (c2.isConversation() || c2.isRelation() && c2.getSocialType() == 0) {
                ret = 1;
            } else if (!c1.isConversation() && !c1.isRelation() && !c2.isConversation() && !c2.isRelation()) {
                ret = c2.getLastFeedTimestamp() - c1.getLastFeedTimestamp();
            } else if (c1.isConversation() || c1.isRelation()) {
                ret = -1;
            } else {
                ret = 1;
            }
            // Taking the sign keeps a long difference from being truncated when it is returned as
            // an int.
            return Long.signum(ret);
        }
    };

    private static String getTag() {
        return TAG;
    }

    @Override
    public void onBindersAdded(List<UserBinder> conversationList) {
        if (conversationList == null || conversationList.size() == 0) {
            return;
        }

        // The whole list is reloaded once if any incoming binder has this user as a member. user
        // is non-null here, because this listener is registered only after a non-null initialize.
        for (UserBinder conversation : conversationList) {
            for (Member member : conversation.getMembers()) {
                if (member.getUserId().equals(user.getUserId())) {
                    loadConversations();
                    return;
                }
            }
        }
    }

    @Override
    public void onBindersDeleted(List<UserBinder> conversationList) {
        // Each deleted binder removes at most the first entry with the same id. The view is
        // refreshed afterwards even if nothing matched.
        if (conversations != null && conversationList != null) {
            for (UserBinder removedBinder : conversationList) {
                Iterator<UserBinder> iterator = conversations.iterator();
                while (iterator.hasNext()) {
                    UserBinder conversation = iterator.next();
                    if (removedBinder.getId().equals(conversation.getId())) {
                        iterator.remove();
                        break;
                    }
                }
            }

            if (view != null) {
                view.showConversations(conversations);
            }
        }
    }

    @Override
    public void onBindersUpdated(List<UserBinder> binders) {

    }

    @Override
    public void detachView() {
        // Only drops the view. Loads already in flight still complete but skip storing and showing
        // their results.
        view = null;
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }

        if (selectionInteractor != null) {
            selectionInteractor.cleanup();
            selectionInteractor = null;
        }
    }

    @Override
    public void initialize(UserEntity2 user) {
        this.user = user;

        // With a null user, neither interactor is created and no binder events arrive.
        if (this.user == null) {
            return;
        }

        interactor = new ConversationInteractorImpl();
        interactor.initialize(AccountProvider.getBinderSdk(), this.user);

        selectionInteractor = new UserBindersInteractorImpl();
        selectionInteractor.setListener(this);
    }

    @Override
    public void attachView(SharedConversationsViewContract conversationsViewContract) {
        // Every attach triggers a fresh load, so reattaching after detachView refetches the list.
        view = conversationsViewContract;
        loadConversations();
    }

    public void loadConversations() {
        if (interactor == null) {
            // This throws when initialize was never called with a non-null user, or after cleanup.
            throw new IllegalStateException("mInteractor must not be null");
        }
        interactor.load(new Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> conversationList) {
                Log.i(getTag(), "onCompleted()");
                if (view != null) {
                    // The interactor's list is stored and sorted in place. onBindersDeleted later
                    // edits this same list.
                    conversations = conversationList;
                    Collections.sort(conversationList, conversationComparator);
                    view.showConversations(conversations);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(getTag(), "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    // On error the view receives null rather than an empty list, and the stored
                    // conversations are left unchanged.
                    view.showConversations(null);
                }
            }
        });

        if (selectionInteractor != null) {
            // The subscription is requested on every load, including reloads triggered by
            // onBindersAdded.
            selectionInteractor.subscribeBinders(true, null);
        }
    }
}
