/*
 * Checks that the profile tab shows the user's QR code and that opening it full screen issues a QR
 * token. The public static helper signs up a fresh user, stores a qrcode_url tag and returns the
 * home window on its last tab, so other tests can start from the same state. The test asserts that
 * no token exists until the full-screen screen opens and that a non-empty one exists afterwards.
 */
package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.integration.AppLinkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** My QR code on the profile tab, opened full screen for quick connect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class QuickConnectTest {

    /** A new user with a QR code, on the home window's profile tab. */
    public static MainActivity profileTabWithMyQrCode() {
        AppLinkTest.signUpAndLogIn();
        // The tag is created before the home window is built, so the tab has it when it first
        // displays.
        MyProfileInteractorImpl.getInstance().createUserTag("qrcode_url", "https://acme.example/qr/sam", null);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        // Drains posted work so the tab's views, including the QR item, exist before the caller
        // looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void tappingMyQrCodeShowsItFullScreenWithANewQrToken() {
        MainActivity home = profileTabWithMyQrCode();
        home.findViewById(R.id.item_personal_qrcode).performClick();
        // The token must still be null after the tab's QR item is clicked; only opening the
        // full-screen view is expected to set it.
        assertNull(MyProfileInteractorImpl.getInstance().getCurrentUser().getQrToken());
        home.findViewById(R.id.iv_qr_code).performClick();
        Activity screen = Robolectric.buildActivity(MXStackActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The full-screen image's drawable must have an intrinsic width of 600.
        assertEquals(600, ((ImageView) screen.findViewById(R.id.quick_connect_qr_code_image)).getDrawable().getIntrinsicWidth());
        assertEquals(screen.getString(R.string.Most_devices_can_scan_QR_codes_from_the_camera_app_you_can_also),
                ((TextView) screen.findViewById(R.id.quick_connect_qr_code_text)).getText().toString());
        assertFalse(MyProfileInteractorImpl.getInstance().getCurrentUser().getQrToken().isEmpty());
    }
}
