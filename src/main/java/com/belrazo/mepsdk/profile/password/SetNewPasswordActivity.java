/*
 * Hosts SetNewPasswordFragment for the domain and token that start passes as extras. The fragment
 * reports back through onResult, which always finishes this activity and, on success, first queues
 * PasswordUpdatedCallback to run on a later activity.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;

/**
 * Sets a new password from a reset link's token; once it is set, the next screen tells the user.
 */
public class SetNewPasswordActivity extends BaseActivity implements SetNewPasswordFragment.OnResultListener {

    public static void start(Activity activity, String domain, String token) {
        Intent intent = new Intent(activity, SetNewPasswordActivity.class);
        intent.putExtra("domain", domain);
        intent.putExtra("token", token);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_container);
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            String domain = getIntent().getStringExtra("domain");
            // A missing domain extra falls back to the client's base domain. The token has no
            // fallback and may reach the fragment as null.
            if (domain == null) {
                domain = ChatClientDelegateImpl.getInstance().getBaseDomain();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.mep_container,
                    SetNewPasswordFragment.newInstanceWithToken(domain, getIntent().getStringExtra("token"), this)).commit();
        }
    }

    /**
     * True once the password is set; false when the link's session expired.
     */
    @Override
    public void onResult(boolean reSend) {
        if (reSend) {
            // The follow-up is queued before finish, so it outlives this activity.
            ActivityQueue.getInstance().enqueue(new PasswordUpdatedCallback(this));
        }
        finish();
    }
}
