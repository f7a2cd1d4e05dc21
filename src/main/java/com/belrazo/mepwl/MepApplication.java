/*
 * Sets up the SDK when the app process starts and runs session-timeout handling in two modes: m1
 * (single session) and m0 (several accounts). onCreate registers a local broadcast receiver, SDK
 * listeners and notification channels, then starts a main-looper handler that checks for expired
 * sessions every 30 seconds. In m0, expired accounts collect in a domain-to-timestamp map, and the
 * earliest one is unlinked; its dialog is kept in one of two dialog fields and is closed when its
 * owner activity is destroyed. onUserLoggedOut reads the mSessionExpired and mLocalUnlink flags,
 * which the unlink paths set, and either switches to another account or opens the login page.
 */
package com.belrazo.mepwl;

import com.belrazo.binder.filechooser.FileChooserManager;
import com.belrazo.binder.passcode.AgentFileProvider;
import com.belrazo.binder.ui.conversation.ConversationEventHandler;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import shared.base.app.AccountMode;
import shared.base.log.LogLevel;
import shared.base.module.DynamicModules;
import shared.base.module.DynamicModules.DynamicModuleListener;
import shared.base.module.DynamicModules.ModuleInstallCallback;
import shared.base.module.DynamicModules.ModuleInstallResult;
import app.recurrence.RecurrenceCalculator;

import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.config.BinderConfig;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.ring.BaseMeetRingActivity;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.util.ActivityAction;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.binder.ui.util.AppUtil;
import com.belrazo.binder.ui.util.DialogHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.TodoHelper;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MeetSdkEvents;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.SdkSettings;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.mepsdk.impl.MeetSdkImpl;
import com.belrazo.mepsdk.internal.landing.LandingDialogFragment;
import com.belrazo.mepsdk.quicklink.QuickLinkHandler;
import com.belrazo.mepsdk.util.MeetUriHandler;
import com.belrazo.mepsdk.util.SessionIntents;
import com.belrazo.mepwl.acra.CrashReporter;
import com.belrazo.mepwl.biometric.BiometricHelper;
import com.belrazo.mepwl.config.EnvironmentConfig;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.meet.MeetEventHandler;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.util.Log;
import com.radaee.pdf.Global;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract base application. It registers itself in onCreate as the refresh listener, the status
 * listener, the attached SDK listener and an activity lifecycle callback. Subclasses can change
 * module installation, process skipping and onSdkInit through the protected and public hooks
 * below.
 */
