/*
 * Retries the relation confirmation: any dialog button calls onAvatarClicked again on the
 * callback's presenter with the view the callback kept.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;

class OwnerClickRetryListener implements DialogInterface.OnClickListener {

    final OwnerClickCallback callback;

    OwnerClickRetryListener(OwnerClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.presenter.onAvatarClicked(callback.view);
    }
}
