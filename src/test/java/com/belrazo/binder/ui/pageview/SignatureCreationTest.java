/*
 * Runs SignaturePresenterImpl without a UI. setUp logs in, builds the presenter on binder PB1 and
 * attaches a dynamic proxy as its SignatureView. The proxy records each view method's name in call
 * order and returns null. Each test calls createSignatureFile with a seeded file and a signer,
 * either as a member entity or as a typed email. It then idles the main looper so the asynchronous
 * save completes, and compares the recorded call sequence and the presenter's signatureFile field.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pia sends seeded files of PB1 out for signature (the signing screen's presenter, its view recorded). */
@RunWith(RobolectricTestRunner.class)
public class SignatureCreationTest {
    /**
     * View method names in the order the presenter called them; JUnit makes a new instance per
     * test, so each test starts empty.
     */
    private final List<String> shown = new ArrayList<>();
    private SignaturePresenterImpl presenter;

    @Before
    public void logIn() {
        MyProfileInteractorImpl.getInstance().release();
        new AuthInteractorImpl().setUserPrivacy("pia@acme.example", null, "Pia-pass-1", null, false, new Callback<Void>() {
            public void onCompleted(Void result) { }
            public void onError(int errorCode, String message) { }
        });
        // The presenter works on binder PB1 through a BinderInteractorImpl.
        presenter = new SignaturePresenterImpl(new BinderInteractorImpl(new Binder("PB1")), true);
        // Every call on the proxied view is recorded by name, and null is returned for each.
        presenter.attachView((SignatureView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SignatureView.class},
                (view, method, args) -> {
                    shown.add(method.getName());
                    return null;
                }));
    }

    /**
     * Builds a reference to a seeded file of PB1 with only its board id and file id set.
     */
    private static FileEntity file(String id) {
        FileEntity file = new FileEntity();
        file.setObjectId("PB1");
        file.setId(id);
        return file;
    }

    @Test
    public void aFileSentToBobGetsANameOfItsOwnAndBobAsSigner() {
        // The signer is given as the binder member PBU2.
        presenter.createSignatureFile(file("PF2"), new UserEntity2("PB1", "PBU2"), true);
        shadowOf(Looper.getMainLooper()).idle();
        // Progress is shown and hidden around the save, and then showSignatureSaved reports
        // success.
        assertEquals(Arrays.asList("showProgress", "hideProgress", "showSignatureSaved"), shown);
        SignatureFile made = presenter.signatureFile;
        // The created signature file gets its own name, NDA_1.pdf, and its request's signer
        // resolves to user U2.
        assertEquals("NDA_1.pdf", made.getName());
        assertEquals("U2", made.getSignatureRequest().getActor().getUserId());
    }

    @Test
    public void aSignerTypedWrongEndsTheDialogButKeepsTheFile() {
        // Passing false gives the signer as a typed email that matches no member, so the dialog is
        // dismissed.
        presenter.createSignatureFile(file("PF3"), "bob@else.example", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("showProgress", "hideProgress", "onDismiss"), shown);
        // The file is still created, but it has no signature requests.
        assertTrue(presenter.signatureFile.getSignatureRequests().isEmpty());
        // Clearing the record lets the second attempt's call sequence be compared on its own.
        shown.clear();
        // A retry with an address that does match a member succeeds. In this form success is
        // reported through showSavedSignature, and the new file is Offer_2.pdf with U2 as its
        // signer.
        presenter.createSignatureFile(file("PF3"), "Bob@acme.example", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("showProgress", "hideProgress", "showSavedSignature"), shown);
        assertEquals("Offer_2.pdf", presenter.signatureFile.getName());
        assertEquals("U2", presenter.signatureFile.getSignatureRequests().get(0).getActor().getUserId());
    }
}
