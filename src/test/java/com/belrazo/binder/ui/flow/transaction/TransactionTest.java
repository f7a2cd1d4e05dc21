/*
 * Creates a fresh binder holding one transaction, opens it the way the app opens a transaction
 * chat, then approves the only step. The @Before step logs in, creates the binder and issues a
 * CREATE_TRANSACTION request through the SDK. That request holds one step assigned by email to the
 * same account, with Approve and Reject buttons. The test clicks Approve, polls CallbackHost for
 * the action posted for this binder, and checks its button id and assignee. It then reloads the
 * binder's transactions to see the step completed and the button disabled. The find helper
 * searches the step layout recursively for a button by its title.
 */
package com.belrazo.binder.ui.flow.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.isdk.CallbackHost;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.UUID;

/** A transaction's details, opened as the app opens a transaction chat, and acting on its step. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class TransactionTest {
    private UserBinder binder;

    @Before
    public void logInWithATransaction() throws Exception {
        MyProfileInteractorImpl.getInstance().release();
        final Object[] got = new Object[1];
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
            public void onCompleted(Void result) { }
            public void onError(int errorCode, String message) { }
        });
        // A new binder per run gives a board id that only this test's posted action can carry.
        new UserBindersInteractorImpl().createBinder("Travel", new Callback<UserBinder>() {
            public void onCompleted(UserBinder result) { got[0] = result; }
            public void onError(int errorCode, String message) { }
        });
        binder = (UserBinder) got[0];
        // an integration makes the transaction, with one step for ann
        ApiRequest req = new ApiRequest("CREATE_TRANSACTION");
        // Every request gets a random id, so repeated runs never reuse one.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getBoardId());
        req.putData("title", "Approve travel");
        // Both buttons start enabled, and only Approve is marked primary.
        JSONArray buttons = new JSONArray()
                .put(new JSONObject().put("id", "approve").put("title", "Approve").put("enabled", true).put("primary", true))
                .put(new JSONObject().put("id", "reject").put("title", "Reject").put("enabled", true));
        // The step's email is the logged-in account, which is why its Approve button is expected
        // to be enabled.
        req.putData("steps", new JSONArray().put(new JSONObject().put("title", "Manager").put("email", "ann@acme.example").put("buttons", buttons)));
        JsonResponse resp = AccountProvider.getBinderSdk().execute(req, null);
        // Setup stops here unless the SDK accepts the request.
        assertTrue(resp.isSuccess());
    }

    @Test
    public void actingOnMyStepPostsToTheCallbackAndCompletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opening the chat starts the stack activity through the application, and the test builds
        // it from that intent.
        MepClientInternal.openChat(binder.getBoardId(), 0, false, null);
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup steps = screen.findViewById(R.id.layout_transaction_steps);
        Button approve = find(steps, "Approve");
        assertTrue(approve.isEnabled());
        approve.performClick();

        JSONObject posted = null;
        // The callback post arrives asynchronously, so the loop checks up to 100 times with 50 ms
        // sleeps, about five seconds. It stops after the first pass that finds an action for this
        // binder.
        for (int i = 0; i < 100 && posted == null; i++) {
            for (JSONObject action : CallbackHost.getReceived()) {
                if (binder.getBoardId().equals(action.optString("binder_id"))) {
                    posted = action;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull(posted);
        assertEquals("approve", posted.getString("button_id"));
        // The posted assignee must be the current user's id.
        assertEquals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), posted.getJSONObject("assignee").getString("user_id"));
        // Transactions are read after the click, so completion and the finished flag reflect the
        // action just taken.
        List<Transaction> transactions = binder.retrieveTransactions();
        BaseItem.Participant step = transactions.get(0).getSteps().get(0);
        assertTrue(step.isCompleted());
        assertTrue(transactions.get(0).isFinished());
        // The button is looked up again so the layout's current Approve button is the one checked.
        assertFalse(find(steps, "Approve").isEnabled());
    }

    /**
     * A depth-first search over the views that returns the first Button whose text equals the
     * title exactly. It returns null when nothing matches.
     */
    private static Button find(ViewGroup group, String title) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && title.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = find((ViewGroup) child, title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
