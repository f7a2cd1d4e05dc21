package com.belrazo.mepsdk.profile.pendinginvites;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Presenter for the pending-invites screen, pairing PendingInvitesView with
 * PendingInvitesCallback.
 */
public interface PendingInvitesPresenter
        extends
            Presenter<PendingInvitesView, PendingInvitesCallback> {
    public boolean canResend(UserBinder binder);

    public void onResend(UserBinder binder);
}
