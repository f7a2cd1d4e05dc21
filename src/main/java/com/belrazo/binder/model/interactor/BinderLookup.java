/*
 * Declares the operations on the current user's binder list: a subscription whose changes go to a
 * Listener, one-off reads, lookups of single binders and meets, and per-binder actions such as
 * invitations, favourites, muting and notification settings. Every operation reports through a
 * Callback except setListener, unsubscribe and cleanup. CalendarInteractorImpl uses it through
 * UserBindersInteractorImpl, passing excludeMeet false and picking out meets itself.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

/**
 * The current user's binders (timeline entries): the list and its changes, and what the user does
 * with a binder. Implemented by UserBindersInteractorImpl.
 */
public interface BinderLookup {

    /**
     * Changes of the subscribed binder list.
     */
    interface Listener {
        /**
         * CalendarInteractorImpl maps these three calls to its meet created, updated and deleted
         * events.
         */
        void onBindersAdded(List<UserBinder> binders);

        void onBindersUpdated(List<UserBinder> binders);

        void onBindersDeleted(List<UserBinder> binders);
    }

    void setListener(Listener listener);

    void subscribeBinders(boolean excludeMeet, Callback<Collection<UserBinder>> callback);

    void retrieveBinders(boolean excludeMeet, Callback<Collection<UserBinder>> callback);

    /**
     * CalendarInteractorImpl calls unsubscribe and then cleanup when it shuts down.
     */
    void unsubscribe();

    void getBinder(String binderId, Callback<UserBinder> callback);

    void createBinder(String name, Callback<UserBinder> callback);

    void createAcdSrBinder(String name, String description, long routingChannelId, boolean isAcd, boolean isSr,
                           Callback<UserBinder> callback);

    void startConversation(InviteesVO inviteesVO, boolean inviteDirectly, Callback<UserBinder> callback);

    void retrieveConversations(InviteesVO inviteesVO, Callback<List<UserBinder>> callback);

    void duplicateBinder(UserBinder binder, String newBinderName, Callback<UserBinder> callback);

    void deleteBinder(UserBinder binder, Callback<Void> callback);

    void acceptBinder(UserBinder binder, Callback<Void> callback);

    void declineBinder(UserBinder binder, Callback<Void> callback);

    void inviteMembers(UserBinder binder, InviteesVO inviteesVO, int permissionLevel, String welcomeMessage,
                        boolean emailOff, boolean inviteDirectly, Callback<Void> callback);

    /**
     * Four meet lookups by meet id, differing in the extra scope they take: none, an org id (in
     * two forms) or a token.
     */
    void queryMeet(String meetId, Callback<UserBinder> callback);

    void queryMeetInBoard(String meetId, String orgId, Callback<UserBinder> callback);

    void queryMeetInOrg(String meetId, String orgId, Callback<UserBinder> callback);

    void queryMeetAnonymous(String meetId, String token, Callback<UserBinder> callback);

    void markBinderAsFavorite(UserBinder binder, boolean isFavorite, Callback<Void> callback);

    void markBinderAsRead(UserBinder binder, Callback<Void> callback);

    void muteBinder(UserBinder binder, boolean isMute, Callback<Void> callback);

    void setNotificationLevel(UserBinder binder, int level, Callback<Void> callback);

    void applyDefaultNotificationSettings(UserBinder binder, Callback<Void> callback);

    void setEnabledTime(UserBinder binder, long enabledTime, Callback<Void> callback);

    void cleanup();
}
