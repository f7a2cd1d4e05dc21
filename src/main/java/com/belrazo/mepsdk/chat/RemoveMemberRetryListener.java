/*
 * Retries a failed removal: any dialog button calls setMember on the callback's presenter with the
 * member the callback kept.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;

class RemoveMemberRetryListener implements DialogInterface.OnClickListener {

    final RemoveMemberCallback callback;

    RemoveMemberRetryListener(RemoveMemberCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.presenter.setMember(callback.member);
    }
}
