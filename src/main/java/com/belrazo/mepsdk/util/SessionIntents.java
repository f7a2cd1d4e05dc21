/*
 * Builds and starts intents for the login screen, whose activity class comes from
 * ActivityRegistry. Every entry point goes through buildLoginIntent, which adds only the optional
 * extras that are present. The start methods differ only in which of those extras they fill.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.ActivityRegistry;

public class SessionIntents {
    public static Intent createLoginIntent(Context context) {
        return buildLoginIntent(context, null, null, null, null, null, false);
    }

    /**
     * Empty or null strings and a null intent or bundle are left out entirely, so a receiver sees
     * them as absent rather than empty. session_expired is always written.
     */
    public static Intent buildLoginIntent(Context context, String domain, String email, String phone, Intent nextTask, Bundle appLink, boolean expired) {
        Intent intent = new Intent(context, ActivityRegistry.getActivityClass(23));
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("phone", phone);
        }
        if (nextTask != null) {
            intent.putExtra("next_task_intent", nextTask);
        }
        if (appLink != null) {
            intent.putExtra("app_link", appLink);
        }
        intent.putExtra("session_expired", expired);
        return intent;
    }

    /**
     * The URI, when given, becomes the intent's data rather than an extra. A null URI leaves the
     * data unset.
     */
    public static void startLogin(Context context, Uri uri) {
        Intent intent = buildLoginIntent(context, null, null, null, null, null, false);
        if (uri != null) {
            intent.setData(uri);
        }
        context.startActivity(intent);
    }

    public static void startLoginWithTask(Context context, String domain, Intent nextTask, boolean expired) {
        Intent intent = buildLoginIntent(context, domain, null, null, nextTask, null, expired);
        context.startActivity(intent);
    }

    public static void startLoginWithLink(Context context, String domain, String email, String phone, Bundle appLink, boolean expired) {
        Intent intent = buildLoginIntent(context, domain, email, phone, null, appLink, expired);
        context.startActivity(intent);
    }

    public static void startLoginWithDomain(Context context, String domain, boolean expired) {
        Intent intent = buildLoginIntent(context, domain, null, null, null, null, expired);
        context.startActivity(intent);
    }
}
