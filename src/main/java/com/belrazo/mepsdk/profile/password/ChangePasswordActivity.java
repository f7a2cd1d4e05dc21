/*
 * Screen with two password inputs and a save button that asks the profile interactor to change the
 * password. The click handler checks that both fields are filled, then calls changePassword.
 * Success shows a confirmation toast and closes the activity. Failure shows the server's message
 * and keeps the inputs for another try.
 */
package com.belrazo.mepsdk.profile.password;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

/**
 * Changes the signed-in user's password: the current one, then the new one.
 */
public class ChangePasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_change_password);
        final EditText oldPassword = findViewById(R.id.change_password_old);
        final EditText newPassword = findViewById(R.id.change_password_new);
        findViewById(R.id.change_password_save).setOnClickListener(v -> {
            // Passwords are not trimmed, so leading or trailing spaces stay part of the value, and
            // a field of only spaces passes the empty check.
            String current = oldPassword.getText().toString();
            String updated = newPassword.getText().toString();
            if (TextUtils.isEmpty(current)) {
                oldPassword.setError(getString(R.string.Required_field));
                return;
            }
            if (TextUtils.isEmpty(updated)) {
                newPassword.setError(getString(R.string.Required_field));
                return;
            }
            MyProfileInteractorImpl.getInstance().changePassword(current, updated, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    UiUtils.showToast(ChangePasswordActivity.this, R.string.Your_password_was_successfully_updated);
                    finish();
                }

                @Override
                public void onError(int errorCode, String message) {
                    UiUtils.showError(ChangePasswordActivity.this, message);
                }
            });
        });
    }
}
