/*
 * Shows the platform BiometricPrompt, titled with the app's label and subtitled with the domain,
 * and maps its outcomes onto AuthCallback as the fingerprint path does: success gives onSuccess
 * with the domain, cancellation or the negative button gives onCancel, a rejected attempt gives
 * onFailed, other errors give onError. The caller's CancellationSignal is kept so cancel can
 * dismiss the prompt. The two checks use BiometricManager on Android 10 and later and
 * FingerprintManager before it.
 */
package com.belrazo.mepwl.biometric;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import javax.crypto.Cipher;

/**
 * The platform biometric prompt (Android 9 and later), bound to the key of KeyStoreCrypto.
 */
class PromptAuthenticator implements BiometricAuthenticator {
    private final Activity activity;
    private CancellationSignal cancellationSignal;

    PromptAuthenticator(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void authenticate(String domain, int sdkRequestCode, String cancelActionName,
                             CancellationSignal cancellationSignal, BiometricHelper2.AuthCallback authCallback) {
        this.cancellationSignal = cancellationSignal;
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setSubtitle(domain)
                .setNegativeButton(cancelActionName, activity.getMainExecutor(),
                        (DialogInterface dialog, int which) -> authCallback.onCancel())
                .build();
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // As in the fingerprint path, only the domain is passed on, not the result.
                authCallback.onSuccess(domain);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                        || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                    authCallback.onCancel();
                } else {
                    authCallback.onError(errorCode, String.valueOf(errString));
                }
            }

            @Override
            public void onAuthenticationFailed() {
                authCallback.onFailed();
            }
        };
        try {
            // Building the cipher or starting the prompt may throw; either ends in onError with
            // code -1 and the exception's message.
            BiometricPrompt.CryptoObject crypto = new KeyStoreCrypto().createBiometricCryptoObject(null, Cipher.ENCRYPT_MODE);
            prompt.authenticate(crypto, cancellationSignal, activity.getMainExecutor(), callback);
        } catch (Exception e) {
            authCallback.onError(-1, e.getMessage());
        }
    }

    @Override
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Cleared after use so a second cancel does nothing.
            cancellationSignal = null;
        }
    }

    boolean hasEnrolledBiometrics() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager manager = activity.getSystemService(BiometricManager.class);
            // Only BIOMETRIC_SUCCESS counts, so hardware with nothing enrolled returns false.
            return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        // Below Android 10 only fingerprints are checked.
        FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
        return manager != null && manager.hasEnrolledFingerprints();
    }

    boolean isHardwareDetected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager manager = activity.getSystemService(BiometricManager.class);
            // Any result other than no hardware or hardware unavailable counts as present, so
            // BIOMETRIC_ERROR_NONE_ENROLLED still returns true.
            return manager != null && manager.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                    && manager.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
        }
        FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected();
    }
}
