/*
 * Runs one fingerprint scan through FingerprintManager with a cipher from KeyStoreCrypto and turns
 * the platform callbacks into AuthCallback calls: a match gives onSuccess with the domain,
 * cancellations give onCancel, an unrecognised finger gives onFailed, other errors give onError.
 * The caller's CancellationSignal is kept so cancel can stop the scan.
 */
package com.belrazo.mepwl.biometric;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import javax.crypto.Cipher;

/**
 * The fingerprint sensor on Android 6 to 8, bound to the key of KeyStoreCrypto.
 */
class FingerprintAuthenticator implements BiometricAuthenticator {
    private final FingerprintManager manager;
    private CancellationSignal cancellationSignal;

    FingerprintAuthenticator(Activity activity) {
        // May be null on devices without the feature; the two checks at the end then return false.
        this.manager = activity.getSystemService(FingerprintManager.class);
    }

    @Override
    public void authenticate(String domain, int sdkRequestCode, String cancelActionName,
                             CancellationSignal cancellationSignal, BiometricHelper2.AuthCallback authCallback) {
        this.cancellationSignal = cancellationSignal;
        try {
            // Any exception here or from authenticate, including one from a null manager, ends in
            // onError with code -1 and the exception's message.
            FingerprintManager.CryptoObject crypto = new KeyStoreCrypto().createFingerprintCryptoObject(Cipher.ENCRYPT_MODE, null);
            manager.authenticate(crypto, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    // The result and its crypto object are not passed on; only the domain is.
                    authCallback.onSuccess(domain);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Cancellation by the system and by the user are both reported as onCancel,
                    // not as an error.
                    if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                            || errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                        authCallback.onCancel();
                    } else {
                        authCallback.onError(errorCode, String.valueOf(errString));
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    authCallback.onFailed();
                }
            }, null);
        } catch (Exception e) {
            authCallback.onError(-1, e.getMessage());
        }
    }

    @Override
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    boolean hasEnrolledFingerprints() {
        return manager != null && manager.hasEnrolledFingerprints();
    }

    boolean isHardwareDetected() {
        return manager != null && manager.isHardwareDetected();
    }
}
