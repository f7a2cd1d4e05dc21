/*
 * Shows the address waiting for verification and resends the verification e-mail on tap. start
 * puts the user's id and e-mail into the intent. onCreate reads them back and shows the e-mail. On
 * each tap of the resend button, it asks a fresh UserRelationInteractorImpl to request
 * verification for that id.
 */
package com.belrazo.mepsdk.verified;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

/**
 * A client's e-mail address waits for verification: the screen sends the client the verification
 * e-mail again.
 */
public class EmailVerifiedActivity extends BaseActivity {

    public static void start(Activity activity, UserEntity2 user) {
        Intent intent = new Intent(activity, EmailVerifiedActivity.class);
        intent.putExtra("user_id", user.getUserId());
        intent.putExtra("email", user.getEmail());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_email_verified);
        ((TextView) findViewById(R.id.email_verified_address)).setText(getIntent().getStringExtra("email"));
        // The id is read once here and captured by the click handler, so every tap sends for the
        // same user.
        final String userId = getIntent().getStringExtra("user_id");
        findViewById(R.id.email_verified_resend).setOnClickListener(v -> {
            UserRelationInteractorImpl interactor = new UserRelationInteractorImpl();
            // The interactor is initialized with the SDK before the request, and a new one is made
            // for each tap.
            interactor.initialize(AccountProvider.getBinderSdk(), null);
            interactor.requestEmailVerification(userId, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    UiUtils.showToast(EmailVerifiedActivity.this, R.string.Verification_email_sent);
                    // Success closes the screen; on error the screen stays open, so the user can
                    // tap again.
                    finish();
                }

                @Override
                public void onError(int errorCode, String message) {
                    UiUtils.showError(EmailVerifiedActivity.this, message);
                }
            });
        });
    }
}
