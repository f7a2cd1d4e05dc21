/*
 * Contract for a biometric check: authenticate starts a prompt for a domain and reports through
 * AuthCallback, and cancel stops it.
 */
package com.belrazo.mepwl.biometric;

import android.os.CancellationSignal;

public interface BiometricAuthenticator {
    void authenticate(String domain, int sdkRequestCode, String cancelActionName,
                          CancellationSignal cancellationSignal, BiometricHelper2.AuthCallback authCallback);

    void cancel();
}
