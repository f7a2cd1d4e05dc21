/*
 * Checks bulk transaction processing end to end in Robolectric, with a fresh session and a new
 * binder set up before each test and the session ended after it. myStep sends a CREATE_TRANSACTION
 * request through the SDK, then pairs each resulting transaction on that binder with its first
 * step. Each test hands that map to the singleton TransactionProcessor and idles the main looper
 * so posted UI work runs. It then checks the dashboard views, the step and transaction state, and
 * the count of callback actions that posts polls for.
 */
package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionProcessor;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.CallbackHost;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.UUID;

/** Bulk processing of Hex's transactions (the processor's public API), as the dashboard shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class TransactionProcessingTest {
    private UserBinder binder;

    @Before
    public void logInWithABinder() {
        // Ends any session a previous test left open, so the sign-in below starts from a
        // logged-out state.
        logOut();
        // A one-element array lets the anonymous callback hand its result back, since a captured
        // local must be effectively final but its element can still be written.
        final Object[] got = new Object[1];
        new AuthInteractorImpl().setUserPrivacy("hex@acme.example", null, "Hex-pass-1", null, false, new Callback<Void>() {
            public void onCompleted(Void result) { }
            public void onError(int errorCode, String message) { }
        });
        new UserBindersInteractorImpl().createBinder("Orders", new Callback<UserBinder>() {
            public void onCompleted(UserBinder result) { got[0] = result; }
            public void onError(int errorCode, String message) { }
        });
        // The element is read right after createBinder returns, so the binder is only set if the
        // callback has already run by then; otherwise this stores null.
        binder = (UserBinder) got[0];
    }

    @After
    public void logOut() {
        MyProfileInteractorImpl.getInstance().logout(null);
        MyProfileInteractorImpl.getInstance().release();
    }

    /** An integration makes a transaction with one step for Hex; its primary button may not be enabled yet. */
    private ArrayMap<Transaction, BaseItem.Participant> myStep(boolean enabled) throws Exception {
        ApiRequest req = new ApiRequest("CREATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getBoardId());
        req.putData("title", "Approve order");
        req.putData("timeout", 1000);
        // One primary button whose enabled flag comes from the argument; the second test passes
        // false.
        JSONArray buttons = new JSONArray().put(new JSONObject().put("id", "approve").put("title", "Approve").put("enabled", enabled).put("primary", true));
        req.putData("steps", new JSONArray().put(new JSONObject().put("title", "Buyer").put("email", "hex@acme.example").put("buttons", buttons)));
        // Asserting success here stops the helper before it collects transactions from a failed
        // create.
        assertTrue(AccountProvider.getBinderSdk().execute(req, null).isSuccess());
        ArrayMap<Transaction, BaseItem.Participant> steps = new ArrayMap<>();
        // Scans every transaction the provider holds and keeps only those on this test's board,
        // keyed to the step at index 0, the only step the request defines.
        for (Transaction transaction : SessionManager.getInstance().getUserTransactionProvider().getTransactions()) {
            if (transaction.getBoardId().equals(binder.getBoardId())) {
                steps.put(transaction, transaction.getSteps().get(0));
            }
        }
        return steps;
    }

    /** The actions posted to the callback for this binder, once there are as many as expected (or after 2 s). */
    private int posts(int expected) throws InterruptedException {
        // Polls at most 40 times at 50 ms each, which is the 2 s limit. count restarts at zero
        // each pass because getReceived is iterated whole every time. The loop stops once count
        // reaches expected, and the real count is returned even when it falls short, so the
        // caller's assertEquals reports the actual number.
        int count = 0;
        for (int i = 0; i < 40 && count < expected; i++) {
            Thread.sleep(50);
            count = 0;
            for (JSONObject action : CallbackHost.getReceived()) {
                if (binder.getBoardId().equals(action.optString("binder_id"))) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void processingPostsThePrimaryActionAndCompletesMyStep() throws Exception {
        ArrayMap<Transaction, BaseItem.Participant> steps = myStep(true);
        DashboardActivity screen = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Lets the activity's queued main-thread work finish before the open-count view is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView open = screen.findViewById(R.id.tv_count_1);
        assertEquals("1", open.getText().toString());
        TransactionProcessor.getInstance().processTransactions(steps);
        // Runs the processor's posted main-thread work so the assertions below see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posts(1));
        assertTrue(steps.valueAt(0).isCompleted());
        assertTrue(steps.keyAt(0).isFinished());
        assertEquals("0", ((TextView) screen.findViewById(R.id.tv_count_1)).getText().toString());
    }

    @Test
    public void aStepTheServerDoesNotTakeFailsAndTryAgainSendsItAgain() throws Exception {
        DashboardActivity screen = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The step's only button is created disabled, so processing this step is expected to fail.
        TransactionProcessor.getInstance().processTransactions(myStep(false));
        // Advances Robolectric's clock by 1500 ms while running due tasks, so delayed work from
        // processing has time to complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TextView info = screen.findViewById(R.id.tv_process_info);
        // The format arguments 1 and 1 give the failure text for one step out of one.
        assertEquals(screen.getString(R.string.Failed_processing_out_of, 1, 1), info.getText().toString());
        View tryAgain = screen.findViewById(R.id.tv_try_again);
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        // The action is still posted once even though the step is not completed.
        assertEquals(1, posts(1));
        tryAgain.performClick();
        // After the click, the info line returns to the in-progress text and a second action for
        // the same binder is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.Processing_transactions), info.getText().toString());
        assertEquals(2, posts(2));
        // The processor is a shared singleton, so it is cleaned up here rather than left for the
        // next test.
        TransactionProcessor.getInstance().cleanup();
    }
}
