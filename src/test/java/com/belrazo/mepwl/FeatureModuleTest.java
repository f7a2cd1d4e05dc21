package com.belrazo.mepwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import app.shared.module.ModuleRegistry;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.integration.AppLinkTest;
import com.belrazo.spi.provider.QRScannerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A feature module the app asks for when a screen needs it (MepApplication.requestModuleInstall). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class FeatureModuleTest {

    @Test
    public void theProfileTabInstallsTheQrModuleToShowMyQrCode() {
        AppLinkTest.signUpAndLogIn();
        MyProfileInteractorImpl.getInstance().createUserTag2("qrcode_url", "https://acme.example/qr/sam", null);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ModuleRegistry.getModule(QRScannerProvider.class));
        assertEquals(View.VISIBLE, home.findViewById(R.id.profile_personal_qrcode_group).getVisibility());
    }
}
