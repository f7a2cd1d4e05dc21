package com.belrazo.mepsdk.provision;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Sends invitations to join the org: to anyone, to clients only or to internal users only (the
 * "invite_target" extra).
 */
public class SendInvitationActivity extends MXStackActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, SendInvitationActivity.class);
    }

    public static Intent createClientIntent(Context context) {
        return createIntent(context).putExtra("invite_target", "client");
    }

    public static Intent createInternalIntent(Context context) {
        return createIntent(context).putExtra("invite_target", "internal");
    }
}
