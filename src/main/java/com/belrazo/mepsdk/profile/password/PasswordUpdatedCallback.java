/*
 * ActivityTask that shows the password-updated snackbar on the content view of the activity passed
 * to execute, doing nothing when that activity has no content view; the constructor's activity is
 * only stored.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.view.View;

import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.mepsdk.R;

class PasswordUpdatedCallback extends ActivityTask {

    final SetNewPasswordActivity activity;

    PasswordUpdatedCallback(SetNewPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute(Activity activity) {
        final View view = activity.findViewById(android.R.id.content);
        if (view == null) {
            return;
        }

        ChatViewUtils.showSnackbar(view, R.string.Your_password_was_successfully_updated, 0);
    }
}
