/*
 * Contract for the invitation message screen that adds error reporting.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.common.mvp.Presenter;

interface ProfileMessageView extends Presenter<InvitationMessageView, Void> {

    void showError(String error);

}
