/*
 * Starts the invitation screen inside a stack activity and tells it, through its arguments,
 * whether the invite is for internal users. The intent helpers set the target extra that this
 * argument is read from.
 */
package com.belrazo.mepsdk.provision;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.invitation.ui.InvitationFragment;

/**
 * Sends invitations to join the org: to anyone, to clients only or to internal users only (the
 * "invite_target" extra), on the invitation screen.
 */
public class SendInvitationActivity extends MXStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the system restores the fragment, so pushing only on a fresh start avoids
        // a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Only "internal" sets the flag; "client" and a missing extra both give false.
            args.putBoolean("arg_invite_is_internal", "internal".equals(getIntent().getStringExtra("invite_target")));
            InvitationFragment fragment = new InvitationFragment();
            fragment.setArguments(args);
            push(fragment, InvitationFragment.class.getSimpleName());
        }
    }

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
