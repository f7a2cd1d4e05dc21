package com.belrazo.mepsdk.profile;

import com.belrazo.binder.framework.mvp.Presenter;

/**
 * Presenter contract for InvitationMessageView, adding an error display hook.
 */
interface ProfileMessageView extends Presenter<InvitationMessageView, Void> {

    void showError(String error);

}
