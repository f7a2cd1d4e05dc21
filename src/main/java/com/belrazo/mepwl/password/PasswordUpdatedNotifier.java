/*
 * A queued ActivityTask that shows a password-updated snackbar on the content view of the activity
 * it is run with, and does nothing if that view is absent.
 */
package com.belrazo.mepwl.password;

import android.app.Activity;
import android.view.View;

import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.mepwl.R;

class PasswordUpdatedNotifier extends ActivityTask {

    final ForgotPasswordActivity activity;

    PasswordUpdatedNotifier(ForgotPasswordActivity a) {
        activity = a;
    }

    @Override
    public void execute(Activity al) {
        View view = al.findViewById(android.R.id.content);
        if (view == null) {
            return;
        }
        ChatViewUtils.showSnackbar(view, R.string.Your_password_was_successfully_updated, 0);
    }
}
