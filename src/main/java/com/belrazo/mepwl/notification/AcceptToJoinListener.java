/*
 * Continues an accept-to-join request from a notification once
 * MepClientInternal.switchAccountSafely reports the switch as allowed. If the intent belongs to
 * the current user, it joins the meet when the SDK is linked. Otherwise it hands off to
 * session-expired or logged-out-user handling, then closes the notification activity. For another
 * account's intent, it switches accounts first and gives SwitchAccountListener a reference to
 * itself, so the join can run afterwards with the same meet and user ids.
 */
package com.belrazo.mepwl.notification;

import android.app.Activity;
import android.content.Intent;

import app.link.DeepLinkUtil;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

final class AcceptToJoinListener implements MepClientInternal.AccountSwitchListener {
    /**
     * Package-visible so SwitchAccountListener can read meetId and userId from its parent after
     * the switch.
     */
    final Intent intent;
    final String meetId;
    final String userId;
    final Activity activity;

    AcceptToJoinListener(Intent intent, String meetId, String userId, Activity activity) {
        this.intent = intent;
        this.meetId = meetId;
        this.userId = userId;
        this.activity = activity;
    }

    @Override
    public void onSwitched(AccountEntity target) {
        if (MepClientInternal.isCurrentUserIntent(intent)) {
            if (MeetSdk.isLinked()) {
                Log.d("MEPNotificationActivity", "handleAcceptToJoin: current user is linked");
                MEPNotificationActivity.acceptToJoin(meetId, userId);
            } else if (MepClientInternal.isSessionTimeout(intent)) {
                Log.d("MEPNotificationActivity", "handleAcceptToJoin: current user is session timeout");
                MEPNotificationActivity.showSessionExpiredDialog(activity, intent);
            } else if (DeepLinkUtil.isTablet(activity)) {
                MEPNotificationActivity.switchFromCurrentLoggedOutUser(activity, intent);
            }

            // Runs for every current-user case, including when none of the three conditions hold
            // and nothing else happened.
            MEPNotificationActivity.finishNotificationActivity(activity);
        } else {
            Log.d("MEPNotificationActivity", "handleAcceptToJoin: meet from another account");
            SwitchAccountListener saal = new SwitchAccountListener(this);

            MEPNotificationActivity.switchAccount(activity, userId, intent, saal);
        }
    }

    @Override
    public void onCancel() {
        MEPNotificationActivity.finishNotificationActivity(activity);
    }
}
