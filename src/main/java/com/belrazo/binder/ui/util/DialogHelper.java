package com.belrazo.binder.ui.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Contacting support: an e-mail to the org's support address.
 */
public class DialogHelper {

    /**
     * Opens the mail app with the support address, subject and body filled in; does nothing
     * without an address or a mail app.
     */
    public static void show(Context context, String email, String subject, String body) {
        if (context == null || TextUtils.isEmpty(email)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showToast(context, email);
        }
    }
}
