package com.belrazo.mepsdk.profile.pendinginvites;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Presenter for the pending-invites screen, pairing PendingInvitesView with the
 * TagChangeListener that hears the count.
 */
public interface PendingInvitesPresenter
        extends
            Presenter<PendingInvitesView, TagChangeListener> {
    public boolean handleResend(UserBinder binder);

    public void resendInvite(UserBinder binder);
}