public abstract class MepApplication extends MultiDexApplication implements MeetSdkEvents.Listener,
        Application.ActivityLifecycleCallbacks, MepClientInternal.RefreshListener,
        MepClientInternal.StatusListener, DynamicModuleListener {

    private static final String TAG = "WLApp";
    /**
     * Local broadcast action that forces an immediate timeout check. The receiver turns it into
     * message 100 on mTimeoutHandler, and may attach the next_task_intent extra.
     */
    private static final String ACTION_FORCE_CHECKING_SESSION_TIMEOUT =
            "com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT";

    /**
     * True while a logout comes from a local unlink: localUnlinkForM1, or localUnlinkForM0 for the
     * user's own account. Every branch of onUserLoggedOut reads it and then resets it to false.
     * When it is true, the preference reset and the notification clearing are skipped.
     */
    private boolean mLocalUnlink = false;
    /**
     * Marks an expired session of the current user. setSessionExpired writes it, except in
     * localUnlinkForM1, which assigns it directly. It is cleared when a timeout dialog is
     * dismissed, when the next timeout is checked, and after a switch away from a timed-out
     * account.
     */
    private boolean mSessionExpired;

    /**
     * Maps the domain of each m0 account whose session expired to its last-active timestamp. The
     * regular check fills it. An entry is removed when its dialog is shown, or after a switch or
     * logout away from that account.
     */
    private Map<String, Long> mSessionTimedOutList = new HashMap<>(5);
    /**
     * Dialog built by showSessionExpiredDialog or showAccountSessionExpiredDialog. While it is
     * showing, showAccountSessionExpiredDialog shows no second dialog, and a forced check with an
     * intent dismisses it first.
     */
    private AlertDialog mSessionTimeoutDialog;
    /**
     * Dialog returned by MepClientInternal for a forced check that carries a notification intent.
     * The m0 button handler reads its owner activity later.
     */
    private AlertDialog mCurrentSessionTimeoutDialog;
    private int mPendingRequestCode;
    /**
     * Set to true by the Foreground listener when the app comes to the foreground.
     * onActivityResumed reads it and clears it at once, so only the first resume after returning
     * runs the foreground work.
     */
    private boolean mIsAppInForeground = false;

    /**
     * Single place for changes to mSessionExpired, so each change is logged.
     */
    private void setSessionExpired(boolean value) {
        Log.d(TAG, "setSessionExpired: expired={}", value);
        mSessionExpired = value;
    }

    /**
     * Opens the login flow for one domain. The optional intent is passed along as the next task.
     * handleTimeoutAction calls it when the user picks Log In.
     */
    private void showAddAccountPage(Context context,
                                    String domain,
                                    @Nullable Intent intent,
                                    boolean showAddAcctPage) {
        Log.d(TAG, "showAddAcctPage: ");
        SessionIntents.startLoginWithTask(context, domain, intent, showAddAcctPage);
    }

    /**
     * Loads the module synchronously when allowed and reports INSTALLED or FAILED through the
     * callback, which may be null. When the install is not allowed, the callback is never called,
     * and the decision passes to onModuleInstallNeeded.
     */
    @Override
    public void requestModuleInstall(String moduleName, ModuleInstallCallback callback) {
        if (isModuleInstallAllowed(moduleName)) {
            boolean result = MepClientInternal.loadModule(moduleName);
            Log.i(TAG, "requestModuleInstall: result={}", result);
            if (callback != null) {
                if (result) {
                    callback.onResult(ModuleInstallResult.INSTALLED);
                } else {
                    callback.onResult(ModuleInstallResult.FAILED);
                }
            }
        } else {
            onModuleInstallNeeded(moduleName);
        }
    }

    /**
     * Hook for subclasses. The default allows every module.
     */
    protected boolean isModuleInstallAllowed(String moduleName) {
        return true;
    }

    /**
     * Hook that is called when isModuleInstallAllowed refuses a module. The default does nothing.
     */
    protected void onModuleInstallNeeded(String moduleName) {
    }

    @Override
    public void onSdkInit(Context context) {
    }

    /**
     * Test if it should skip the initialization for certain process.
     *
     * @return true if should skip. Otherwise false.
     */
    protected boolean shouldSkipInit() {
        // In a remote or service process, onCreate calls only super and skips the receiver, the
        // SDK setup, the timeout loop and the lifecycle callbacks.
        return AppUtil.isRemoteProcess(this) || AppUtil.isServiceProcess(this);
    }

    /**
     * Registered in onCreate through LocalBroadcastManager for two actions: the forced timeout
     * check, and hiding the session-timeout dialog.
     */
    private BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_FORCE_CHECKING_SESSION_TIMEOUT.equals(action)) {
                Log.i(TAG, "onReceive: ACTION_FORCE_CHECKING_SESSION_TIMEOUT");

                // A pooled Message with what=100, the only code mTimeoutHandler handles. obj
                // carries the optional next_task_intent Parcelable, which the handler casts to
                // Intent. When obj is null, the handler runs the regular check instead of the
                // intent path.
                Message msg = Message.obtain();
                msg.what = 100;
                Parcelable p = intent.getParcelableExtra("next_task_intent");
                msg.obj = p;

                // Force checking if we have any session timeout.
                mTimeoutHandler.sendMessage(msg);
            } else if ("com.belrazo.action.HIDE_SESSION_TIMEOUT".equals(action)) {
                // Only mSessionTimeoutDialog is hidden here. A dialog held in
                // mCurrentSessionTimeoutDialog stays open.
                if (mSessionTimeoutDialog != null && mSessionTimeoutDialog.isShowing()) {
                    mSessionTimeoutDialog.dismiss();
                    mSessionTimeoutDialog = null;
                }
            }

        }
    };

    /**
     * If Global.Init fails while the native PDF flag is enabled, the flag is turned off in
     * FeatureConfig. Code that reads the flag later then sees native PDF as disabled.
     */
    private void initPdfLibrary() {
        if (!Global.Init(this)) {
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_native_pdf)) {
                FeatureConfig.getInstance().disable(R.bool.enable_native_pdf);
                Log.d(TAG, "PDF library is not licensed, use system API instead.");
            }
        }
    }

    /**
     * The domain is passed through unchanged. The m1 paths pass null.
     */
    private void clearNotificationFor(String domain) {
        //clear all notifications of the domain
        BiometricHelper.clearNotification(getApplicationContext(), domain);
    }

    /**
     * Bound to the main looper, so every timeout check, and any dialog it shows, runs on the UI
     * thread. showAccountSessionExpiredDialog is marked as needing that thread.
     */
    private Handler mTimeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // m0 builds and unlinks the timed-out account list. m1 checks the single
                    // session.
                    if (AppUtil.isM0(MepApplication.this)) {
                        checkM0SessionTimeout((Intent)msg.obj);
                    } else {
                        checkM1SessionTimeout((Intent)msg.obj);
                    }
                    // check the session every 30 seconds; a forced check restarts the loop
                    removeMessages(100);
                    // removeMessages comes before the new post, so a forced message does not start
                    // a second loop. Example: with the next tick due at t=30s, a forced check at
                    // t=10s drops that tick and schedules one for t=40s.
                    super.sendEmptyMessageDelayed(100, 30000L);
                    break;
            }
        }
    };

    /**
     * Does nothing below Android O. Otherwise it creates the default channel and a second channel
     * whose id is channelId plus "(HIGH)". For example, "calls" gives "calls(HIGH)".
     */
    private void createNotificationChannels(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.app_name);
            // Both channels get a null description.
            String description = null;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);

            // Create the High Priority channel.
            String highPriorityName = getString(R.string.app_name) + " High Priority";
            NotificationChannel highPriorityChannel =
                    new NotificationChannel(channelId + "(HIGH)", highPriorityName, NotificationManager.IMPORTANCE_HIGH);
            highPriorityChannel.setDescription(description);
            highPriorityChannel.enableVibration(true);
            // 32 entries of 1000 ms. Android reads a pattern as alternating wait and vibrate
            // times, starting with a wait, so one pass lasts about 32 seconds.
            highPriorityChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000});
            highPriorityChannel.enableLights(true);
            // An android.resource URI built from the package name and the raw resource id of
            // meet_ring, set as the high-priority channel's sound.
            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.meet_ring);
            // The sound is tagged with usage USAGE_NOTIFICATION_COMMUNICATION_REQUEST.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                    .build();

            highPriorityChannel.setSound(sound, audioAttributes);

            notificationManager.createNotificationChannel(highPriorityChannel);
        }
    }

    /**
     * Runs only in multi-account mode with no expired session. It passes a callback to
     * AccountManager.handleAllAccountState, with null as the list. In the callback's logged-out
     * dialogs, each button deletes the affected account and then shows the support email, shows
     * the logged-out message, or opens login for that account's domain.
     */
    private void handleAllAccountState(Activity activity) {
        Log.d(TAG, "handleAllAccountState(), isSessionExpired={}", mSessionExpired);
        if (AccountMode.isMultiAccount(this) && !mSessionExpired) {
            AccountManager.AccountStateCallback accountStateCallback = new AccountManager.AccountStateCallback() {
                @Override
                public void onAccountReady(AccountEntity currentAccount, List<AccountEntity> allTimedOutAccounts) {
                    // The login page is started first. The dialog goes through ActivityQueue, so
                    // it uses the activity the queue passes to run, not the activity that was
                    // captured.
                    showLoginPage(true);
                    ActivityQueue.getInstance().enqueue(new ActivityAction() {
                        @Override
                        public void run(Activity activity) {
                            AccountManager.getInstance().showLoggedOutDialog(activity, currentAccount,
                                    (dialog, which) -> {
                                        AccountManager.getInstance().deleteAccount(currentAccount, null);
                                        DialogHelper.show(activity, currentAccount.getSupportEmail(), null, null);
                                    },
                                    (dialog, which) -> {
                                        AccountManager.getInstance().deleteAccount(currentAccount, null);
                                        AccountManager.getInstance().showLoggedOutMessage(activity, currentAccount);
                                    },
                                    (dialog, which) -> {
                                        AccountManager.getInstance().deleteAccount(currentAccount, null);
                                        SessionIntents.startLoginWithDomain(activity, currentAccount.getDomain(), false);
                                    });
                        }
                    });
                }

                @Override
                public void onAccountLoggedOut(AccountEntity currentAccount, List<AccountEntity> allTimedOutAccounts) {
                    // This branch uses the tracked top activity, and deletes the account from the
                    // dialog's dismiss listener rather than in each button. The second button runs
                    // handleAllAccountState again on the remaining timed-out accounts, with no
                    // callback.
                    Activity topActivity = ActivityTracker.getInstance().getTopActivity();
                    AccountManager.getInstance().showLoggedOutDialogWithDismiss(topActivity, currentAccount,
                            (dialog, which) -> {
                                String email = currentAccount.getSupportEmail();
                                DialogHelper.show(topActivity, email, null, null);
                            },
                            (dialog, which) -> {
                                AccountManager.getInstance().showLoggedOutMessage(topActivity, currentAccount);
                                AccountManager.getInstance().handleAllAccountState(null, allTimedOutAccounts);
                            },
                            (dialog, which) -> SessionIntents.startLoginWithDomain(activity, currentAccount.getDomain(), false),
                            dialog -> AccountManager.getInstance().deleteAccount(currentAccount, null));
                }

                @Override
                public void onAccountSwitched(AccountEntity previous, AccountEntity next, List<AccountEntity> allTimedOutAccounts) {
                    // Shows home on the captured activity, then queues the logged-out dialog for
                    // the previous account. Its middle button goes on with the remaining timed-out
                    // accounts.
                    MepClientInternal.showHome(activity);
                    ActivityQueue.getInstance().enqueue(new ActivityAction() {
                        @Override
                        public void run(Activity activity) {
                            AccountManager.getInstance().showLoggedOutDialog(activity, previous,
                            (dialog, which) -> {
                                AccountManager.getInstance().deleteAccount(previous, null);
                                DialogHelper.show(activity, previous.getSupportEmail(), null, null);
                            },
                            (dialog, which) -> {
                                AccountManager.getInstance().deleteAccount(previous, null);
                                AccountManager.getInstance().showLoggedOutMessage(activity, previous);
                                AccountManager.getInstance().handleAllAccountState(null, allTimedOutAccounts);
                            },
                            (dialog, which) -> {
                                AccountManager.getInstance().deleteAccount(previous, null);
                                SessionIntents.startLoginWithDomain(activity, previous.getDomain(), false);
                            });
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            };
            // A null list lets AccountManager work out the account state itself.
            AccountManager.getInstance().handleAllAccountState(accountStateCallback, null);
        }
    }

    private void switchFromCurrentTimeoutAccount(final Activity activity, final AccountEntity a) {
        Log.d(TAG, "switchFromCurrentTimeoutAccount: a={}, activity={}", a, activity);
        // Copied at entry because onUserLoggedOut resets mLocalUnlink right after calling this
        // method. The asynchronous callbacks below still need the value from the time of the call.
        final boolean localUnlink = mLocalUnlink;
        if (a != null) {
            // AtomicReference gives the lambdas a final holder. It stays null when the activity is
            // finishing, and every use checks for that.
            AtomicReference<Snackbar> snackbar = new AtomicReference<>(null);
            if (!AppUtil.isFinishing(activity)) {
                snackbar.set(MepClientInternal.showSwitchingSnackbar(activity));
            }

            Log.d(TAG, "switchFromCurrentTimeoutAccount: switching to the next account...");
            AccountManager.getInstance().switchToNextAccount(a, new AccountManager.AccountActionCallback() {
                @Override
                public void onSwitched(AccountEntity previous, AccountEntity next) {
                    Log.d(TAG, "onSwitched: ");
                    if (snackbar.get() != null && snackbar.get().isShown()) {
                        snackbar.get().dismiss();
                    }
                    // After the switch, the foreground path removes the old domain, clears the
                    // expired flag, queues MeetStartCallback for the timed-out account and shows
                    // home. In the background, runAfterSessionTimedOut finishes all activities
                    // instead, and the map entry remains.
                    runAfterSessionTimedOut(activity, () -> {
                        Log.d(TAG, "switchFromCurrentTimeoutAccount: show MEP window");
                        mSessionTimedOutList.remove(previous.getDomain());
                        setSessionExpired(false);
                        ActivityQueue.getInstance().enqueue(new MeetStartCallback(MepApplication.this, a));
                        MepClientInternal.showHome(activity);
                    }, true);
                }

                @Override
                public void onNoAccountLeft(AccountEntity loggedOut) {
                    Log.d(TAG, "onLoggedOut: ");
                    if (snackbar.get() != null && snackbar.get().isShown()) {
                        snackbar.get().dismiss();
                    }
                    // No other account remains. The domain is removed, MeetStartRetryCallback is
                    // queued, and the login page opens with isFromLogout set to the opposite of
                    // the copied unlink flag.
                    runAfterSessionTimedOut(activity, () -> {
                        Log.d(TAG, "onLoggedOut: show login page");
                        mSessionTimedOutList.remove(loggedOut.getDomain());
                        ActivityQueue.getInstance().enqueue(new MeetStartRetryCallback(MepApplication.this, a));
                        showLoginPage(!localUnlink);
                    }, true);
                }

                @Override
                public void onOtherAccountActive(AccountEntity otherActive) {

                }

                // An error only hides the snackbar. The timed-out map and mSessionExpired stay as
                // they were.
                @Override
                public void onError(int errorCode, String message) {
                    if (snackbar.get() != null && snackbar.get().isShown()) {
                        snackbar.get().dismiss();
                    }
                }
            });

            // The snackbar is shown only after the switch request is issued.
            if (snackbar.get() != null) {
                snackbar.get().show();
            }
        } else {
            // A null account only logs. Nothing is switched and no flag changes.
            Log.w(TAG, "switchFromCurrentTimeoutAccount: invalid account!");
        }
    }

    @Nullable
    private AccountEntity getEarliestTimedOutAccount() {
        if (mSessionTimedOutList != null && !mSessionTimedOutList.isEmpty()) {
            Long min = Collections.min(mSessionTimedOutList.values());
            Log.d(TAG, "getEarliestTimedOutAccount: min={}", min);
            Iterator<Map.Entry<String, Long>> iterator = mSessionTimedOutList.entrySet().iterator();
            String domain = null;
            while (iterator.hasNext()) {
                Map.Entry<String, Long> next = iterator.next();
                if (next.getValue() == min) {
                    domain = next.getKey();
                    break;
                }
            }

            Log.d(TAG, "getEarliestTimedOutAccount: earliestDomain={}", domain);
            return !TextUtils.isEmpty(domain) ?
                    AccountManager.getInstance().findAccountByDomain(domain) : null;
        }

        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Logs only. The value labelled becomeForeground is the raw mIsAppInForeground flag.
        Log.d(TAG, "onActivityStarted(), activity={}, becomeForeground={}",
                            activity.getClass().getSimpleName(), mIsAppInForeground);
    }

    /**
     * Decides which activities may host timeout dialogs. The ring-screen test comes first, so a
     * ring screen is never an owner, even if it also matches one of the later types.
     */
    private boolean isTimeoutDialogOwner(Activity activity) {
        if (activity instanceof BaseMeetRingActivity) {
            return false;
        }

        return activity instanceof BaseActivity2 || activity instanceof OnBoardingActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Reads the foreground flag and clears it in one step, so later resumes within the same
        // foreground period are not treated as a return to the foreground.
        boolean becomeForeground = mIsAppInForeground;
        mIsAppInForeground = false;
        Log.d(TAG, "onActivityResumed(), activity={}, becomeForeground={}",
               activity.getClass().getSimpleName(), becomeForeground);
        // Pending status 80000 maps to landing type 1, and 80010 to type 2, on OnBoardingActivity
        // only. The code is cleared only when the fragment is actually shown. If
        // showFragmentForRequest refuses, the code stays pending and the resume goes on.
        if (activity instanceof OnBoardingActivity && mPendingRequestCode == 80000) {
            if (showFragmentForRequest(activity, 1)) {
                mPendingRequestCode = 0;
                return;
            }
        } else if (activity instanceof OnBoardingActivity && mPendingRequestCode == 80010) {
            if (showFragmentForRequest(activity, 2)) {
                mPendingRequestCode = 0;
                return;
            }

        }
        // When the landing fragment is shown, the method returns here. The foreground flag was
        // already cleared above, so that resume fires no session event and no account-state check.
        if (activity instanceof BaseActivity2 && showFragmentForRequest(activity, 3)) {
            return;
        }

        boolean isOwner = isTimeoutDialogOwner(activity);
        Log.d(TAG, "onActivityResumed: dialog owner={}, mIsSessionExpired={}", isOwner, mSessionExpired);
        if (isOwner) {
            // m0 shows the dialog for the earliest timed-out account, if there is one. m1 shows
            // the plain dialog only while mSessionExpired is set.
            if (AppUtil.isM0(this)) {
                AccountEntity earliestTimedOutAccount = getEarliestTimedOutAccount();
                if (earliestTimedOutAccount != null) {
                    showAccountSessionExpiredDialog(activity, earliestTimedOutAccount, null);
                }
            } else if (mSessionExpired) {
                showSessionExpiredDialog(activity);
            }
        }

        // Fire the session event if the app was in background and become foreground now.
        if (becomeForeground && !(activity instanceof SplashActivity) &&
                !MeetUriHandler.getInstance().isProcessing()) {
            // Skipped on the splash screen and while MeetUriHandler is still processing. That
            // handler's pending checks are cancelled in onActivityPaused.
            fireSessionEvent(activity);
        }


        // Splash, scheme and notification screens are transient. For them the account-state check
        // is queued until a top activity arrives that is none of those.
        if (becomeForeground) {
            if (!(activity instanceof SplashActivity) && !(activity instanceof MoxoSchemeActivity) &&
                !(activity instanceof MEPNotificationActivity)) {
                handleAllAccountState(activity);
            } else {
                ActivityQueue.getInstance().enqueue(new ActivityAction() {
                    @Override
                    public boolean accepts(Activity topActivity) {
                        // Uses the same three-type test as the immediate branch, so the queued
                        // check runs only on an activity that the branch above would have handled
                        // directly.
                        return !(topActivity instanceof SplashActivity) && !(topActivity instanceof MoxoSchemeActivity) &&
                                !(topActivity instanceof MEPNotificationActivity);
                    }

                    @Override
                    public void run(Activity activity) {
                        handleAllAccountState(activity);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Each pause cancels the clipboard link checks that the foreground session event started.
        MeetUriHandler.getInstance().cancelPendingChecks();
    }

    /**
     * Fire session event to inform the foreground activity.
     * @param activity The activity to receive the session event
     */
    private void fireSessionEvent(Context activity) {
        // onCreate installs the context listener that checks the clipboard for meeting links. If
        // no listener is set, nothing happens.
        MeetSdkImpl sdk = MeetSdk.getSdk();
        EventListener<Context> listener = sdk.getContextListener();
        if (listener != null) {
            listener.onEvent(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Dismiss the session timeout dialogs owned by the destroyed activity.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        // The owner is compared by identity, so only dialogs attached to this activity are closed.
        // The fields are set to null so later isShowing checks do not find the dialog of a
        // destroyed activity.
        if (mSessionTimeoutDialog != null
                && mSessionTimeoutDialog.isShowing()
                && mSessionTimeoutDialog.getOwnerActivity() == activity) {
            Log.d(TAG, "onActivityDestroyed: dismissing session timeout dialog...");
            mSessionTimeoutDialog.dismiss();
            mSessionTimeoutDialog = null;
        }

        if (mCurrentSessionTimeoutDialog != null
            && mCurrentSessionTimeoutDialog.isShowing()
            && mCurrentSessionTimeoutDialog.getOwnerActivity() == activity) {
            Log.d(TAG, "onActivityDestroyed: dismissing current session timeout dialog...");
            mCurrentSessionTimeoutDialog.dismiss();
            mCurrentSessionTimeoutDialog = null;
        }
    }

    /**
     * Handles a logout depending on mode and flags. In multi-account mode, an expired session
     * switches away from the base-domain account. In the foreground, it switches to the next
     * account or opens login. In the background, it only clears notifications. In m1 mode, an
     * expired session opens login, or finishes the task when in the background; any other case
     * opens login directly. Every path resets mLocalUnlink.
     */
    @Override
    public void onUserLoggedOut() {
        final Activity activity = ActivityTracker.getInstance().getTopActivity();
        Log.i(TAG, "onUserLoggedOut: top activity={}", activity);
        Log.d(TAG, "onUserLoggedOut: mIsSessionExpired={}, mIsLocalUnlink={}", mSessionExpired, mLocalUnlink);
        if (AccountMode.isMultiAccount(this)) {
            if (mSessionExpired) {
                if (!mLocalUnlink) {
                    // Writes false under the app's preference key, unless the logout came from a
                    // local unlink.
                    PreferenceHelper.put(getApplicationContext(), AppResources.getInstance().getPreferenceKey(), false);
                }
                Log.i(TAG, "onUserLoggedOut: session timeout for m0");
                // The timed-out account is taken from the current base domain. If no account
                // matches, switchFromCurrentTimeoutAccount only logs.
                String domain = ChatClientDelegateImpl.getInstance().getBaseDomain();
                switchFromCurrentTimeoutAccount(activity, AccountManager.getInstance().findAccountByDomain(domain));
                // Reset right after the switch request. This is why
                // switchFromCurrentTimeoutAccount copies the flag first.
                mLocalUnlink = false;
            } else if (Foreground.getInstance().isInForeground()) {
                boolean isUnsolicitedLoggedOut = AccountManager.getInstance().isLoggingOut();
                AccountEntity lastLoginAccount = AccountManager.getInstance().getLastAccount();
                Log.i(TAG, "onUserLoggedOut(), isUnsolicitedLoggedOut={}, lastAccount={}",
                    isUnsolicitedLoggedOut, lastLoginAccount);
                if (!mLocalUnlink && lastLoginAccount != null) {
                    // Clear all the notifications for this account.
                    clearNotificationFor(lastLoginAccount.getDomain());
                }

                // If AccountManager is still flagged as logging out, or no last account exists,
                // the query branch below runs instead of switching to the next account.
                if (!isUnsolicitedLoggedOut && lastLoginAccount != null) {
                    // Captured because mLocalUnlink is reset below, before these callbacks run.
                    final boolean logout = !mLocalUnlink;
                    if (logout) {
                        PreferenceHelper.put(getApplicationContext(), AppResources.getInstance().getPreferenceKey(), false);
                    }
                    AccountManager.getInstance().switchToNextAccount(lastLoginAccount, new AccountManager.AccountActionCallback() {
                        @Override
                        public void onSwitched(AccountEntity previous, AccountEntity next) {
                            // Shows home on the activity that was on top when the logout arrived,
                            // then queues the dialog for the previous account.
                            MepClientInternal.showHome(activity);
                            ActivityQueue.getInstance().enqueue(new ActivityAction() {
                                @Override
                                public void run(Activity activity) {
                                    AccountManager.getInstance().showLoggedOutDialog(activity, previous,
                                        (dialog, which) -> {
                                            AccountManager.getInstance().deleteAccount(previous, null);
                                            DialogHelper.show(activity, previous.getSupportEmail(), null, null);
                                        },
                                        (dialog, which) -> {
                                            AccountManager.getInstance().deleteAccount(previous, null);
                                            AccountManager.getInstance().showLoggedOutMessage(activity, previous);
                                        },
                                        (dialog, which) -> {
                                            AccountManager.getInstance().deleteAccount(previous, null);
                                            SessionIntents.startLoginWithDomain(activity, previous.getDomain(), false);
                                        });
                                }
                            });
                        }

                        @Override
                        public void onNoAccountLeft(AccountEntity previous) {
                            // Login opens first, then the logged-out dialog for the last account
                            // is queued for the next activity the queue passes on.
                            showLoginPage(logout);
                            ActivityQueue.getInstance().enqueue(new ActivityAction() {
                                @Override
                                public void run(Activity activity) {
                                    AccountManager.getInstance().showLoggedOutDialog(activity, previous,
                                (dialog, which) -> {
                                    AccountManager.getInstance().deleteAccount(previous, null);
                                    DialogHelper.show(activity, previous.getSupportEmail(), null, null);
                                },
                                (dialog, which) -> {
                                    AccountManager.getInstance().deleteAccount(previous, null);
                                    AccountManager.getInstance().showLoggedOutMessage(activity, previous);
                                },
                                (dialog, which) -> {
                                    AccountManager.getInstance().deleteAccount(previous, null);
                                    SessionIntents.startLoginWithDomain(activity, previous.getDomain(), false);
                                });
                                }
                            });

                        }

                        @Override
                        public void onOtherAccountActive(AccountEntity active) {

                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                } else {
                    if (!mLocalUnlink) {
                        PreferenceHelper.put(getApplicationContext(), AppResources.getInstance().getPreferenceKey(), false);
                    }
                    final boolean fromLogout = !mLocalUnlink;
                    // The login page opens only when the query returns no logged-in account. An
                    // error does nothing.
                    AccountManager.getInstance().queryLoggedInAccount(new Callback<AccountEntity>() {
                        @Override
                        public void onCompleted(AccountEntity loggedInAccount) {
                            if (loggedInAccount == null) {
                                showLoginPage(fromLogout);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    }, true);
                    // The logging-out flag is cleared only on this branch.
                    AccountManager.getInstance().setLoggingOut(false);
                }
                mLocalUnlink = false;
            } else {
                // In the background, only notifications are cleared. No page or dialog opens.
                AccountEntity lastLoginAccount = AccountManager.getInstance().getLastAccount();
                if (!mLocalUnlink && lastLoginAccount != null) {
                    // Clear all the notifications for this account.
                    clearNotificationFor(lastLoginAccount.getDomain());
                }

                mLocalUnlink = false;
                Log.d(TAG, "onUserLoggedOut: app in background");
            }
        } else {
            if (mSessionExpired) {
                Log.i(TAG, "onUserLoggedOut: session timeout for m1");
                if (!mLocalUnlink) {
                    PreferenceHelper.put(getApplicationContext(), AppResources.getInstance().getPreferenceKey(), false);
                    clearNotificationFor(null);
                }

                // The final true makes a backgrounded app finish all activities instead of running
                // the task.
                runAfterSessionTimedOut(activity, () -> {
                    setSessionExpired(false);
                    ActivityQueue.getInstance().enqueue(new ActivityCallback(this));
                    showLoginPage(true);
                }, true);
                mLocalUnlink = false;
            } else {
                if (!mLocalUnlink) {
                    clearNotificationFor(null);
                }
                // The argument is read before the reset on the next line, so it still reflects the
                // current unlink state.
                showLoginPage(!mLocalUnlink);
                mLocalUnlink = false;
            }
        }
    }

    private void localUnlinkForM0(Context context, AccountEntity a) {
        Log.d(TAG, "localUnlinkForM0: context={}, a={}", context, a);
        if (a != null && a.getStatus() != AccountEntity.LoginStatus.LOGGED_OUT) {
            //clear todo counting when local unlink
            TodoHelper.clearTodoForUser(a.getTodoKey());

            // Clear session timeout interval
            AccountManager.removeSessionTimeout(a.getDomain());

            boolean isMyself = a.isMyself();
            Log.d(TAG, "localUnlinkForM0: isMyself={}", isMyself);
            if (isMyself) {
                // Both flags are set before the logout call, so they are already in place for any
                // logout callback it triggers.
                setSessionExpired(true);
                mLocalUnlink = true;
            }
            AccountManager.getInstance().logoutAccountAndNotify(a, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (!isMyself && context instanceof Activity) {
                        runAfterSessionTimedOut((Activity)context,
                                () -> showAccountSessionExpiredDialog(context, a, null), false);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "localUnlinkForM0: errorCode={}, message={}", errorCode, message);
                }
            });
        } else {
            Log.w(TAG, "localUnlinkForM0: invalid account or already logged out!");
        }
    }

    /**
     * Three outcomes. If the activity is finishing, nothing runs. If the app is in the background
     * and the activity is still alive, the task's activities are finished when requested. In the
     * foreground, the task runs. The task is never deferred: outside the foreground it is dropped.
     */
    private void runAfterSessionTimedOut(final Activity activity, Runnable task,
                                         boolean finishAllActivitiesWhenTimedOut) {
        Log.d(TAG, "runAfterSessionTimedOut: finishAllActivities={}", finishAllActivitiesWhenTimedOut);
        final Foreground fore = Foreground.getInstance();
        if (AppUtil.isFinishing(activity) || !fore.isInForeground()) {
            // The UI is destroyed or the app is in background, just finish all the activities if needed.
            if (!AppUtil.isFinishing(activity) && finishAllActivitiesWhenTimedOut) {
                Log.d(TAG, "runAfterSessionTimedOut: app in background, finishing all activities...");
                ActivityCompat.finishAffinity(activity);
            }
        } else {
            // Run the task
            Log.d(TAG, "runAfterSessionTimedOut: run block");
            if (task != null) {
                task.run();
            }
        }
    }

    private void localUnlinkForM1() {
        Log.d(TAG, "localUnlinkForM1: ");
        //clear all todos for local unlink
        TodoHelper.clearAll();
        AccountManager.saveSessionTimeout(ChatClientDelegateImpl.getInstance().getBaseDomain());
        mSessionExpired = true;
        mLocalUnlink = true;
        MeetSdk.unlinkDevice(new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "localUnlinkForM1: success");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "localUnlinkForM1 onError: errorCode={}, msg={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * With an intent, it dismisses the old dialog and shows the SDK's expired dialog on the top
     * activity. Log In starts the logout intent carrying the next task, and Dismiss does nothing.
     * Without an intent, it unlinks locally once MepClientInternal reports the session timed out.
     */
    private void checkM1SessionTimeout(Intent nextIntent) {
        if (nextIntent != null) {
            Log.d(TAG, "checkM1SessionTimeout: notificationIntent={}", nextIntent);
            if (mSessionTimeoutDialog != null && mSessionTimeoutDialog.isShowing()) {
                Log.d(TAG, "checkM1SessionTimeout: dismiss old session timeout dialog");
                mSessionTimeoutDialog.dismiss();
                mSessionTimeoutDialog = null;
            }

            mCurrentSessionTimeoutDialog =
                    MepClientInternal.showSessionExpiredDialog(
                            ActivityTracker.getInstance().getTopActivity(),
                            nextIntent, (dialog, which) -> {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        Intent logoutAndLoginIntent = OnBoardingActivity.createLogoutIntent(MepApplication.this, false);
                                        if (nextIntent != null) {
                                            logoutAndLoginIntent.putExtra("next_task_intent", nextIntent);
                                        }
                                        startActivity(logoutAndLoginIntent);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            },
                            dialog -> {}
                    );
        } else {
            if (MepClientInternal.isSessionTimedOut()) {
                Log.i(TAG, "checkM1SessionTimeout: Session expired");
                localUnlinkForM1();
            }
        }
    }

    /**
     * True while at least one domain is in the timed-out map.
     */
    private boolean hasSessionTimedOutAccount() {
        Log.d(TAG, "hasSessionTimedOutAccount: mSessionTimedOutList={}", mSessionTimedOutList);
        return !mSessionTimedOutList.isEmpty();
    }

    /**
     * Clears the expired flag and runs the regular m0 check at once, outside the 30-second loop.
     */
    private void checkNextTimeout() {
        Log.d(TAG, "checkNextTimeout: ");
        setSessionExpired(false);
        checkM0SessionTimeout(null);
    }

    /**
     * Log In opens the add-account page for the account's domain. Dismiss checks the next timeout
     * while other accounts remain. Example: with two timed-out accounts, showing the first dialog
     * removed its domain, so one remains and checkNextTimeout unlinks it.
     */
    private void handleTimeoutAction(Context context, AccountEntity a, boolean showAddAcctPage, Intent nextIntent) {
        Log.d(TAG, "handleTimeoutAction: a={}, showAddAcctPage={}", a, showAddAcctPage);
        if (showAddAcctPage) {
            showAddAccountPage(context, a.getDomain(), nextIntent, true);
        } else if (hasSessionTimedOutAccount()) {
            checkNextTimeout();
        }
    }

    // Checks the m0 session timeout: with a notification intent, shows the expired dialog for its
    // account; otherwise collects the timed out accounts and unlinks the earliest one.
    private void checkM0SessionTimeout(@Nullable Intent notificationIntent) {
        if (notificationIntent != null) {
            Log.d(TAG, "checkM0SessionTimeout: notificationIntent={}", notificationIntent);
            if (mSessionTimeoutDialog != null && mSessionTimeoutDialog.isShowing()) {
                Log.d(TAG, "checkM0SessionTimeout: dismiss old session timeout dialog");
                mSessionTimeoutDialog.dismiss();
                mSessionTimeoutDialog = null;
            }

            // Only the account read from the intent drives the dialog. switchUser is only logged.
            // A null account shows nothing.
            final AccountEntity a = MepClientInternal.getAccountFromIntent(notificationIntent);
            boolean switchUser = MepClientInternal.isCurrentUserIntent(notificationIntent);
            Log.d(TAG, "checkM0SessionTimeout: accountFromNotificationIntent={}, switch={}", a, switchUser);
            if (a != null) {
                Runnable task = () -> mCurrentSessionTimeoutDialog =
                        MepClientInternal.showSessionExpiredDialogForAccount(
                                ActivityTracker.getInstance().getTopActivity(), a,
                                notificationIntent,
                                (dialog, which) -> {
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        if (mCurrentSessionTimeoutDialog != null) {
                                            handleTimeoutAction(mCurrentSessionTimeoutDialog.getOwnerActivity(), a, false, notificationIntent);
                                        }
                                    }
                                },
                                dialog -> {
                                    // When the dialog's owner is a ring screen, closing the dialog
                                    // also finishes that screen.
                                    if (mCurrentSessionTimeoutDialog != null && mCurrentSessionTimeoutDialog.getOwnerActivity() instanceof BaseMeetRingActivity) {
                                        Log.d(TAG, "checkM0SessionTimeout: finish ringer screen");
                                        mCurrentSessionTimeoutDialog.getOwnerActivity().finish();
                                    }
                                });

                // The dialog is built whether the org query succeeds or fails. The query only
                // comes before it.
                a.queryOrgByAccount(new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        task.run();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        task.run();
                    }
                });

            }
        } else {
            // Regular check.
            List<AccountEntity> accounts = AccountManager.getInstance().getAccountList();
            // Each expired account is stored with its last-active timestamp, replacing any earlier
            // entry for the same domain, and its timeout is saved. Only the earliest entry is
            // unlinked per run. Example: with a at 1000 and b at 500, b is unlinked now and a on a
            // later check.
            for (AccountEntity a : accounts) {
                boolean isSessionExpired = AccountManager.isSessionExpired(a);
                if (isSessionExpired) {
                    String domain = a.getDomain();
                    Log.d(TAG, "checkM0SessionTimeout: session expired in {}", domain);
                    mSessionTimedOutList.put(domain, AccountManager.getLastActiveTimestamp(a));
                    AccountManager.saveSessionTimeout(domain);
                }
            }
            Log.d(TAG, "checkM0SessionTimeout: mSessionTimedOutList={}", mSessionTimedOutList);
            AccountEntity mostEarlyTimeout = getEarliestTimedOutAccount();
            if (mostEarlyTimeout != null) {
                Log.d(TAG, "checkM0SessionTimeout: a={}", mostEarlyTimeout);
                localUnlinkForM0(ActivityTracker.getInstance().getTopActivity(), mostEarlyTimeout);
            }
        }
    }

    @Override
    public void onStatus(int status) {
        // Keeps the status so the next OnBoardingActivity resume can compare it with the pending
        // codes.
        mPendingRequestCode = status;
    }

    @Override
    public void onRefresh() {
        // Shows landing type 3 only when the current activity is a BaseActivity2, since
        // showFragmentForRequest casts to that type.
        if(AppResources.getCurrentActivity() instanceof BaseActivity2) {
            showFragmentForRequest(AppResources.getCurrentActivity(), 3);
        }
    }

    /**
     * Returns false unless the app is in m0 mode and the session user's role is 200 or 300. Other
     * activities are cast to BaseActivity2, so callers must pass an OnBoardingActivity or a
     * BaseActivity2. Both callers check this.
     */
    private boolean showFragmentForRequest(Activity activity, int type) {
        if(AppUtil.isM0(this)
                && (SessionManager.getInstance().getSession().getUser().getRole() == 200
                || SessionManager.getInstance().getSession().getUser().getRole() == 300)) {
            if (activity instanceof OnBoardingActivity) {
                LandingDialogFragment fragment = LandingDialogFragment.newInstance(type);
                fragment.showDialog(((OnBoardingActivity) activity).getSupportFragmentManager());
            } else {
                LandingDialogFragment.newInstance(type).showDialog(((BaseActivity2) activity).getSupportFragmentManager());
            }
            return true;
        }
        return false;
    }

    /**
     * Show the session expired dialog for M1.
     */
    @MainThread
    final void showSessionExpiredDialog(final Context context) {
        if (context == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }

        // In embedded mode, no dialog is shown and mSessionTimeoutDialog keeps its earlier value.
        if (!MeetSdk.isEmbedded()) {
            final AlertDialogBuilder builder = new AlertDialogBuilder(context);
            builder.setTitle(AppResources.getString(R.string.session_expired)).
                    setMessage(AppResources.getString(R.string.To_continue_please_log_in_again)).
                    setPositiveButton(AppResources.getString(R.string.Log_In), (dialog, which) -> {
                        Log.d(TAG, "showSessionExpiredDialog: click positive button");
                        // Navigate the user to the login screen.
                        dialog.dismiss();
                        startActivity(OnBoardingActivity.createLogoutIntent(MepApplication.this, false));
                    }).
                    setNegativeButton(AppResources.getString(R.string.Dismiss), (dialog, which) -> {
                        Log.d(TAG, "showSessionExpiredDialog: click negative button");
                        dialog.dismiss();
                    }).
                    setCancelable(false);
            // Dismissing the dialog by either button clears mSessionExpired. The owner is set so
            // onActivityDestroyed can close it. The cast assumes the context is an Activity.
            mSessionTimeoutDialog = builder.show();
            mSessionTimeoutDialog.setOnDismissListener(dialog -> {
                Log.d(TAG, "showSessionExpiredDialog: dismissed");
                setSessionExpired(false);
            });
            mSessionTimeoutDialog.setOwnerActivity((Activity)context);
        }
    }

    /**
     * Show the session expired dialog for m0 account session expiration.
     */
    @MainThread
    final void showAccountSessionExpiredDialog(final Context context, final AccountEntity account, final Intent nextIntent) {
        // The context must be an Activity, because it becomes the dialog owner and is cast for the
        // Dismiss handler.
        if (!(context instanceof Activity)) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }

        // Shows one dialog at a time. The domain stays in mSessionTimedOutList because it is
        // removed only inside the task, so a later resume tries again.
        if (mSessionTimeoutDialog != null && mSessionTimeoutDialog.isShowing()) {
            Log.d(TAG, "showSessionExpiredDialog: waiting for old dialog dismiss...");
            return;
        }

        final Activity activity = (Activity)context;
        if (account != null) {
            Runnable task = () -> {
                boolean isFinishing = AppUtil.isFinishing(activity);
                Log.d(TAG, "showSessionExpiredDialog: isFinishing={}", isFinishing);
                // The org query is asynchronous. If the original activity is finishing when it
                // returns, the builder uses the current top activity instead.
                Activity owner = isFinishing ? ActivityTracker.getInstance().getTopActivity() : activity;
                AlertDialogBuilder builder = new AlertDialogBuilder(owner);
                builder.setTitle(AppResources.getString(R.string.Brand_name_Session_expired, account.getDisplayName())).
                        setMessage(AppResources.getString(R.string.To_continue_please_log_in_again)).
                        setPositiveButton(AppResources.getString(R.string.Log_In), (dialog, which) -> {
                            Log.d(TAG, "showSessionExpiredDialog: click positive button");
                            dialog.dismiss();
                            // Log In opens the add-account page for this account, carrying the
                            // next intent.
                            handleTimeoutAction(context, account, true, nextIntent);
                        }).
                        setNegativeButton(AppResources.getString(R.string.Dismiss), (dialog, which) -> {
                            Log.d(TAG, "showSessionExpiredDialog: click negative button");
                            dialog.dismiss();
                            // Dismiss shows the logged-out message, then continues with any other
                            // timed-out accounts.
                            AccountManager.getInstance().showLoggedOutMessage((Activity)context, account);
                            handleTimeoutAction(context, account, false, nextIntent);
                        }).
                        setCancelable(false);

                mSessionTimeoutDialog = builder.show();
                mSessionTimeoutDialog.setOnDismissListener(dialog -> {
                    Log.d(TAG, "showSessionExpiredDialog: dismissed");
                    setSessionExpired(false);
                });
                mSessionTimeoutDialog.setOwnerActivity(activity);
                // Removed only once the dialog is shown, so the same account is not offered again
                // on the next resume.
                mSessionTimedOutList.remove(account.getDomain());
                Log.d(TAG, "showSessionExpiredDialog: expired for {}...", account.getDomain());
            };

            // The dialog task runs on both success and error.
            account.queryOrgByAccount(new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    task.run();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "readGroupObject: errorCode={}, message={}",
                            errorCode, errorMessage);
                    task.run();
                }
            });
        } else {
            Log.w(TAG, "showSessionExpiredDialog: invalid account!");
        }
    }

    /**
     * Does nothing while the add-account page asks to stay open and no session has expired.
     * Otherwise it dismisses the timeout dialog (the field is not cleared), then opens either a
     * saved referrer URI or the onboarding logout screen. It does not open onboarding when it is
     * already on top.
     */
    private void showLoginPage(boolean isFromLogout) {
        Log.d(TAG, "showLoginPage: isFromLogout={}, mIsSessionExpired={}", isFromLogout, mSessionExpired);
        if (AddAccountActivity.isStayOnAddAccountPage() && !mSessionExpired) {
            Log.w(TAG, "showLoginPage: stay on adding account page!");
            return;
        }

        if (mSessionTimeoutDialog != null && mSessionTimeoutDialog.isShowing()) {
            Log.d(TAG, "showLoginPage: dismiss session timeout dialog");
            mSessionTimeoutDialog.dismiss();
        }

        final Activity topActivity = ActivityTracker.getInstance().getTopActivity();
        Log.d(TAG, "showLoginPage: topActivity={}", topActivity);

        // If a referrer register uri was saved, open it instead of the login page.
        String referrer = (String) PreferenceHelper.get(MepApplication.this,
                        "referrer_register_uri", "");
        if (!TextUtils.isEmpty(referrer)) {
            // The saved URI is removed before use, so it opens only once.
            PreferenceHelper.remove(MepApplication.this, "referrer_register_uri");
            Uri referrerUri = Uri.parse(referrer);

            Intent intent = MoxoSchemeActivity.createIntent(MepApplication.this, referrerUri, true);
            startActivity(intent);

        } else if (!(topActivity instanceof OnBoardingActivity)) {
            startActivity(OnBoardingActivity.createLogoutIntent(MepApplication.this, isFromLogout));
        }
    }

    @Override
    public void onCreate() {
        // Set before the process check, so skipped processes also use verbose logging.
        MeetSdk.setLogLevel(LogLevel.VERBOSE);

        if (shouldSkipInit()) {
            super.onCreate();
            return;
        }

        // Register the broadcast receiver for local broadcast
        IntentFilter intentFile = new IntentFilter(ACTION_FORCE_CHECKING_SESSION_TIMEOUT);
        intentFile.addAction("com.belrazo.action.HIDE_SESSION_TIMEOUT");

        // Local registration: only broadcasts sent inside this app through LocalBroadcastManager
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(timeoutReceiver, intentFile);

        DynamicModules.init(MepApplication.this);

        // Intercept all the view actions
        MepClientInternal.setUriListener(uri -> {
            // Every view URI from the SDK goes through MoxoSchemeActivity as an ACTION_VIEW intent
            // without animation.
            Intent viewIntent = MoxoSchemeActivity.createIntent(MepApplication.this, uri, false);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            viewIntent.setAction(Intent.ACTION_VIEW);
            startActivity(viewIntent);
        });

        // When an account's domain is removed, its notifications are cleared.
        AccountManager.getInstance().setDomainRemovedListener(domain -> clearNotificationFor(domain));
        SdkSettings.setEnabled(true);

        MepClientInternal.setAddFileListener(new QuickLinkHandler(this));
        // Files picked for a chat reach it through the conversation events; the agent files are
        // the file browser's source.
        ConversationEventHandler.registerInstance();
        FileChooserManager.getInstance().setProvider(new AgentFileProvider());

        MepClientInternal.setRefreshListener(this);
        AppResources.getInstance().setRecurrenceCalculator(new RecurrenceCalculator());
        // The base domain is read each time the provider is called, not once here.
        AppResources.getInstance().setSessionTimeoutProvider(() -> {
            String domain = ChatClientDelegateImpl.getInstance().getBaseDomain();
            return AccountManager.isSessionTimedOut(domain);
        });
        AppResources.getInstance().setAppName("Belrazo Android");

        // Enable crash reports.
        CrashReporter.getInstance().init(this);

        MyProfileInteractorImpl.init(this);

        // 1. Initialize the SDK.
        MeetSdk.init(this);

        // 2. Setup SDK with the saved base domain (or the default one) and the environment.
        String baseDomain = (String) PreferenceHelper.get(this,
                "key_pref_app_base_domain", getString(R.string.moxo_base_domain));
        // The saved base domain is used if present; otherwise the moxo_base_domain string
        // resource.
        MeetSdk.setup(baseDomain, EnvironmentConfig.create());

        // 3. Attach this app to the registered sdk.
        MeetSdk.getSdk().attach(this);

        // From now on, onStatus stores pending request codes.
        MepClientInternal.setStatusListener(this);

        // Create the Notification Channel for Android O and the above Android platform.
        createNotificationChannels(getString(R.string.notification_channel_id));

        // Starts the timeout loop with a first check on the next main-looper turn, with no intent,
        // so that first run is the regular check. Each run reposts itself 30 seconds later.
        mTimeoutHandler.sendEmptyMessage(100);

        // ActivityTracker is registered first, so its callbacks run before this class's and the
        // top activity is already updated when onActivityResumed reads it.
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        registerActivityLifecycleCallbacks(this);
        // This listener drives mIsAppInForeground, which onActivityResumed reads and clears.
        Foreground.getInstance().addListener(new Foreground.Listener() {
            @Override
            public void onBecameBackground() {
                mIsAppInForeground = false;
            }

            @Override
            public void onBecameForeground() {
                mIsAppInForeground = true;
            }
        });

        // Runs after the feature config is in use, because it may turn the native PDF flag off.
        initPdfLibrary();

        // Add the delegate to add our meet event handler.
        MeetSdk.getSdk().setMeetEventHandler(new MeetEventHandler());

        // The site-name feature flag decides whether the context listener below checks the
        // clipboard at all.
        MeetUriHandler.enabled = FeatureConfig.getInstance().isEnabled(R.bool.enable_site_name);
        // Back in the foreground, a meeting link found on the clipboard is offered (its dialog
        // is the confirmation, so the join screen opens without asking again).
        MeetSdk.getSdk().setContextListener(context -> {
            if (MeetUriHandler.enabled) {
                // Only an accepted link does anything: it opens the join screen. The other
                // outcomes are ignored.
                MeetUriHandler.getInstance().checkUriFromClipboard(context, new MeetUriHandler.UriActionListener() {
                    @Override
                    public void onLinkAccepted(Context context, Uri uri, String host, String sessionKey) {
                        HandleJoinMeetActivity.launch(context, uri, host, sessionKey);
                    }

                    @Override
                    public void onSessionRequired(Context context, String host, UserBinder binder) {
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onFailed() {
                    }
                });
            }
        });
        // Copies the web-file feature flag into BinderConfig.
        BinderConfig.getInstance().setWebFileEnabled(FeatureConfig.getInstance().isEnabled(R.bool.enable_add_web_file));

        // Slots 8, 5 and 24 are the same in both modes. Slot 22 maps to a different ring activity
        // per mode, and slot 23 is registered only in m0.
        ActivityRegistry.register(8, MXStackActivity.class);
        ActivityRegistry.register(5, MeetRingActivity.class);
        // Both modes use the same interval, stored in AccountManager.defaultSessionInterval for m0
        // and in MepClientInternal.localSessionTimeout for m1.
        if (AppUtil.isM0(this)) {
            AccountManager.defaultSessionInterval = getSessionExpiredInterval();
            ActivityRegistry.register(22, MultiMeetRingActivity.class);
            ActivityRegistry.register(23, AddAccountActivity.class);
        } else {
            MepClientInternal.localSessionTimeout = getSessionExpiredInterval();
            ActivityRegistry.register(22, MeetRingActivity.class);
        }

        ActivityRegistry.register(24, MEPNotificationActivity.class);

        // super.onCreate runs last, after all registrations.
        super.onCreate();
    }

    /**
     * Get the session expired interval from the resources.
     */
    private long getSessionExpiredInterval() {
        // The default is 3000 * 1000000L = 3,000,000,000 in the same unit as the resource value.
        // An empty or non-numeric resource keeps this default; for example "600000" gives 600000.
        long interval = 3000 * 1000000L;
        //default session interval
        String expiredInterval = getResources().getString(R.string.session_expired_interval);

        if (!TextUtils.isEmpty(expiredInterval)) {
            try {
                interval = Long.parseLong(expiredInterval);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return interval;
    }
}
