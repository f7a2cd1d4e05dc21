/*
 * Opens the home window on its profile tab with the personal QR code, using a helper shared with
 * QuickConnectTest. It then checks that a QRScannerProvider is registered in ModuleRegistry and
 * that the QR code group is visible.
 */
package com.belrazo.mepwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import app.shared.module.ModuleRegistry;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.QuickConnectTest;
import com.belrazo.spi.provider.QRScannerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A feature module the app asks for when a screen needs it (MepApplication.requestModuleInstall). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class FeatureModuleTest {

    @Test
    public void theProfileTabInstallsTheQrModuleToShowMyQrCode() {
        MainActivity home = QuickConnectTest.profileTabWithMyQrCode();
        // A registered QRScannerProvider is what the test takes as the sign that the module was
        // installed.
        assertNotNull(ModuleRegistry.getModule(QRScannerProvider.class));
        assertEquals(View.VISIBLE, home.findViewById(R.id.profile_personal_qrcode_group).getVisibility());
    }
}
