package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.common.mvp.Presenter;

import java.util.List;

/**
 * The user's out-of-office messages: the built-in ones and the user's own, and turning one on for
 * a period or off.
 */
interface OooListPresenter extends Presenter<OooListView, Void> {
    void deleteOooMessage(PresenceStatus status);

    void disableOooMessages();

    void saveOooMessage(long startsAt, long endsAt, PresenceStatus presence);

    List<PresenceStatus> getOooMessages();
}
