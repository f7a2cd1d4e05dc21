/*
 * Contract through which the interactor hands the stored invitation message to the editor.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.mvp.BaseView;

interface InvitationMessageView extends BaseView {
    void setInvitationMessage(String message);
}
