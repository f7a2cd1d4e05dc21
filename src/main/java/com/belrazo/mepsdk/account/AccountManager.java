/*
 * Manages a set of accounts, each keyed by a domain, on top of the account interactor. It handles
 * adding, deleting, logging out, switching the active base domain and walking the accounts to
 * report their states. Most operations chain asynchronous Callback objects, and several first
 * query the account's org or status, then go on whether that query succeeded or failed. Per-domain
 * session data lives in preferences under two keys, a timed-out flag and a last-active timestamp,
 * which the add, switch and delete flows set or clear. The singleton also holds lastAccount, the
 * listeners, the logged-out dialog and the switch progress task, so every caller shares that
 * state.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.controller.listener.AppListener;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.VerticalButtonDialog;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.binder.ui.util.ProgressTask;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountManager {
    /**
     * Also used as the log tag by the callback classes in this package, such as
     * AddAccountCallback.
     */
    static final String TAG = "AccountManager";
    /**
     * Only logoutAccount sets this to true. In this class only setLoggingOut(false) clears it, so
     * callers must reset it once the logout flow ends.
     */
    private final AtomicBoolean loggingOut = new AtomicBoolean(false);
    /**
     * Fallback session timeout in seconds, used by getSessionExpiredInterval when an account's own
     * timeout is 0. When both are 0 the interval is 0 ms, so isSessionExpired reports any account
     * with a stored timestamp as expired.
     */
    public static long defaultSessionInterval = 0L;
    /**
     * The interactor instance for account operations
     */
    private final AccountInteractor interactor = new AccountInteractorImpl();
    /**
     * Holds the task started by the last online switch so that cancelProgress can cancel it and
     * clear the field.
     */
    ProgressTask progressDialog;

    /**
     * The account whose domain matched the base domain at the last updateCurrentAccount call.
     * removeAccount compares against it to decide whether a logout must switch away.
     */
    private AccountEntity lastAccount;

    /**
     * The dialog from the last showLoggedOutDialogWithDismiss call. A new call dismisses it first
     * if it is still showing, so this class keeps only the newest one on screen.
     */
    private AlertDialog loggedOutDialog;

    /**
     * Listener for handleAllAccountState. It is kept across the recursive calls, which pass null,
     * and cleared once no unprocessed account is left.
     */
    private AccountStateCallback stateListener;
    /**
     * Receives the domain of each account that removeAccount has deleted successfully.
     */
    private OnDomainRemovedListener domainRemovedListener;

    public interface OnDomainRemovedListener {
        void onDomainRemoved(String domain);
    }

    public void setDomainRemovedListener(OnDomainRemovedListener listener) {
        domainRemovedListener = listener;
    }

    /**
     * Outcome of a logout through removeAccount, or of switchToNextAccount.
     */
    public interface AccountActionCallback {
        /**
         * Triggered when the account is logged out and succefully switch to the
         * other account.
         */
        void onSwitched(AccountEntity lastAccount, AccountEntity nextAccount);

        /**
         * Triggered when the account is logged out but no other account exists
         * to switch.
         */
        void onNoAccountLeft(AccountEntity lastAccount);

        /**
         * Called when the removed account was not lastAccount and other accounts remain, so no
         * switch is attempted.
         */
        void onOtherAccountActive(AccountEntity account);

        /**
         * Carries a delete failure or a failure from switching to the next account, such as the
         * codes of switchAccountWithMode.
         */
        void onError(int errorCode, String errorMsg);
    }

    /**
     * Per-account report from handleAllAccountState; processedList holds every account handled so
     * far, including the one reported.
     */
    public interface AccountStateCallback {
        /**
         * Called from handleAllAccountState when a logged-out base-domain account leaves no other
         * account to switch to.
         */
        void onAccountReady(AccountEntity account, List<AccountEntity> processedList);

        /**
         * Called for a logged-out account that is not on the base domain; onOtherAccountActive is
         * also mapped to it.
         */
        void onAccountLoggedOut(AccountEntity account, List<AccountEntity> processedList);

        void onAccountSwitched(AccountEntity newAccount, AccountEntity oldAccount, List<AccountEntity> processedList);

        void onError(int errorCode, String errorMsg);
    }

    public void setLoggingOut(boolean value) {
        loggingOut.set(value);
    }

    public boolean isLoggingOut() {
        return loggingOut.get();
    }

    /**
     * Returns the single instance, created when InstanceHolder is first loaded.
     */
    public static AccountManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Same as showLoggedOutDialogWithDismiss, with no dismiss listener.
     */
    public void showLoggedOutDialog(
            final Context context,
            final AccountEntity account,
            final DialogInterface.OnClickListener onContactSupportClicked,
            final DialogInterface.OnClickListener onDismiss,
            final DialogInterface.OnClickListener onLoginClickListener) {

        showLoggedOutDialogWithDismiss(context, account, onContactSupportClicked, onDismiss, onLoginClickListener, null);
    }

    /**
     * Shows a non-cancelable dialog titled with the account's display name, with Contact Support,
     * Dismiss and Log In buttons wired to the given listeners. account must be non-null because
     * its display name is read unconditionally.
     */
    public void showLoggedOutDialogWithDismiss(
            final Context context,
            final AccountEntity account,
            final DialogInterface.OnClickListener onContactSupportClicked,
            final DialogInterface.OnClickListener onDismiss,
            final DialogInterface.OnClickListener onLoginClickListener,
            final DialogInterface.OnDismissListener onDismissListener) {

        // A still-visible earlier dialog is dismissed before the field is overwritten, so the
        // field always points at the dialog on screen.
        if (loggedOutDialog != null && loggedOutDialog.isShowing()) {
            loggedOutDialog.dismiss();
        }

        String name = account.getDisplayName();
        final VerticalButtonDialog.Builder builder = new VerticalButtonDialog.Builder(context);
        builder.setTitle(context.getString(R.string.Brand_Name_Account_Logged_Out, name));
        builder.setMessage(R.string.Please_log_in_to_continue_Contact_Support_if_you_feel_this_is_in_error);
        builder.setPositiveButton(R.string.Contact_Support, onContactSupportClicked);
        builder.setNegativeButton(R.string.Dismiss, onDismiss);
        builder.setNeutralButton(R.string.Log_In, onLoginClickListener);
        builder.setCancelable(false);
        loggedOutDialog = builder.show();
        // The dismiss listener is attached after show(), on the dialog the builder returned.
        loggedOutDialog.setOnDismissListener(onDismissListener);

    }

    /**
     * Shows a snackbar saying the user has logged out of the account's brand. A null activity or
     * account does nothing.
     */
    public void showLoggedOutMessage(Activity activity, AccountEntity account) {
        if (activity == null || account == null) {
            return;
        }
        View contentView = activity.findViewById(android.R.id.content);
        String brandName = account.getDisplayName();
        String msg = AppResources.getFormattedString(R.string.You_have_logged_out_of_brand_name, brandName);
        ChatViewUtils.showSnackbar(contentView, msg, 0);
    }

    /**
     * Shows a switching snackbar on the activity's content view and returns it so the caller can
     * dismiss it later. Returns null for a null activity.
     */
    public Snackbar showSwitchingSnackbar(Activity activity) {
        if (activity == null) {
            return null;
        }

        View contentView = activity.findViewById(android.R.id.content);

        Snackbar snackbar = ChatViewUtils.createSnackbar(contentView.getContext(), contentView, AppResources.getString(R.string.switching), 0, true);
        snackbar.show();
        return snackbar;
    }

    /**
     * Switches in offline mode, which skips the status query and the progress task.
     */
    public void switchAccount(AccountEntity account, Callback<Void> completeCallback) {
        switchAccountWithMode(account, true, completeCallback);
    }

    /**
     * Makes account's domain the base domain. Errors reach completeCallback as 500 (isMyself() is
     * true), 408 (its timed-out flag is set), 2085 (its status is LOGGED_OUT) or 3000 with a null
     * message (its domain is empty). With offline false the status is refreshed first, and the
     * switch runs after the query whether it succeeded or not.
     */
    public void switchAccountWithMode(AccountEntity account, boolean offline, Callback<Void> completeCallback) {
        Log.d(TAG, "switchAccount(), account={}, offline={}", account, offline);

        if (account.isMyself()) {
            Log.w(TAG, "switchAccount: cannot switch to self!");
            if (completeCallback != null) {
                completeCallback.onError(500, "cannot switch to self");
            }
            return;
        }

        // Checked before any query, so a timed-out account is refused in online mode too.
        if (isSessionTimedOut(account.getDomain())) {
            Log.w(TAG, "switchAccount: session timeout!");
            if (completeCallback != null) {
                completeCallback.onError(408, "session timeout");
            }
            return;
        }

        // Runs after any status refresh, so the LOGGED_OUT check sees whatever status the query
        // left on the account.
        final Runnable completeSwitch = () -> {
            Log.d(TAG, "account state = {}", account.getStatus());
            if (account.getStatus() == AccountEntity.LoginStatus.LOGGED_OUT) {
                if (completeCallback != null) {
                    completeCallback.onError(2085, "this account has been logged out");
                }
                return;
            }
            String baseDomain = account.getDomain();

            Log.d(TAG, "switchAccount: baseDomain={}", baseDomain);
            if (!TextUtils.isEmpty(baseDomain)) {
                Log.d(TAG, "switchAccount: mLastAccount={}", lastAccount);
                // Before leaving the previous account, stamp its last-active time so its expiry
                // counts from this switch. A timed-out previous account is left as is.
                if (lastAccount != null && !isSessionTimedOut(lastAccount.getDomain())) {
                    Log.d(TAG, "switchAccount: not timed out");
                    setLastActiveTimestamp(lastAccount.getDomain(), System.currentTimeMillis());
                }
                Log.v(TAG, "setupDomain(), domain={}", baseDomain);
                // The domain is set up before either completion path runs.
                MeetSdk.setupDomain(baseDomain, null);
                if (offline) {
                    completeAccountSwitch(account, baseDomain, true, completeCallback);
                } else {
                    // Online, the switch work runs in a SwitchAccountTask held by progressDialog,
                    // so cancelProgress can stop it.
                    progressDialog = new ProgressTask();
                    progressDialog.start(new SwitchAccountTask(this, account, baseDomain, completeCallback));
                }
            } else if (completeCallback != null) {
                completeCallback.onError(3000, null);
            }
        };

        // Offline runs the switch at once on the calling thread; online waits for
        // queryAccountStatus to answer.
        if (offline) {
            completeSwitch.run();
        } else {
            account.queryAccountStatus(new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d(TAG, "queryStatus: success");
                    completeSwitch.run();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "queryStatus: errorCode={}, message={}", errorCode, message);
                    completeSwitch.run();
                }
            });
        }
    }

    /**
     * Releases the previous account's session managers, clears the timeout flag and restarts the
     * activity clock for the incoming account. It then persists the domain as the app base domain
     * and refreshes lastAccount, in that order. completeCallback is passed on to the interactor
     * factory call.
     */
    final void completeAccountSwitch(AccountEntity account, String baseDomain, boolean offline, Callback<Void> completeCallback) {
        SessionManager.getInstance().release();
        AccountManager.removeSessionTimeout(account.getDomain());
        AccountManager.setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
        PreferenceHelper.put(AppResources.getAppContext(), "key_pref_app_base_domain", baseDomain);
        getInstance().updateCurrentAccount();
        InteractorFactory.getInstance().getMultiAccountTermReplacement(offline, completeCallback);
    }

    /**
     * Scans the interactor's accounts in order, and the first whose domain equals domain wins. A
     * null domain, or no match, gives null.
     */
    public AccountEntity findAccountByDomain(String domain) {
        List<AccountEntity> list = interactor.getAccounts();
        if (domain != null) {
            for (AccountEntity acc : list) {
                if (Objects.equals(acc.getDomain(), domain)) {
                    return acc;
                }
            }
        }
        return null;
    }

    /**
     * Looks for the first other eligible account, leaving out those for which isMyself() is true,
     * and switches to it. SwitchNextAccountCallback reports onSwitched, onNoAccountLeft or onError
     * to callback.
     */
    public void switchToNextAccount(AccountEntity current, AccountActionCallback callback) {
        if (interactor == null) {
            Log.w(TAG, "switchToNextAccount: invalid interactor instance!");
            return;
        }
        Log.d(TAG, "switchToNextAccount()");

        queryLoggedInAccount(new SwitchNextAccountCallback(this, callback, current), true);
    }

    /**
     * Adds an account from domain and accountId, then notifies the app listener before the caller.
     * Through addAccount, the new account also has its timeout flag cleared, its timestamp set and
     * its org queried before onCompleted arrives here.
     */
    void internalAddAccount(String domain, String accountId, Callback<AccountEntity> callback) {
        Log.d(TAG, "internalAddAccount(), domain={}", domain);

        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.domain = domain;
        info.accountId = accountId;

        addAccount(info, new Callback<AccountEntity>() {
            @Override
            public void onCompleted(AccountEntity account) {
                AppListener listener = MepClientInternal.getAppListener();
                if (listener != null) {
                    listener.onAccountAdded(account.getUser());
                }

                if (callback != null) {
                    callback.onCompleted(account);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "internalAddAccount() onError, errorCode={}, message={}", errorCode, errorMsg);

                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Like internalAddAccount, except accountId goes to phoneNumber when isPhoneNumber is true and
     * to email otherwise, leaving the other null, and userId is set as given.
     */
    void internalAddAccountWithPhone(String domain, String accountId, String userId, boolean isPhoneNumber, Callback<AccountEntity> callback) {
        Log.d(TAG, "internalAddAccount(), domain={}, accountId={}, isPhoneNumber={}", domain, accountId, isPhoneNumber);

        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.domain = domain;
        info.email = isPhoneNumber ? null : accountId;
        info.phoneNumber = isPhoneNumber ? accountId : null;
        info.userId = userId;

        addAccount(info, new Callback<AccountEntity>() {
            @Override
            public void onCompleted(AccountEntity account) {
                AppListener listener = MepClientInternal.getAppListener();
                if (listener != null) {
                    listener.onAccountAdded(account.getUser());
                }

                if (callback != null) {
                    callback.onCompleted(account);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "addAccount() onError, errorCode={}, message={}", errorCode, errorMsg);

                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * A timed-out account is returned as is, without a network query. Callers re-check
     * isSessionTimedOut on the result, so such an account is treated as ineligible without its
     * status being refreshed.
     */
    private void queryIfSessionValid(AccountEntity account, Callback<AccountEntity> callback) {
        if (isSessionTimedOut(account.getDomain())) {
            if (callback != null) {
                callback.onCompleted(account);
            }
        } else {
            queryAccountStatus(account, callback);
        }
    }

    /**
     * Starts an org query for every account and sets lastAccount to the account on the delegate's
     * base domain. If several accounts match, the last one wins; if none matches, lastAccount
     * keeps its old value.
     */
    public void updateCurrentAccount() {
        Log.d(TAG, "updateCurrentAccount()");
        List<AccountEntity> accList = interactor.getAccounts();
        for (AccountEntity acc : accList) {
            acc.queryOrgByAccount(null);
            // Update lastAccount
            if (TextUtils.equals(ChatClientDelegateImpl.getInstance().getBaseDomain(), acc.getDomain())) {
                lastAccount = acc;
            }
        }
    }

    private static class InstanceHolder {
        public static final AccountManager instance = new AccountManager();
    }

    private AccountManager() {

    }

    /**
     * Looks up the account whose domain is MepClientInternal's base domain, or returns null.
     */
    public AccountEntity getCurrentAccount() {
        return findAccountByDomain(MepClientInternal.getBaseDomain());
    }

    /**
     * Returns the account's session timeout in milliseconds, treating the stored value as seconds
     * and falling back to defaultSessionInterval when it is 0. For example, a timeout of 900 gives
     * 900000 ms. A null account gives 0.
     */
    private static long getSessionExpiredInterval(AccountEntity account) {
        if (account == null) {
            Log.w(TAG, "readSessionExpiredConfig: invalid account!");
            return 0L;
        }

        long interval = account.getSessionTimeout();
        if (interval == 0) {
            interval = defaultSessionInterval;
        }
        Log.v(TAG, "readSessionExpiredConfig: interval is {} seconds on {}", interval, account.getDomain());

        return interval * 1000L;
    }

    /**
     * Clears the domain's session_timeout flag. An empty or null domain is ignored.
     */
    public static void removeSessionTimeout(String domain) {
        Log.d(TAG, "removeSessionTimeout: domain={}", domain);
        if (!TextUtils.isEmpty(domain)) {
            PreferenceHelper.remove(AppResources.getAppContext(), String.format("%s.session_timeout", domain));
        }
    }

    /**
     * Sets the flag to true, which makes isSessionTimedOut report the domain as timed out until
     * removeSessionTimeout runs.
     */
    public static void saveSessionTimeout(String domain) {
        Log.d(TAG, "saveSessionTimeout: domain={}", domain);
        if (!TextUtils.isEmpty(domain)) {
            PreferenceHelper.put(AppResources.getAppContext(), String.format("%s.session_timeout", domain), Boolean.TRUE);
        }
    }

    /**
     * Stores now under the domain's last_active_ts key; callers here pass
     * System.currentTimeMillis().
     */
    public static void setLastActiveTimestamp(String domain, long now) {
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "setLastActiveTimestamp: invalid domain");
            return;
        }
        Log.d(TAG, "setLastActiveTimestamp: account={}, lastActiveTs={}", domain, now);

        PreferenceHelper.put(AppResources.getAppContext(), String.format("%s.last_active_ts", domain), now);
    }

    /**
     * Reads the stored last-active time in milliseconds. It returns 0 for a null or LOGGED_OUT
     * account and for a domain with nothing stored. When the account is on the current base domain
     * and the app is in the foreground, the time is first refreshed to now, so the visible account
     * reads as just active.
     */
    public static long getLastActiveTimestamp(AccountEntity account) {

        if (account == null) {
            Log.w(TAG, "getLastActiveTimestamp: invalid account!");
            return 0L;
        }

        if (account.getStatus() == AccountEntity.LoginStatus.LOGGED_OUT) {
            Log.d(TAG, "getLastActiveTimestamp: user logged out");
            return 0;
        }

        if (TextUtils.equals(account.getDomain(), ChatClientDelegateImpl.getInstance().getBaseDomain())
                && AppResources.getInstance().isInForeground()) {
            setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
        }

        // The stored value must be a Long; the 0L default covers a missing key.
        long lastActiveTs = (Long) PreferenceHelper.get(AppResources.getAppContext(), String.format("%s.last_active_ts", account.getDomain()), 0L);

        Log.d(TAG, "getLastActiveTimestamp: account={}, lastActiveTs={}", account.getDomain(), lastActiveTs);

        return lastActiveTs;
    }

    /**
     * Reads the boolean flag, which is false when absent.
     */
    public static boolean isSessionTimedOut(String domain) {
        Log.d(TAG, "isSessionTimedOut: domain={}", domain);
        boolean timeout = (Boolean) PreferenceHelper.get(AppResources.getAppContext(), String.format("%s.session_timeout", domain), Boolean.FALSE);
        Log.d(TAG, "isSessionTimedOut: ret={}", timeout);
        return timeout;
    }

    /**
     * An account is expired when the time since its last activity reaches the interval. For
     * example, with an 1800-second timeout the interval is 1800000 ms, so a timestamp 1900000 ms
     * old is expired and one 600000 ms old is not. A 0 timestamp (null, logged out or never
     * stamped) is never expired.
     */
    public static boolean isSessionExpired(AccountEntity account) {
        long interval = getSessionExpiredInterval(account);
        long lastActiveTs = getLastActiveTimestamp(account);

        if (lastActiveTs == 0) {
            return false;
        }

        long now = System.currentTimeMillis();

        return now - lastActiveTs >= interval;
    }

    /**
     * Deletes through the interactor. Only on success are both per-domain preference keys removed,
     * so a failed delete keeps the account's session data.
     */
    private void doDeleteAccount(AccountEntity account, Callback<Void> callback) {
        Log.v(TAG, "doDeleteAccount()");
        interactor.deleteAccount(account, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                Log.d(TAG, "deleteAccount() onCompleted");
                removeSessionTimeout(account.getDomain());
                PreferenceHelper.remove(AppResources.getAppContext(), String.format("%s.last_active_ts", account.getDomain()));
                if (callback != null) {
                    callback.onCompleted(v);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "deleteAccount() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Refreshes the account's status and answers with onCompleted(account) even when the query
     * fails. The caller must read account.getStatus(), which after a failure is whatever the
     * account already held.
     */
    public void queryAccountStatus(AccountEntity account, Callback<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), account={}", account);

        account.queryAccountStatus(new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                Log.d(TAG, "queryAccountStatus() onCompleted");

                if (callback != null) {
                    callback.onCompleted(account);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}", errorCode, errorMsg);

                if (callback != null) {
                    callback.onCompleted(account);
                }
            }
        });
    }

    /**
     * Same as queryAccountStatus for the account found by domain. An unknown domain completes at
     * once with null, which the add-status callbacks treat as nothing to delete.
     */
    public void queryAccountStatusByDomain(String domain, Callback<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), domain={}", domain);

        AccountEntity account = findAccountByDomain(domain);
        if (account != null) {
            account.queryAccountStatus(new Callback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.d(TAG, "queryAccountStatus() onCompleted");

                    if (callback != null) {
                        callback.onCompleted(account);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}", errorCode, errorMsg);

                    if (callback != null) {
                        callback.onCompleted(account);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * Deletes account, then picks the outcome. If no accounts are left it calls onNoAccountLeft.
     * If the account was not lastAccount it calls onOtherAccountActive. Otherwise
     * switchToNextAccount picks a successor. isMyself is computed before the delete starts.
     */
    private void removeAccount(AccountEntity account, AccountActionCallback callback) {
        final boolean isMyself = account.equals(lastAccount);

        deleteAccount(account, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                List<AccountEntity> accountList = AccountManager.this.getAccountList();

                Log.v(TAG, "deleteAccount: current account list size={}, isMyself={}", accountList.size(), isMyself);

                if (accountList.size() == 0) {
                    if (callback != null) {
                        callback.onNoAccountLeft(account);
                    }
                } else {
                    if (!isMyself) {
                        if (callback != null) {
                            callback.onOtherAccountActive(account);
                        }
                    } else {
                        AccountManager.this.switchToNextAccount(account, callback);
                    }
                }
                // Notified on every successful delete, after the branch above has run or started.
                if (domainRemovedListener != null) {
                    domainRemovedListener.onDomainRemoved(account.getDomain());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "deleteAccount: errorCode={}, message={}", errorCode, errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Does nothing, and calls no callback, when there is no current account.
     */
    public void logoutCurrentAccount(final AccountActionCallback callback) {
        AccountEntity account = getCurrentAccount();
        if (account != null) {
            logoutAccount(account, callback);
        }
    }

    /**
     * Marks the manager as logging out, then queries the account's org and removes the account
     * whether that query succeeded or not.
     */
    public void logoutAccount(final AccountEntity account, final AccountActionCallback callback) {
        Log.d(TAG, "logoutAccount(), account={}, isMyself={}", account, account.isMyself());

        setLoggingOut(true);

        account.queryOrgByAccount(new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                removeAccount(account, callback);
            }

            @Override
            public void onError(int errorCode, String message) {
                removeAccount(account, callback);
            }
        });
    }

    /**
     * Hands the logout to the interactor with its flag set to true. This does not touch loggingOut
     * or lastAccount.
     */
    public void logoutAccountAndNotify(AccountEntity account, Callback<Void> callback) {
        if (interactor != null) {
            interactor.logoutAccount(account, true, callback);
        } else {
            Log.w(TAG, "logoutAccountWithNotificationEnabled: invalid interactor instance!");
        }
    }

    /**
     * Finds the first account in list order whose timed-out flag is clear, whose status is
     * LOGGED_IN and, when excludeMyself is true, for which isMyself() is false. Accounts are
     * checked one at a time: each next status query starts only when the previous one completes,
     * because the same callback (this) is passed again. For example, with [self, B logged out, C
     * logged in] and excludeMyself true, the result is C. An empty list, or no match, completes
     * with null.
     */
    public void queryLoggedInAccount(Callback<AccountEntity> callback, boolean excludeMyself) {
        final List<AccountEntity> accountList = interactor.getAccounts();
        final Iterator<AccountEntity> iterator = accountList.listIterator();
        Log.d(TAG, "queryLoggedInAccount(), account list size = {}, excludeMe={}", accountList.size(), excludeMyself);
        if (iterator.hasNext()) {
            AccountEntity entity = iterator.next();
            // Each account taken is removed from the list through the iterator, so the iterator
            // alone tracks progress.
            iterator.remove();
            queryIfSessionValid(entity, new Callback<AccountEntity>() {
                @Override
                public void onCompleted(AccountEntity account) {
                    boolean sessionTimeout = isSessionTimedOut(account.getDomain());
                    Log.v(TAG, "queryLoggedInAccount() omCompleted, account={}, state={}, isSessionTimeout={}", account, account.getStatus(), sessionTimeout);
                    if (sessionTimeout || account.getStatus() != AccountEntity.LoginStatus.LOGGED_IN || (excludeMyself && account.isMyself())) {
                        if (iterator.hasNext()) {
                            AccountEntity acc2 = iterator.next();
                            iterator.remove();
                            queryIfSessionValid(acc2, this);
                        } else if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null)
                            callback.onCompleted(account);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * Reports the badge total of the accounts for which isMyself() is false, possibly several
     * times. The first report is the cached sum from getInactiveBadgeTotal. Then, with more than
     * one account, a running total follows each successful status query. For example, with badges
     * 3 and 5 the later reports are 3 then 8, or 5 then 8, by completion order. Failed queries add
     * nothing and report nothing. With one account the second report is 0.
     */
    public void queryTotalInactiveBadgeNumber(Callback<Integer> callback) {
        List<AccountEntity> accountList = getAccountList();

        if (callback != null) {
            int total = getInactiveBadgeTotal(accountList);
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), cacheTotal={}", total);
            callback.onCompleted(total);
        }

        if (accountList != null) {
            final AtomicInteger total = new AtomicInteger(0);
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), accountListSize={}", accountList.size());
            if (accountList.size() > 1) {
                for (final AccountEntity account : accountList) {
                    if (!account.isMyself()) {
                        account.queryAccountStatus(new Callback<Void>() {
                            @Override
                            public void onCompleted(Void v) {
                                total.addAndGet(account.getBadgeNum());
                                Log.v(TAG, "queryTotalInactiveBadgeNumber(), total={}", total.get());
                                if (callback != null) {
                                    callback.onCompleted(total.get());
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                Log.w(TAG, "queryTotalInactiveBadgeNumber() onError, errorCode={}, message={}", errorCode, errorMsg);
                            }
                        });
                    }
                }
            } else {
                if (callback != null) {
                    callback.onCompleted(total.get());
                }
            }
        }
    }

    /**
     * Sums the badge numbers of accounts for which isMyself() is false, but only when there is
     * more than one account. A null or single-account list gives 0 even if isMyself() is false for
     * that account.
     */
    public int getInactiveBadgeTotal(List<AccountEntity> accountList) {
        int total = 0;

        if (accountList != null) {
            if (accountList.size() > 1) {
                for (AccountEntity account : accountList) {
                    if (!account.isMyself()) {
                        total += account.getBadgeNum();
                    }
                }
            }
        }
        return total;
    }

    /**
     * Returns the interactor's list; removeAccount reads it after a delete to count what is left.
     */
    public List<AccountEntity> getAccountList() {
        return interactor.getAccounts();
    }

    public AccountEntity getLastAccount() {
        return lastAccount;
    }

    /**
     * Reports the state of accounts not yet in processedList, starting with the current account if
     * it is unprocessed. Accounts that are timed out or not LOGGED_OUT are added to the list, and
     * the method recurses with a null callback, keeping stateListener. A LOGGED_OUT account ends
     * the walk with one listener call. With nothing left, stateListener is cleared and no listener
     * method runs.
     */
    public void handleAllAccountState(AccountStateCallback callback, List<AccountEntity> processedList) {
        List<AccountEntity> accountList = interactor.getAccounts();
        if (processedList == null) {
            processedList = new ArrayList<>();
        }

        List<AccountEntity> unprocessedList = new ArrayList<>(accountList);
        // removeAll relies on AccountEntity.equals to match accounts already handled.
        unprocessedList.removeAll(processedList);
        Log.d(TAG, "handleAllAccountState(), accountSize={}, processedListSize={}, unprocessListSize={}", accountList.size(), processedList.size(), unprocessedList.size());

        // A non-null callback replaces the stored listener; the recursive calls pass null so it is
        // kept.
        if (callback != null) {
            stateListener = callback;
        }

        if (unprocessedList.size() > 0 && stateListener != null) {
            AccountEntity currentAccount = getCurrentAccount();

            if (currentAccount == null || !unprocessedList.contains(currentAccount)) {
                // Falls back to the first unprocessed account when the current one is missing or
                // already handled.
                currentAccount = unprocessedList.get(0);
            }

            // A copy, so the caller's processedList is left unchanged; the account below is added
            // to it before reporting.
            final List<AccountEntity> list = new ArrayList<>(processedList);
            queryIfSessionValid(currentAccount, new Callback<AccountEntity>() {
                @Override
                public void onCompleted(AccountEntity account) {
                    Log.v(TAG, "handleAllAccountState() queryStatus onCompleted, account={}, state={}", account, account.getStatus());

                    list.add(account);

                    // For example, with A LOGGED_IN and B LOGGED_OUT off the base domain, A is
                    // added, the recursion handles B, and the listener gets onAccountLoggedOut(B,
                    // [A, B]).
                    if (isSessionTimedOut(account.getDomain()) || account.getStatus() != AccountEntity.LoginStatus.LOGGED_OUT) {
                        handleAllAccountState(null, list);
                    } else {
                        // The logged-out account belongs to the current base domain
                        if (isBaseDomainAccount(account)) {
                            // A logged-out base-domain account triggers a switch; onNoAccountLeft
                            // is reported as onAccountReady for the account left.
                            switchToNextAccount(account, new AccountActionCallback() {
                                @Override
                                public void onSwitched(AccountEntity lastAccount, AccountEntity nextAccount) {
                                    stateListener.onAccountSwitched(lastAccount, nextAccount, list);
                                }

                                @Override
                                public void onNoAccountLeft(AccountEntity lastAccount) {
                                    stateListener.onAccountReady(lastAccount, list);
                                }

                                @Override
                                public void onOtherAccountActive(AccountEntity account) {
                                    stateListener.onAccountLoggedOut(account, list);
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    stateListener.onError(errorCode, errorMsg);
                                }
                            });
                        } else {
                            stateListener.onAccountLoggedOut(account, list);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        } else {
            stateListener = null;
        }
    }

    /**
     * Cancels the task of an online switch, if any, and drops the reference, so a second call does
     * nothing.
     */
    public void cancelProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Delete the specified account from valid account list.
     *
     * @param account  The account
     * @param callback The callback
     */
    public void deleteAccount(AccountEntity account, Callback<Void> callback) {
        Log.d(TAG, "deleteAccount(), account={}", account);

        // A null account returns without calling callback.
        if (account == null) {
            Log.w(TAG, "deleteAccount() account is invalid.");
            return;
        }

        // The org query runs first, and the delete proceeds on success and on error alike.
        account.queryOrgByAccount(new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                doDeleteAccount(account, callback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                doDeleteAccount(account, callback);
            }
        });
    }

    /**
     * The interactor's result goes through AddAccountCallback, which clears the timeout flag,
     * stamps the last-active time and queries the org before callback hears of success.
     */
    public void addAccount(AccountEntity.AccountInfo info, Callback<AccountEntity> callback) {
        Log.d(TAG, "addAccount()");

        interactor.addAccount(info, new AddAccountCallback(this, callback));
    }

    public void addAccountWithId(String domain, String accountId, Callback<AccountEntity> callback) {
        // Always ends in internalAddAccount. An existing entry for the domain that is logged out
        // is deleted first.
        AccountEntity account = getInstance().findAccountByDomain(domain);
        Log.d(TAG, "addAccount: acct={}", account);
        if (account != null) {
            getInstance().queryAccountStatusByDomain(domain, new AddAccountStatusCallback(this, domain, accountId, callback));
        } else {
            internalAddAccount(domain, accountId, callback);
        }
    }

    /**
     * Phone-or-email variant of addAccountWithId. An existing LOGGED_OUT entry for the domain is
     * deleted first; any other case adds directly through internalAddAccountWithPhone.
     */
    public void addAccountWithPhone(String domain, String accountId, String userId, boolean isPhoneNumber, Callback<AccountEntity> callback) {
        AccountEntity account = getInstance().findAccountByDomain(domain);
        Log.d(TAG, "addAccount: acct={}", account);
        if (account != null) {
            getInstance().queryAccountStatusByDomain(domain, new AddAccountWithPhoneCallback(this, domain, accountId, userId, isPhoneNumber, callback));
        } else {
            internalAddAccountWithPhone(domain, accountId, userId, isPhoneNumber, callback);
        }
    }

    /**
     * True only when account is non-null and its domain equals the delegate's base domain;
     * TextUtils.equals also treats two null domains as equal.
     */
    public boolean isBaseDomainAccount(AccountEntity account) {
        if (account != null) {
            return TextUtils.equals(ChatClientDelegateImpl.getInstance().getBaseDomain(), account.getDomain());
        }
        return false;
    }
}
