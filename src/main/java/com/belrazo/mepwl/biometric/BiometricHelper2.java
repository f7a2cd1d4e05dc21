/*
 * Picks a biometric authenticator for the running API level and keeps biometric login data in a
 * private preferences file. The constructor picks PromptAuthenticator on API 28 and later or
 * FingerprintAuthenticator on API 23 to 27. The hardware and enrollment checks cast the
 * authenticator using the same version tests, so the two must stay in step. canUseBiometric
 * combines the version, hardware, enrollment and secure lock screen checks. Domains, per-domain
 * user ids and per-user passwords are stored as strings through PrefsStore, the first two as
 * comma-separated lists.
 */
package com.belrazo.mepwl.biometric;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;

import com.belrazo.isdk.util.StringUtils;

public class BiometricHelper2 {
    private Activity activity;
    private PrefsStore prefs;
    private BiometricAuthenticator authenticator;

    /**
     * Below API 23 no authenticator is created and the field stays null, a case that cancel
     * tolerates.
     */
    public BiometricHelper2(Activity activity) {
        this.activity = activity;
        this.prefs = new PrefsStore(activity, "key_biometric_file_name");
        if (isApi28OrLater()) {
            this.authenticator = new PromptAuthenticator(activity);
        } else if (isApi23OrLater()) {
            this.authenticator = new FingerprintAuthenticator(activity);
        }
    }

    private static boolean isApi23OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static boolean isApi28OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Each call gets a fresh CancellationSignal, and cancel goes through the authenticator rather
     * than through this signal.
     */
    public void authenticate(String domain, int sdkRequestCode, String cancelActionName, AuthCallback authCallback) {
        authenticator.authenticate(domain, sdkRequestCode, cancelActionName, new CancellationSignal(), authCallback);
    }

    public void cancel() {
        if (authenticator != null) {
            authenticator.cancel();
        }
    }

    /**
     * Each comma-separated entry must match exactly and case-sensitively, and an unset or empty
     * list returns false. For stored "a,b", hasDomain("b") is true and hasDomain("ab") is false.
     */
    public boolean hasDomain(String domain) {
        String hDomains = this.prefs.getString("key_biometric_domain", "");
        if (StringUtils.isEmpty(hDomains)) {
            return false;
        }
        String[] split = hDomains.split(",");
        for (int i = 0; i < split.length; i++) {
            if (split[i].equals(domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each branch casts to the class the constructor created for the same API range. Below API 23
     * it returns false without touching the null authenticator.
     */
    public boolean hasBiometricEnrolled() {
        if (isApi28OrLater()) {
            return ((PromptAuthenticator) authenticator).hasEnrolledBiometrics();
        }
        if (isApi23OrLater()) {
            return ((FingerprintAuthenticator) authenticator).hasEnrolledFingerprints();
        }
        return false;
    }

    /**
     * Short-circuit order matters: the API check runs first, so the later checks never reach a
     * missing authenticator, and the lock screen is queried last.
     */
    public boolean canUseBiometric() {
        return isApi23OrLater() && hasBiometricHardware() && hasBiometricEnrolled() && isKeyguardSecure();
    }

    public boolean hasBiometricHardware() {
        if (isApi28OrLater()) {
            return ((PromptAuthenticator) authenticator).isHardwareDetected();
        }
        if (isApi23OrLater()) {
            return ((FingerprintAuthenticator) authenticator).isHardwareDetected();
        }
        return false;
    }

    /**
     * Asks KeyguardManager whether a PIN, pattern or password protects the device, and
     * canUseBiometric requires that.
     */
    public boolean isKeyguardSecure() {
        KeyguardManager keyguardManager = (KeyguardManager) this.activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardSecure()) {
            return true;
        }
        return false;
    }

    // Entries are kept comma-separated; an entry starting with the same domain is replaced.
    public void saveUserId(String domain, String userId) {
        // Example: saving ("a","1") on an empty list stores "a1". Then ("b","2") rebuilds ",a1"
        // and stores ",a1,b2". Then ("a","3") drops "a1" and the empty first entry, giving
        // ",b2,a3". Domain and id are joined with no separator.
        String saved = prefs.getString("key_biometric_user_id", "");
        if (StringUtils.isEmpty(saved)) {
            saved = domain + userId;
        } else {
            String newSaved = "";
            String[] split = saved.split(",");
            for (int i = 0; i < split.length; i++) {
                String tmp = split[i];
                if (!tmp.isEmpty() && !tmp.startsWith(domain)) {
                    newSaved += "," + tmp;
                }
            }
            saved = newSaved + "," + domain + userId;
        }
        prefs.putString("key_biometric_user_id", saved);
    }

    /**
     * Appends only when hasDomain finds no exact match, so repeated calls keep one entry. The
     * first domain is stored without a leading comma.
     */
    public void saveDomain(String domain) {
        if (!hasDomain(domain)) {
            String saved = prefs.getString("key_biometric_domain", "");
            if (!StringUtils.isEmpty(saved)) {
                saved += "," + domain;
            } else {
                saved = domain;
            }
            prefs.putString("key_biometric_domain", saved);
        }
    }

    /**
     * Each user has one preference key, built by appending the user id to a fixed prefix. The
     * empty default comes back when nothing was saved.
     */
    public String getStoredPassword(String mUserId) {
        return prefs.getString("key_biometric_password" + mUserId, "");
    }

    /**
     * Writes under the same per-user key that getStoredPassword reads, so a later call for that
     * user overwrites the value.
     */
    public void savePassword(String userId, String password) {
        prefs.putString("key_biometric_password" + userId, password);
    }

    /**
     * Outcome of one authenticate call. The content of the string given to onSuccess is set by the
     * authenticator implementation.
     */
    public interface AuthCallback {
        void onSuccess(String v);

        void onError(int errCode, String errString);

        void onFailed();

        void onCancel();
    }
}
