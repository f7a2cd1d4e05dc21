/*
 * Checks that branding values come from the signed-in org. The colour tag is read as a localized
 * string, and the downloaded square logo file must contain that same colour value. The @Before
 * step clears the cached profile singleton and signs in, so each test starts from a fresh session.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BaseEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The org's branding: its colour tag and its logo file. */
@RunWith(RobolectricTestRunner.class)
public class BrandingInteractorTest {

    @Before
    public void logIn() {
        // Releasing the profile singleton first drops any user cached by an earlier test, so the
        // login below sets the current user afresh.
        MyProfileInteractorImpl.getInstance().release();
        Result<Void> login = new Result<>();
        new AuthInteractorImpl().setUserPrivacy("bob@acme.example", null, "Bob-pass-2", null, false, login);
        assertTrue(login.completed);
    }

    @Test
    public void colourAndLogoComeFromTheOrg() throws Exception {
        BrandingInteractor branding = new BrandingInteractor();
        assertEquals("#1E5AA8", branding.getLocalizedString("B_Branding_Color", null));
        // A one-element array lets the anonymous callback hand the path back. The read below needs
        // onCompleted to have run before downloadColorSquareLogo returns; otherwise path[0] stays
        // null.
        final String[] path = new String[1];
        branding.downloadColorSquareLogo(new BaseEntity.EntityCallback() {
            public void onProgress(String requestId, long bytes, long total) {
            }

            public void onError(String requestId, int errorCode, String message) {
            }

            public void onCompleted(String requestId, String filePath) {
                path[0] = filePath;
            }
        });
        assertTrue(new String(Files.readAllBytes(new File(path[0]).toPath())).contains("#1E5AA8"));
    }
}
