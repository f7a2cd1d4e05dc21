/*
 * Retries a failed social reactivation: any dialog button calls onMoreClicked on the callback's
 * presenter with the view the callback kept.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;

class InviteClickRetryListener implements DialogInterface.OnClickListener {

    final InviteClickCallback callback;

    InviteClickRetryListener(InviteClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.presenter.onMoreClicked(callback.view);
    }
}
