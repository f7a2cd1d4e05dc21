package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.view.View;

import com.belrazo.binder.ui.util.ActivityCallback;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.mepsdk.R;

/**
 * Shows the password-updated snackbar.
 */
class PasswordUpdatedCallback extends ActivityCallback {

    final SetNewPasswordActivity activity;

    PasswordUpdatedCallback(SetNewPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void showUpdatedMessage(Activity activity) {
        // Uses the activity passed in. If it has no content view, nothing is shown.
        final View view = activity.findViewById(android.R.id.content);
        if (view == null) {
            return;
        }

        ChatViewUtils.showSnackbar(view, R.string.Your_password_was_successfully_updated, 0);
    }
}
