/*
 * Callbacks for showing progress, loading state, messages and an invitation result count with its
 * success flag.
 */
package com.belrazo.mepsdk.invitation.email;

import com.belrazo.binder.core.mvp.BaseView;

public interface InviteEmailView extends BaseView {

    void showInviteResult(int count, boolean success);
    void showProgress();
    void setLoading(boolean loading);
    void showMessage(String msg);
}
