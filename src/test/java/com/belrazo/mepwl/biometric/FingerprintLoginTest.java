/*
 * Drives the login screen end to end on a simulated device. A first sign-in uses e-mail and
 * password and is approved at the biometric prompt. A second sign-in uses only the fingerprint
 * button and an approved prompt. Both rounds must reach the home screen. LoginTest's helpers open
 * the login screen, let queued work run and open whichever screen the app starts next.
 */
package com.belrazo.mepwl.biometric;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.widget.EditText;

import com.belrazo.device.LocalKeyStore;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.LoginTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** A password login saves the account for the fingerprint; the next time a finger logs in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class FingerprintLoginTest {

    @Test
    public void aFingerprintLogsInWithTheSavedAccount() throws Exception {
        // the device: a secure lock screen, an enrolled finger and the key store
        Application app = RuntimeEnvironment.getApplication();
        // The lock screen is made secure and the biometric manager reports that it can
        // authenticate, so the login screen runs on a device where fingerprint sign-in is
        // possible.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Installed before either login screen opens, so both rounds use the same key store.
        LocalKeyStore.install();

        Activity login = LoginTest.openLogin();
        ((EditText) login.findViewById(R.id.login_email)).setText("ann@acme.example");
        ((EditText) login.findViewById(R.id.login_password)).setText("Ann-pass-1");
        login.findViewById(R.id.login_button).performClick();
        LoginTest.idle();
        // The password login raises a biometric prompt, and the class comment says approving it
        // saves the account; the second round depends on this step.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(LoginTest.isHome(LoginTest.next(login)));

        login = LoginTest.openLogin();
        // This is a fresh login screen with no fields typed, so only the fingerprint button and
        // the approved prompt below can lead home.
        login.findViewById(R.id.login_fingerprint).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(LoginTest.isHome(LoginTest.next(login)));
    }
}
