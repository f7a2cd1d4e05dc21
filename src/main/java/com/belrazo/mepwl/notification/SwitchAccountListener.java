/*
 * Callback for the account switch started by AcceptToJoinListener. On success it joins the
 * parent's meet with the parent's meet and user ids; on failure it only logs.
 */
package com.belrazo.mepwl.notification;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class SwitchAccountListener implements Callback {
    final AcceptToJoinListener parent;

    SwitchAccountListener(AcceptToJoinListener acceptToJoinListener) {
        parent = acceptToJoinListener;
    }

    @Override
    public void onCompleted(Object result) {
        // Reads the ids through the parent, so they are the ones taken from the original
        // notification intent.
        MEPNotificationActivity.acceptToJoin(parent.meetId, parent.userId);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("MEPNotificationActivity", "switchAccount: errorCode={}, message={}", errorCode, errorMsg);
    }
}
