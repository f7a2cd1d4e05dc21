/*
 * Retries the owner change: any dialog button calls updateMember again on the callback's presenter
 * with the same member.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;

class KickMemberRetryListener implements DialogInterface.OnClickListener {

    final KickMemberCallback callback;

    KickMemberRetryListener(KickMemberCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.presenter.updateMember(callback.member);
    }
}
