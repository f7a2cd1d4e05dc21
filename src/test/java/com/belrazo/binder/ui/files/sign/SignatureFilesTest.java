/*
 * Robolectric UI tests for the to-sign file list, the signing screen and the signing status
 * screen, all against binder PB1. Before each test, logIn resets the profile singleton, logs in
 * and fetches the binder; the result is read right after the call, so the callbacks must complete
 * synchronously. The open helper routes a fragment through ActivityRegistry and builds the started
 * stack activity. The row helper finds list rows by file name, file makes a lookup entity whose
 * status is asserted, and status opens SignStatusFragment for one file. Tests click through
 * screens, pass activity results back by hand and idle the main looper before asserting.
 */
package com.belrazo.binder.ui.files.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.mepsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Pia's files to sign in the seeded binder PB1: Lease (PS1) and NDA (PS2) wait for her; on Offer
 * (PS3) Bob has signed and it is her turn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class SignatureFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UserBinder binder;

    @Before
    public void logIn() {
        // The profile singleton lives on across tests, so it is reset before every login.
        MyProfileInteractorImpl.getInstance().release();
        // A one-element array lets the anonymous callback hand its result out. Errors are ignored,
        // so a failed fetch surfaces as the assertNotNull failure below.
        final Object[] got = new Object[1];
        new AuthInteractorImpl().setUserPrivacy("pia@acme.example", null, "Pia-pass-1", null, false, new Callback<Void>() {
            public void onCompleted(Void result) { }
            public void onError(int errorCode, String message) { }
        });
        new UserBindersInteractorImpl().getBinder("PB1", new Callback<UserBinder>() {
            public void onCompleted(UserBinder result) { got[0] = result; }
            public void onError(int errorCode, String message) { }
        });
        binder = (UserBinder) got[0];
        assertNotNull(binder);
    }

    private MXStackActivity open(Class<?> fragment, Bundle args) {
        ActivityRegistry.showFragment(app, fragment, args);
        // ActivityRegistry only starts an intent, and Robolectric does not launch it, so the test
        // builds the activity from that intent itself.
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Idling runs the work the fragment posted during setup, so the list is filled before the
        // caller looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * No status is set on this entity, so the status the tests assert must come from the stored
     * record these two ids point at.
     */
    private static SignatureFile file(String id) {
        SignatureFile file = new SignatureFile();
        file.setObjectId("PB1");
        file.setId(id);
        return file;
    }

    /**
     * Each row is built fresh with a null convertView and matched on its file-name text. When no
     * row matches, the helper returns null; the decline test relies on this to prove a row was
     * removed, and other callers would then fail with a NullPointerException.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.contentEquals(((TextView) row.findViewById(R.id.tv_file_name)).getText())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void decliningAFileTakesItOffMyList() {
        MXStackActivity screen = open(SignatureFileListFragment.class, SignatureFileListFragment.newInstance(binder).getArguments());
        ListView list = screen.findViewById(android.R.id.list);
        // Declining from the list opens a separate reason screen for a result, rather than
        // declining at once.
        row(list, "Lease.pdf").findViewById(R.id.btn_decline).performClick();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity reason = Robolectric.buildActivity(MXStackActivity.class, ask).setup().get();
        ((TextView) reason.findViewById(R.id.et_decline_reason)).setText("Wrong rent");
        reason.findViewById(R.id.btn_decline).performClick();
        // Pressing decline on the reason screen finishes it with a result code and intent.
        assertTrue(reason.isFinishing());
        // Robolectric does not deliver activity results by itself, so the reason screen's result
        // is handed to the list screen here. Idling then lets the list refresh.
        shadowOf(screen).receiveResult(ask, shadowOf(reason).getResultCode(), shadowOf(reason).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, file("PS1").getStatus());
        // The Lease row is gone while the Offer row stays, so only the declined file leaves the
        // list.
        assertEquals(null, row(list, "Lease.pdf"));
        assertNotNull(row(list, "Offer.pdf"));
        View signee = ((ListView) status("PS1").findViewById(android.R.id.list)).getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.DECLINED), ((TextView) signee.findViewById(R.id.tv_status)).getText().toString());
        // The status screen shows the typed reason wrapped in double quotes.
        assertEquals("\"Wrong rent\"", ((TextView) signee.findViewById(R.id.tv_decline_reason)).getText().toString());
    }

    /** Closing the signing screen asks: sign later keeps the file waiting, decline asks why and declines it. */
    @Test
    public void closingTheSigningScreenSignsLaterOrDeclines() {
        MXStackActivity screen = open(SignatureFileListFragment.class, SignatureFileListFragment.newInstance(binder).getArguments());
        row((ListView) screen.findViewById(android.R.id.list), "Will.pdf").findViewById(R.id.btn_sign).performClick();
        // The sign button starts the signing activity through the application, so the intent is
        // taken from the application's shadow.
        Intent signing = shadowOf(app).getNextStartedActivity();
        MXSignActivity sign = Robolectric.buildActivity(MXSignActivity.class, signing).setup().get();
        // Back does not close the signing screen directly; it shows a popup, whose buttons are
        // found in the latest popup window.
        sign.onBackPressed();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_close_and_sign_later).performClick();
        assertTrue(sign.isFinishing());
        assertEquals(20, file("PQYS1").getStatus());
        // The same intent builds a fresh signing screen for the decline path, because the first
        // one is already finishing.
        sign = Robolectric.buildActivity(MXSignActivity.class, signing).setup().get();
        sign.onBackPressed();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_close_and_decline_to_sign).performClick();
        // On this path the reason screen is started from the signing activity, so its result is
        // passed back to that activity.
        Intent ask = shadowOf(sign).getNextStartedActivityForResult().intent;
        Activity reason = Robolectric.buildActivity(MXStackActivity.class, ask).setup().get();
        ((TextView) reason.findViewById(R.id.et_decline_reason)).setText("Not mine");
        reason.findViewById(R.id.btn_decline).performClick();
        shadowOf(sign).receiveResult(ask, shadowOf(reason).getResultCode(), shadowOf(reason).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The signing screen finishes only after the decline result has arrived and the looper has
        // run.
        assertTrue(sign.isFinishing());
        assertEquals(40, file("PQYS1").getStatus());
    }

    @Test
    public void signingAFileNeedsASignatureAndCompletesIt() {
        MXStackActivity screen = open(SignatureFileListFragment.class, SignatureFileListFragment.newInstance(binder).getArguments());
        row((ListView) screen.findViewById(android.R.id.list), "NDA.pdf").findViewById(R.id.btn_sign).performClick();
        MXSignActivity sign = Robolectric.buildActivity(MXSignActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With the default-signature box clicked but nothing typed, saving must leave the screen
        // open. The generic retry toast is the only feedback that is checked.
        sign.findViewById(R.id.cb_default_signature).performClick();
        sign.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sign.isFinishing());
        assertEquals(sign.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue), ShadowToast.getTextOfLatestToast());
        ((TextView) sign.findViewById(R.id.et_signature)).setText("Pia Lund");
        // Once a signature is typed, saving finishes the screen, and the file's first signature
        // request is marked submitted.
        sign.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sign.isFinishing());
        assertEquals(30, file("PS2").getStatus());
        assertTrue(file("PS2").getSignatureRequests().get(0).isSubmitted());
    }

    @Test
    public void signingWithMyInitialsKeepsThemAndAppliesMySavedSignature() throws Exception {
        // An empty file is written and registered as the saved drawn signature. Its contents are
        // never read by this test.
        File drawn = new File(app.getCacheDir(), "pia-signature.png");
        new FileOutputStream(drawn).close();
        MyProfileInteractorImpl.getInstance().updateUserSignature(drawn.getPath(), null);
        MXStackActivity screen = open(SignatureFileListFragment.class, SignatureFileListFragment.newInstance(binder).getArguments());
        row((ListView) screen.findViewById(android.R.id.list), "Deed.pdf").findViewById(R.id.btn_sign).performClick();
        MXSignActivity sign = Robolectric.buildActivity(MXSignActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView initials = sign.findViewById(R.id.et_signature);
        // The initials field's hint is the logged-in account's email.
        assertEquals("pia@acme.example", initials.getHint().toString());
        initials.setText("PL");
        sign.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved signature is cleared before the assertions, so a failing assertion still
        // leaves no saved signature for later tests.
        MyProfileInteractorImpl.getInstance().clearUserSignature(null);
        assertTrue(sign.isFinishing());
        BinderSdk sdk = AccountProvider.getBinderSdk();
        // The typed initials are stored in the SDK's key-value store under the device id and the
        // initials_text key.
        assertEquals("PL", sdk.queryString(sdk.getDeviceId(), "", "initials_text"));
        assertEquals(30, file("PQXS1").getStatus());
    }

    /**
     * The status fragment reads both value objects as Parcels-wrapped parcelables under these two
     * keys. The file value object is copied from a lookup entity.
     */
    private MXStackActivity status(String id) {
        Bundle args = new Bundle();
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(file(id));
        args.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        return open(SignStatusFragment.class, args);
    }

    @Test
    public void theSigningStatusShowsEachSignee() {
        MXStackActivity screen = status("PS3");
        ListView list = screen.findViewById(android.R.id.list);
        // Each row becomes "name: status" plus a newline, so the assertion checks both the row
        // contents and their order.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.tv_name)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.tv_status)).getText()).append("\n");
        }
        // The other signee, who has signed, comes first; the logged-in user follows with the
        // your-turn status.
        assertEquals("Bob Ray: " + screen.getString(R.string.Signed) + "\nPia Lund: " + screen.getString(R.string.YOUR_TURN) + "\n", rows.toString());
    }
}
