package com.belrazo.mepwl.biometric;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

/**
 * Biometric login over BiometricHelper2: saves an account's credentials for a domain once the user
 * confirms with a biometric, and hands them back after a later successful prompt. Types: 100
 * e-mail and password, 200 access token, 300 phone number and password.
 */
public class BiometricHelper {
    private static final String TAG = "BiometricHelper";

    /**
     * What the screens hear back. Saved credentials come back as a token login (type 200) or a
     * credential login (100, 300); finishLogin follows an enrolment, whether it saved anything or
     * not.
     */
    public interface BiometricCallback {
        default void loginWithSsoToken(String userId, String domain, String token) {
        }

        default void loginWithCredentials(String account, String password, int type) {
        }

        default void finishLogin() {
        }

        default void onError(String title, String message, int code) {
        }
    }

    private final Activity activity;
    private final BiometricHelper2 helper;
    private final PrefsStore prefs;

    public BiometricHelper(Activity activity) {
        this.activity = activity;
        this.helper = new BiometricHelper2(activity);
        this.prefs = new PrefsStore(activity, "key_biometric_file_name");
    }

    /** Clears the app's notifications when the account of a domain goes away. */
    public static void clearNotification(Context context, String domain) {
        Log.d(TAG, "clearNotification: domain={}", domain);
        NotificationManagerCompat.from(context).cancelAll();
    }

    public boolean isAvailable() {
        return helper.canUseBiometric();
    }

    public boolean hasSavedCredentials(String domain) {
        return !TextUtils.isEmpty(domain) && helper.hasDomain(domain);
    }

    /**
     * Prompts for the saved account of the domain and replays its credentials through the
     * callback. Does nothing when none are saved.
     */
    public void authenticate(Activity activity, String domain, BiometricCallback callback) {
        if (!isAvailable() || !hasSavedCredentials(domain)) {
            return;
        }
        helper.authenticate(domain, 0, activity.getString(R.string.Cancel), new BiometricHelper2.AuthCallback() {
            @Override
            public void onSuccess(String v) {
                String userId = getUserId(domain);
                String secret = helper.getStoredPassword(userId);
                int type = Integer.parseInt(prefs.getString("key_biometric_type" + userId, "100"));
                if (type == 200) {
                    callback.loginWithSsoToken(userId, domain, secret);
                } else {
                    callback.loginWithCredentials(userId, secret, type);
                }
            }

            @Override
            public void onError(int errCode, String errString) {
                callback.onError(null, errString, errCode);
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Offers biometric login for the account just logged in: once the user confirms with a
     * biometric, the credentials are saved for the domain. The callback's finishLogin runs in every
     * case.
     */
    public void enrollCredentials(String domain, String userId, String secret, int type, BiometricCallback callback) {
        if (!isAvailable() || TextUtils.isEmpty(domain) || TextUtils.isEmpty(userId)) {
            callback.finishLogin();
            return;
        }
        helper.authenticate(domain, 0, activity.getString(R.string.Cancel), new BiometricHelper2.AuthCallback() {
            @Override
            public void onSuccess(String v) {
                helper.saveDomain(domain);
                helper.saveUserId(domain, userId);
                helper.savePassword(userId, secret);
                prefs.putString("key_biometric_type" + userId, String.valueOf(type));
                callback.finishLogin();
            }

            @Override
            public void onError(int errCode, String errString) {
                callback.finishLogin();
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onCancel() {
                callback.finishLogin();
            }
        });
    }

    /** Stops a prompt that is showing. */
    public void stop() {
        helper.cancel();
    }

    // saveUserId keeps comma-separated entries of the domain followed by the user id.
    private String getUserId(String domain) {
        for (String entry : prefs.getString("key_biometric_user_id", "").split(",")) {
            if (entry.startsWith(domain)) {
                return entry.substring(domain.length());
            }
        }
        return "";
    }
}
