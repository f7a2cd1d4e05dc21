/*
 * Posts transaction step actions as JSON to each transaction's callback URL, tracks their outcomes
 * as one batch, and reports progress to registered ProcessListeners. processTransactions,
 * processAction and retryFailed put ProcessingAction entries into pendingActions and call
 * sendRequest. sendRequest posts the request and schedules a per-action timeout on TimeoutHandler;
 * failures and timeouts set timedOut, which leads to notifyProgress. While a batch runs, an
 * EntityListener on the user transaction provider reacts to updates and deletions. Steps without a
 * callback URL go to the SDK transaction button listener instead, and cleanup, registered with the
 * provider through addCleanable, drops all state and the singleton.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.core.EntityListener;
import com.belrazo.core.SessionManager;
import com.belrazo.core.UserTransactionProvider;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionProcessor implements UserTransactionProvider.Cleanable {
    private static final String TAG = "TransactionProcessor";

    /**
     * Entries of the current batch. They stay until notifyProgress finds every one done, or until
     * retryFailed drops done ones, onDeleted removes them, or cleanup runs. Duplicates are found
     * through ProcessingAction.equals, not through the set itself.
     */
    private final Set<ProcessingAction> pendingActions = new android.support.v4.util.ArraySet<>();
    private final android.support.v4.util.ArraySet<ProcessListener> listeners = new android.support.v4.util.ArraySet<>();
    /**
     * Created with no looper argument, so it runs on the looper of the thread that first calls
     * getInstance. Timeout and MSG_NOTIFY handling therefore happen there, not on network threads.
     */
    private final TimeoutHandler timeoutHandler = new TimeoutHandler();
    private final UserTransactionProvider dataSource;
    /**
     * Set to true whenever a batch is sent, and recomputed by notifyProgress. It stays true while
     * total exceeds done plus failed. It decides whether new calls clear stale entries and whether
     * update and delete events report progress.
     */
    private boolean processing = false;
    private static volatile TransactionProcessor instance;

    /**
     * Registering as a Cleanable at creation lets the provider reset this processor through
     * cleanup.
     */
    private TransactionProcessor() {
        dataSource = SessionManager.getInstance().getUserTransactionProvider();
        dataSource.addCleanable(this);
    }

    /**
     * Creates the instance lazily. Because cleanup sets instance to null, the next call builds a
     * new processor that registers with the provider again.
     */
    public static TransactionProcessor getInstance() {
        if (instance == null) {
            instance = new TransactionProcessor();
        }
        return instance;
    }

    @SuppressLint("HandlerLeak")
    private class TimeoutHandler extends Handler {

        /**
         * A MSG_NOTIFY message only refreshes progress. Any other message is an action id
         * scheduled by sendRequest. It marks as timed out only the action with that id, if it is
         * neither done nor failed, then reports progress once.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ProcessingAction.MSG_NOTIFY) {
                notifyProgress();
                return;
            }
            for (ProcessingAction action : pendingActions) {
                if (action.id != msg.what || action.isDone() || action.isFailed()) {
                    continue;
                }
                Log.d(TAG, "Processing timeout: {}", action);
                action.timedOut = true;
                notifyProgress();
                return;
            }
            // Reached when no in-flight entry has this id, for example because the action already
            // completed or failed, or was removed.
            super.handleMessage(msg);
        }
    }

    /**
     * A step needs no action if the whole item is finished, or if the step state is anything other
     * than 0. Only unfinished items whose step is at state 0 are acted on, in sending, in response
     * handling and in update events.
     */
    private boolean isSkippable(BaseItem item, BaseItem.Participant step) {
        if (item.isFinished()) {
            // finished transaction, return immediately
            return true;
        }

        // non-currently involved step, skip it
        int state = step.getState();
        return state != 0;
    }

    /**
     * Example: total 3, done 2, failed 1 gives processing false, because 3 > 2 + 1 is false. Since
     * done is not total, the entries stay, so retryFailed can resend the failed one. With total 3
     * and done 3, the set is cleared and the provider listener removed, but the final counts are
     * still reported.
     */
    private void notifyProgress() {
        if (pendingActions.isEmpty()) {
            return;
        }

        int[] stats = getProgressCounts();
        processing = (stats[0] > stats[1] + stats[2]);
        if (stats[0] == stats[1]) {
            pendingActions.clear();
            dataSource.removeListener(transactionListener);
        }

        Log.d(TAG, "notifyProcessResult, total={}, done={}, failure={}",
                stats[0], stats[1], stats[2]);
        for (ProcessListener listener : listeners) {
            listener.onProgress(stats[0], stats[1], stats[2]);
        }
    }

    private static String describeAction(BaseItem item, BaseItem.Participant step,
                                         BaseItem.Action action) {
        return "ProcessingAction{" +
                "binder=" + item.getBoardId() +
                ", id=" + item.getTransactionId() +
                ", step=" + step.getStepId() +
                ", action=" + action.id +
                '}';
    }

    /**
     * Hands the action to the SDK transaction button listener, with the transaction and step ids
     * turned into strings and with the callback URL and timeout. With no listener registered, the
     * action is logged and dropped. Nothing is added to pendingActions, so no progress is reported
     * for it.
     */
    private void notifySdk(String binderId, BaseItem item, BaseItem.Participant step,
                           BaseItem.Action action) {

        ActionListener<TransactionData> listener =
                ChatClientDelegateImpl.getInstance().getOnTransactionButtonListener();
        if (listener == null) {
            Log.w(TAG, "handleSDK(): no transaction callback!");
            return;
        }
        TransactionData data = new TransactionData(binderId, String.valueOf(item.getTransactionId()), String.valueOf(step.getStepId()),
                action.id, action.payload, item.getCallbackUrl(), item.getTimeout());
        listener.onAction(null, data);
    }

    /**
     * Reports through callback whether binder bodyId holds a transaction whose id, as a string,
     * equals flowId. The binder is loaded first. A null binder gives false, and a transaction
     * binder is checked through its own transactions. Any other binder is subscribed through
     * BinderInteractor3, and its transactions are checked once loaded.
     */
    public static void checkTransactionAssigned(String bodyId, String flowId,
                                                final Callback<Boolean> callback) {
        Callback binderCallback = new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (binder == null) {
                    callback.onCompleted(false);
                } else if (binder.isTransaction()) {
                    List<? extends BaseItem> flows = binder.retrieveTransactions();
                    callback.onCompleted(containsTransactionId(flows));
                } else {
                    checkViaInteractor();
                }
            }

            // The listener is set before subscribing so load events reach it. Each terminal
            // branch, whether a result, an error or an unavailable binder, calls cleanup on the
            // interactor before reporting.
            private void checkViaInteractor() {
                BinderInteractorContract interactor = new BinderInteractor3();
                Callback transactionCallback = new Callback<List<BaseItem>>() {
                    @Override
                    public void onCompleted(List<BaseItem> items) {
                        boolean found = containsTransactionId(items);
                        interactor.cleanup();
                        callback.onCompleted(found);
                    }

                    @Override
                    public void onError(int errCode, String msg) {
                        interactor.cleanup();
                        if (callback != null) {
                            callback.onError(errCode, msg);
                        }
                    }
                };
                interactor.setListener(new BinderInteractorContract.OnBinderListener() {
                    @Override
                    public void onBinderLoaded(boolean isRelevant) {
                        interactor.subscribeTransactions(transactionCallback);
                    }

                    @Override
                    public void onSubscribeFailed(int eCode, String errDesc) {
                        interactor.cleanup();
                        onError(eCode, errDesc);
                    }

                    @Override
                    public void onBinderUnavailable(int eCode, String errDesc) {
                        interactor.cleanup();
                        onError(eCode, errDesc);
                    }
                });
                interactor.setBinderIdAndSubscribe(bodyId, null);
            }

            // flowId is a String, so each transaction id is compared by its string form; for
            // example, id 42 matches "42". An empty list gives false.
            private boolean containsTransactionId(List<? extends BaseItem> items) {
                for (BaseItem item : items) {
                    if (String.valueOf(item.getTransactionId()).equals(flowId)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onError(int errCode, String msg) {
                if (callback != null) {
                    callback.onError(errCode, msg);
                }
            }
        };
        new UserBindersInteractorImpl().getBinder(bodyId, binderCallback);
    }

    /**
     * The body always carries the binder, transaction, step and button ids and the payload. An
     * assignee object is added only when the step has an assignee, holding only its non-empty
     * fields, so it can be an empty object. A JSONException is logged and gives null, which
     * callers treat as a failure.
     */
    private static String buildJsonBody(BaseItem item, BaseItem.Participant step,
                                        BaseItem.Action action) {
        JSONObject json = new JSONObject();
        try {
            json.put("binder_id", item.getBoardId());
            json.put("transaction_id", String.valueOf(item.getTransactionId()));
            json.put("step_id", String.valueOf(step.getStepId()));
            json.put("button_id", action.id);
            json.put("payload", action.payload);

            UserEntity2 assignee = step.getAssignee();
            if (assignee != null) {
                JSONObject assigneeJson = new JSONObject();
                String userId = assignee.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    assigneeJson.put("user_id", userId);
                }
                String email = assignee.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    assigneeJson.put("email", email);
                }
                String externalId = assignee.getUniqueId();
                if (!TextUtils.isEmpty(externalId)) {
                    assigneeJson.put("unique_id", externalId);
                }
                json.put("assignee", assigneeJson);
            }
            return json.toString();
        } catch (JSONException e) {
           Log.i(TAG, "Failed to composite Json body for " +
                   describeAction(item, step, action), e);
        }
        return null;
    }

    /**
     * An empty URL returns at once, leaving the action's state and timeout untouched. Otherwise
     * timedOut is cleared first, so a retried action counts as in flight again until a new failure
     * or timeout.
     */
    private void sendRequest(ProcessingAction action) {
        String url = action.transaction.getCallbackUrl();
        if (TextUtils.isEmpty(url)) {
            // empty URL, return directly
            return;
        }
        action.timedOut = false;

        String json = buildJsonBody(action.transaction, action.step, action.action);
        if (json == null) {
            markFailed(action);
            return;
        }

        // The same millisecond value sets the OkHttp connect timeout and, further down, the delay
        // of this action's timeout message.
        long timeout = action.transaction.getTimeout();
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "send request for " + action.toString() +
                        " caught exception, {}", e);
                if (isSkippable(action.transaction, action.step)) {
                    return;
                }
                markFailed(action);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "send request for {}, receive response({})", action.toString(), response);
                // A response for a step that no longer needs action is ignored; the body is closed
                // so OkHttp can release the connection.
                if (isSkippable(action.transaction, action.step)) {
                    response.body().close();
                    return;
                }
                if (response.code() != 200) {
                    response.body().close();
                    markFailed(action);
                    return;
                }
                // A 200 response still counts as failed when it holds an "error" object and no
                // non-empty "message", or when the body is not valid JSON. Success needs no action
                // here, because isDone reads completion from the transaction data itself.
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject error = json.optJSONObject("error");
                    if (error != null && TextUtils.isEmpty(json.optString("message", ""))) {
                        markFailed(action);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "send request for " + action.toString() +
                            ", parse response caught exception.", e);
                    markFailed(action);
                }
            }
        });
        // The step is submitted right after the request is queued, without waiting for the
        // response. The timeout is scheduled only if the step still needs action and the action
        // has not already failed. Its message's what is the action id.
        action.transaction.submitStep(action.step, null);
        if (!isSkippable(action.transaction, action.step) && !action.isFailed()) {
            timeoutHandler.sendEmptyMessageDelayed(action.id, timeout);
        }
    }

    /**
     * Posts the same JSON as sendRequest but without tracking. It adds no pendingActions entry,
     * schedules no timeout and does not call submitStep. Failures reach only the given listener,
     * as onProgress(1, 0, 1), and success produces no callback. processAction passes null, so its
     * failures here are only logged.
     */
    public void sendDirectRequest(BaseItem item, BaseItem.Participant step, BaseItem.Action action,
                                  ProcessListener listener) {
        String url = item.getCallbackUrl();
        if (TextUtils.isEmpty(url)) {
            // empty URL, return directly
            return;
        }

        String json = buildJsonBody(item, step, action);
        if (json == null) {
            notifyFailure(listener);
            return;
        }

        long timeout = item.getTimeout();
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "send request for " + describeAction(item, step, action) +
                        " caught exception, {}", e);
                if (isSkippable(item, step)) {
                    return;
                }
                notifyFailure(listener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "send request for {}, receive response({})",
                        describeAction(item, step, action), response);
                if (isSkippable(item, step)) {
                    response.body().close();
                    return;
                }
                if (response.code() != 200) {
                    response.body().close();
                    notifyFailure(listener);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject error = json.optJSONObject("error");
                    if (error != null && TextUtils.isEmpty(json.optString("message", ""))) {
                        notifyFailure(listener);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "send request for " + describeAction(item, step, action) +
                            ", parse response caught exception.", e);
                    notifyFailure(listener);
                }
            }
        });
    }

    private void notifyFailure(ProcessListener listener) {
        if (listener != null) {
            listener.onProgress(1, 0, 1);
        }
    }

    /**
     * isFailed reads timedOut. Any queued MSG_NOTIFY is removed before a new one is sent, so a
     * burst of failures from network threads becomes one progress report on the handler's thread.
     */
    private void markFailed(ProcessingAction action) {
        action.timedOut = true;
        timeoutHandler.removeMessages(ProcessingAction.MSG_NOTIFY);
        timeoutHandler.sendEmptyMessage(ProcessingAction.MSG_NOTIFY);
    }

    public void addListener(ProcessListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProcessListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each pending action's timeout message is cancelled before the set is cleared, since the ids
     * are no longer reachable afterwards. Setting instance to null makes the next getInstance
     * start fresh.
     */
    @Override
    public void cleanup() {
        for (ProcessingAction action : pendingActions) {
            timeoutHandler.removeMessages(action.id);
        }

        pendingActions.clear();
        listeners.clear();
        dataSource.removeListener(transactionListener);
        dataSource.removeCleanable(this);
        processing = false;
        instance = null;
    }

    public interface ProcessListener {

        void onProgress(int total, int done, int failed);
    }

    /**
     * Returns {total, done, failed}. Done is checked first, so an action counts once even if both
     * hold; actions that are neither appear only in total. For example, 4 entries with 1 done and
     * 1 failed give {4, 1, 1}.
     */
    public int[] getProgressCounts() {
        int done = 0;
        int failed = 0;
        for (ProcessingAction action : pendingActions) {
            if (action.isDone()) {
                ++done;
            } else if(action.isFailed()){
                ++failed;
            }
        }
        return new int[]{pendingActions.size(), done, failed};
    }

    /**
     * Matches only in-flight entries, by board id, transaction id and step id, regardless of which
     * action was chosen.
     */
    public boolean hasPendingAction(BaseItem item, BaseItem.Participant step) {
        for (ProcessingAction action : pendingActions) {
            if (action.isDone() || action.isFailed()) {
                continue;
            }
            if (action.transaction.getBoardId().equals(item.getBoardId()) &&
                    action.transaction.getTransactionId() == item.getTransactionId()
                    && action.step.getStepId() == step.getStepId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ties one transaction, step and action to a unique int id, which serves as the what of its
     * timeout message.
     */
    public static class ProcessingAction {
        /**
         * Ids start at 1000 and count upward, which keeps them apart from MSG_NOTIFY (1) in
         * TimeoutHandler.
         */
        private static int MSG_NOTIFY = 1;
        private static int idCounter = 1000;

        private final Transaction transaction;
        private final BaseItem.Participant step;
        private final BaseItem.Action action;
        private boolean timedOut = false;
        private final int id;

        ProcessingAction(Transaction transaction, BaseItem.Participant step,
                         BaseItem.Action action) {
            this.transaction = transaction;
            this.step = step;
            this.action = action;
            this.id = idCounter++;
        }

        public boolean isDone() {
            return (this.transaction.isFinished() || this.step.isCompleted());
        }

        /**
         * Counts as failed only while the transaction is unfinished, the step is still at state 0
         * and timedOut is set. A step that moves on after a timeout stops counting as failed.
         */
        public boolean isFailed() {
            if (this.transaction.isFinished()) {
                return false; // transaction finished
            }
            if (this.step.getState() != 0) {
                return false; // the step is not in the current state
            }
            return timedOut;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null ||ProcessingAction.class !=  o.getClass()) {
                return false;
            }

            ProcessingAction that = (ProcessingAction) o;
            return Objects.equals(this.transaction, that.transaction)
                    && this.step.getStepId() == that.step.getStepId()
                    && Objects.equals(this.action.id, that.action.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(transaction, step, action);
        }

        @Override
        public java.lang.String toString() {
            return describeAction(transaction, step, action);
        }
    }

    /**
     * Added to the provider when a batch is sent, and removed when all entries are done or on
     * cleanup.
     */
    private final EntityListener<Transaction> transactionListener = new EntityListener<Transaction>() {
        @Override
        public void onCreated(Collection<Transaction> collection) {
            // do nothing
        }

        // Runs only while a batch is processing. For each pending action whose transaction is in
        // the update, its timeout is cancelled if the step no longer needs action. If any pending
        // action matched, progress is reported once.
        @Override
        public void onUpdated(Collection<Transaction> transactions) {
            if (pendingActions.isEmpty()) {
                return;
            }
            if (!processing) {
                return;
            }

            boolean completed = false;
            for (ProcessingAction action : pendingActions) {
                for (Transaction transaction : transactions) {
                    if (transaction.equals(action.transaction)) {
                        if (isSkippable(action.transaction, action.step)) {
                            timeoutHandler.removeMessages(action.id);
                        }
                        completed = true;
                        break;
                    }
                }
            }

            if (completed) {
                Log.d(TAG, "Processing, update event received.");
                notifyProgress();
            }
        }

        // Drops pending actions whose transaction was deleted, even when no batch is running.
        // Progress is reported only if something was removed and processing is true.
        @Override
        public void onDeleted(Collection<Transaction>  transactions) {
            if (pendingActions.isEmpty()) {
                return;
            }

            boolean deleted = false;
            Iterator<ProcessingAction> iterator = pendingActions.iterator();
            while (iterator.hasNext()) {
                ProcessingAction action = iterator.next();
                for (Transaction transaction : transactions) {
                    if (transaction.equals(action.transaction)) {
                        iterator.remove();
                        deleted = true;
                        break;
                    }
                }
            }

            if (deleted && processing) {
                Log.d(TAG, "Processing, delete event received.");
                notifyProgress();
            }
        }
    };

    /**
     * Process(submit) transaction status, this would
     *  + check all steps for all the transaction
     *  + enqueue the "primary" action for the steps that are still in the current state
     */
    public void processTransactions(android.support.v4.util.ArrayMap<Transaction, BaseItem.Participant> transactionSteps) {
        Log.d(TAG, "Process, size={}", transactionSteps.size());
        // With no batch running, leftover entries from the last batch, such as earlier failures,
        // are discarded. Otherwise new actions join the running batch and are counted with it.
        if (!processing) {
            pendingActions.clear();
        }

        List<ProcessingAction> actions = new ArrayList<>();
        for (Map.Entry<Transaction, BaseItem.Participant> entry : transactionSteps.entrySet()) {
            Transaction transaction = entry.getKey();
            BaseItem.Participant step = entry.getValue();

            if (isSkippable(transaction, step)) {
                continue;
            }

            // Only the first action marked primary is used; a step with none is logged and
            // skipped.
            BaseItem.Action primary = null;
            for (BaseItem.Action action : step.getActions()) {
                if (action.primary) {
                    primary = action; // assume there is one primary action only
                    break;
                }
            }
            if (primary == null) {
                Log.w(TAG, "Bulk process: malformed step({}) - " +
                        "No primary action found from transaction(binder={}, id={}).",
                        step.getStepId(), transaction.getBoardId(), transaction.getTransactionId());
                continue;
            }
            // use SDK callback when there is no callback URL
            if (TextUtils.isEmpty(transaction.getCallbackUrl())) {
                notifySdk(transaction.getBoardId(), transaction, step, primary);
                continue;
            }

            // If an equal entry already exists for this transaction, step and primary action, that
            // entry is resent rather than added again. It keeps its id and is counted once in
            // total.
            ProcessingAction pendingAction = new ProcessingAction(transaction, step, primary);
            ProcessingAction matchedPending = null;
            for (ProcessingAction pendingItem : pendingActions) {
                if (pendingItem.equals(pendingAction)) {
                    matchedPending = pendingItem;
                    break;
                }
            }
            if (matchedPending == null) {
                actions.add(pendingAction);
                pendingActions.add(pendingAction);
            } else {
                actions.add(matchedPending);
            }
        }

        // With nothing to send, the method does not add the listener, leaves processing as it was
        // and reports no progress.
        if (actions.isEmpty()) {
            return;
        }

        // The listener is added and processing set before sending, so update events that arrive
        // while the requests run are handled.
        dataSource.addListener(transactionListener);
        processing = true;
        for (ProcessingAction action : actions) {
            sendRequest(action);
        }
        notifyProgress();
    }

    /**
     * Process(submit) an action against the transaction status for given binder.
     */
    public void processAction(BaseItem item, BaseItem.Participant step, BaseItem.Action commitAction) {
        Log.d(TAG, "Process, step(binder={}, transaction={}, step={}, action={})",
                item.getBoardId(), item.getTransactionId(), step.getStepId(), commitAction.id);
        // Items with status 200 go straight to sendDirectRequest with no listener. This skips the
        // batch, the lookup below and the Transaction type check.
        if (item.getStatus() == 200) {
            sendDirectRequest(item, step, commitAction, null);
            return;
        }
        if (!processing) {
            pendingActions.clear();
        }

        // The item must not be a Transaction; the method looks up the provider's own Transaction,
        // step and action that correspond to it.
        if (item instanceof Transaction) {
            throw new IllegalArgumentException("Parameter should NOT be UserBinderTransaction!");
        }
        if (isSkippable(item, step)) {
            return;
        }
        // use SDK callback when there is no callback URL
        if (TextUtils.isEmpty(item.getCallbackUrl())) {
            notifySdk(item.getBoardId(), item, step, commitAction);
            return;
        }

        // find "likely" UserBinderTransaction
        Transaction userTransaction = null;
        // Takes the first provider transaction on the same board; the transaction id is not
        // compared.
        for (Transaction item2 : dataSource.getTransactions()) {
            if (item2.getBoardId().equals(item.getBoardId())) {
                userTransaction = item2;
                break;
            }
        }
        if (userTransaction == null) {
            Log.w(TAG, "Process: No corresponding user transaction(binder={}, id={}) found.",
                    item.getBoardId(), item.getTransactionId());
            return;
        }

        // get step based on 'stepId'
        BaseItem.Participant userStep = null;
        for (BaseItem.Participant candidate : userTransaction.getSteps()) {
            if (candidate.getStepId() == step.getStepId()) {
                userStep = candidate;
                break;
            }
        }
        if (userStep == null) {
            Log.w(TAG, "Process: No corresponding step({}) found from transaction(binder={}, id={})",
                    step.getStepId(), item.getBoardId(), item.getTransactionId());
            return;
        }

        // get corresponding action based on 'action-id'
        BaseItem.Action userAction = null;
        for (BaseItem.Action action2 : userStep.getActions()) {
            if (action2.id.equals(commitAction.id)) {
                userAction = action2;
                break;
            }
        }
        if (userAction == null) {
            Log.w(TAG, "Process: No corresponding action({}) found from step(binder={}, transaction={}, id={}).",
                    commitAction.id, item.getBoardId(), item.getTransactionId(), step.getStepId());
            return;
        }

        List<ProcessingAction> actions = new ArrayList<>(1);
        // create an per-request pending action
        ProcessingAction pendingAction = new ProcessingAction(userTransaction, userStep, userAction);
        for (ProcessingAction pendingItem : pendingActions) {
            if (pendingItem.equals(pendingAction)) {
                actions.add(pendingItem);
                break;
            }
        }
        if (actions.isEmpty()) {
            pendingActions.add(pendingAction);
            actions.add(pendingAction);
        }

        dataSource.addListener(transactionListener);
        processing = true;
        // Only this action is sent, but notifyProgress reports the whole batch, including entries
        // from earlier calls.
        sendRequest(actions.get(0));
        notifyProgress();
    }

    /**
     * Retry all the failure actions
     */
    public void retryFailed() {
        // Done entries are dropped and failed ones collected. Example: entries A done, B and C
        // failed leave B and C in the set; after resending, both have timedOut cleared and
        // progress reads total 2, done 0, failed 0.
        List<ProcessingAction> actions = new ArrayList<>(pendingActions.size());
        Iterator<ProcessingAction> iterator = pendingActions.iterator();
        while (iterator.hasNext()) {
            ProcessingAction action = iterator.next();
            if (action.isDone()) {
                iterator.remove();
                continue;
            }
            if (action.isFailed()) {
                actions.add(action);
            }
        }
        // With no failed entries, nothing is sent and no progress is reported, although done
        // entries have already been removed.
        if (actions.isEmpty()) {
            return;
        }

        dataSource.addListener(transactionListener);
        processing = true;
        for (ProcessingAction action : actions) {
            sendRequest(action);
        }
        notifyProgress();
    }
}
