/*
 * Retries a failed avatar action: any dialog button calls onAvatarClicked on the callback's
 * presenter, passing the view that the callback kept.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;

class ContactClickRetryListener implements DialogInterface.OnClickListener {

    final ContactClickCallback callback;

    ContactClickRetryListener(ContactClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.presenter.onAvatarClicked(callback.view);
    }
}
