/*
 * Checks BrandingManager's colours and wording after signing in to an org whose colour tag is set.
 * Colour getters give that colour, unset ones give resource defaults, and night mode still uses
 * the light tag while unset values take dark defaults. @Before initializes AppResources, signs in,
 * then calls init and then attachSettings on the singleton, all before any getter is read.
 */
package com.belrazo.binder.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.mepsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Branding colours and wording read from the org's tags (Acme sets B_Branding_Color #1E5AA8). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BrandingManagerTest {
    /**
     * Color.parseColor turns the hex string into the packed ARGB int the getters return, so the
     * comparisons are exact.
     */
    private static final int ACME_BLUE = Color.parseColor("#1E5AA8");
    private BrandingManager branding;

    @Before
    public void logIn() {
        // AppResources needs the application before the asserts call getColor.
        AppResources.getInstance().initialize(RuntimeEnvironment.getApplication());
        MyProfileInteractorImpl.getInstance().release();
        // A one-element array lets the callback set a flag the test reads right after the call.
        final boolean[] loggedIn = {false};
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                loggedIn[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        assertTrue(loggedIn[0]);
        branding = BrandingManager.getInstance();
        // Called after login, so the settings read belong to the signed-in org.
        branding.init();
        branding.attachSettings();
    }

    @Test
    public void orgTagGivesTheBrandingColourAndUnsetTagsTheDefaults() {
        assertEquals(ACME_BLUE, branding.getBrandingColor());
        // True because the org's colour tag is set.
        assertTrue(branding.hasCustomBranding());
        assertEquals(ACME_BLUE, branding.getNavBgColor());
        // No tag sets the foreground colour, so it is the white resource.
        assertEquals(AppResources.getColor(R.color.mxWhite), branding.getBrandingFgColor());
        assertEquals(ACME_BLUE, branding.getNewBrandingColor());
    }

    @Test
    @Config(qualifiers = "night")
    public void darkModeFallsBackToTheLightTagAndDarkDefaults() {
        assertEquals(ACME_BLUE, branding.getBrandingColor());
        // No tag sets the outgoing bubble colour, so it takes the dark resource.
        assertEquals(AppResources.getColor(R.color.mx_chat_feed_to_bg_dark), branding.getOutgoingBgColor());
    }

    @Test
    public void wordingPlaceholdersTakeTheDefaultTerms() {
        // Each {{...}} placeholder is replaced by its default term. {{Binder}} maps to the same
        // word, but the other placeholder maps to a different term, so the replacement is looked
        // up and not copied from inside the braces.
        assertEquals("Open the Binder in Mepwl", branding.applyWording("Open the {{Binder}} in {{Belrazo}}"));
        assertEquals("Internal", branding.getInternalTerm());
    }
}
