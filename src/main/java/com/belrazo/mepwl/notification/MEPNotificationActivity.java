/*
 * Trampoline activity that receives notification intents and dispatches them once the app has a
 * main or onboarding screen. onCreate either queues the intent on ActivityQueue for a later
 * activity and starts the splash screen, or handles it after a one-second delay. handleIntent
 * sends accept-to-join intents to their own handler; it parses every other intent through MeetSdk
 * and routes it by action_loc_key or chat_id. Each route checks whether the intent belongs to the
 * current user, then acts directly, runs session-expired handling, switches away from a logged-out
 * user, or switches account first. finishNotificationActivity closes only this activity type.
 */
package com.belrazo.mepwl.notification;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import app.link.DeepLinkUtil;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.binder.ui.notification.NotificationHandler;
import com.belrazo.binder.ui.util.ActivityAction;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.binder.ui.util.BinderHelper;
import com.belrazo.binder.ui.util.DialogHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MEPError;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.MepClientInternal.AccountSwitchListener;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.mepsdk.util.SessionIntents;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.router.ActivityRouter;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.Map;

public class MEPNotificationActivity extends AppCompatActivity {

    /**
     * Bound to the looper of the thread that constructs the activity; used only to delay
     * handleIntent by 1000 ms in onCreate.
     */
    private Handler handler = new Handler();

    /**
     * FLAG_ACTIVITY_NEW_TASK is added for a non-Activity context such as an Application or
     * Service, because Android requires a new task when starting an activity from outside one.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MEPNotificationActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_notification_holder);

        final Intent intent = getIntent();
        Log.d("MEPNotificationActivity", "onCreate: intent={}", intent);

        // Not linked: the intent is deferred and this activity finishes right away on both paths.
        // The null-intent check below is skipped here, so handleIntent's own null check covers it.
        if (!MeetSdk.isLinked()) {
            Log.d("MEPNotificationActivity", "onCreate: not logged in");
            boolean onBoardingAbsent = ActivityRouter.isOnBoardingAbsent(this);
            if (onBoardingAbsent) {
                // The queued action runs handleIntent on the first activity the queue offers that
                // is an OnBoardingActivity; the splash screen is started right after enqueueing.
                ActivityQueue.getInstance().enqueue(new ActivityAction() {
                    @Override
                    public boolean accepts(Activity activity) {
                        Log.d("MEPNotificationActivity", "match: activity={}", activity);
                        return activity instanceof OnBoardingActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        handleIntent(activity, intent);
                    }
                });

                startActivity(SplashActivity.createIntent(this));
            } else {
                // Onboarding already exists, so the intent is handled 1000 ms later with this
                // activity passed in.
                handler.postDelayed(() -> handleIntent(this, intent), 1000);
            }

            finish();
            return;
        }

        // Only reached when linked; a null intent has nothing to dispatch.
        if (intent == null) {
            finish();
            return;
        }

        boolean mainViewAbsent = ActivityRouter.isMainViewAbsent(this);
        Log.d("MEPNotificationActivity", "onCreate: mainViewAbsent={}", mainViewAbsent);
        // No main or dashboard screen: queue the intent for whichever MainActivity or
        // DashboardActivity the queue offers first, start the splash screen and finish. The later
        // handler receives that activity, so finishNotificationActivity leaves it open.
        if (mainViewAbsent) {
            ActivityQueue.getInstance().enqueue(new ActivityAction() {
                @Override
                public boolean accepts(Activity activity) {
                    Log.d("MEPNotificationActivity", "match: activity={}", activity);
                    return activity instanceof MainActivity || activity instanceof DashboardActivity;
                }

                @Override
                public void run(Activity activity) {
                    Log.d("MEPNotificationActivity", "run: activity={}", activity);
                    handleIntent(activity, intent);
                }
            });

            startActivity(SplashActivity.createIntent(this));

            finish();
        } else {
            // The main view exists, so this activity stays open for 1000 ms and is passed to
            // handleIntent; the handlers' finishNotificationActivity calls then close it.
            handler.postDelayed(() -> handleIntent(this, intent), 1000);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("MEPNotificationActivity", "onDestroy: ");
        super.onDestroy();
    }

    /**
     * Only the exact accept-to-join action string goes to handleAcceptToJoin; any other action,
     * including a null one, is treated as a remote notification.
     */
    private static void handleIntent(final Activity activity, final Intent notificationIntent) {
        Log.d("MEPNotificationActivity", "handleIntent: activity={}, intent={}", activity, notificationIntent);

        if (notificationIntent == null) {
            return;
        }

        String action = notificationIntent.getAction();
        Log.d("MEPNotificationActivity", "handleIntent: action={}", action);
        if ("com.belrazo.action.ACCEPT_TO_JOIN_MEET".equals(action)) {
            handleAcceptToJoin(activity, notificationIntent);
        } else {
            handleRemoteNotification(activity, notificationIntent);
        }
    }

    /**
     * Handle Accept to join
     *
     * @param activity The calling activity.
     * @param notificationIntent The intent carries the invite info.
     */
    private static void handleAcceptToJoin(Activity activity, Intent notificationIntent) {
        if (notificationIntent == null) {
            Log.w("MEPNotificationActivity", "handleAcceptToJoin: empty intent!");
            return;
        }

        // getStringExtra gives null for an absent extra, and both values are passed on unchecked.
        String meetId = notificationIntent.getStringExtra("meetId");
        String userId = notificationIntent.getStringExtra("userId");

        Log.d("MEPNotificationActivity", "handleAcceptToJoin: meetId={}, userId={}, notificationIntent={}", meetId, userId, notificationIntent.getExtras());

        // The account is looked up before switching. switchAccountSafely gets an
        // AcceptToJoinListener carrying the intent, ids and activity, so the join continues in its
        // onSwitched, or the activity closes in onCancel.
        AccountEntity target = new AccountInteractorImpl()
          .findAccount(userId);
        AccountSwitchListener listener = new AcceptToJoinListener(notificationIntent, meetId, userId, activity);
        MepClientInternal.switchAccountSafely(activity, target, listener);
    }

    private static void handleChatNotification(final Map<String, String> result, final String userId, final Activity activity,
                                               final Intent notificationIntent) {
        // Opens the chat named in the parsed result, switching account first when the intent
        // belongs to another user.
        Log.d("MEPNotificationActivity", "handleChatNotification: result={}, userId={}, activity={}, notificationIntent={}", result, userId, activity, notificationIntent);
        // The feed sequence comes from the parsed result. "42" gives 42; a missing, empty or
        // non-numeric value such as "abc" gives 0, and so does a number too large for a long,
        // because parseLong throws.
        long feedSeq;
        String sqStr = result.get("feed_sequence");
        if (!TextUtils.isEmpty(sqStr)) {
            try {
                feedSeq = Long.parseLong(sqStr);
            } catch (NumberFormatException e) {
                feedSeq = 0;
            }
        } else {
            feedSeq = 0;
        }

        // This branch does not finish the activity itself. The linked path finishes through
        // openChat's callbacks and the session-timeout path inside showSessionExpiredDialog; the
        // last two branches leave it open here.
        if (MepClientInternal.isCurrentUserIntent(notificationIntent)) {
            if (MeetSdk.isLinked()) {
                Log.d("MEPNotificationActivity", "handleChatNotification: current user is linked");
                openChat(activity, result, feedSeq);
            } else if (MepClientInternal.isSessionTimeout(notificationIntent)) {
                Log.d("MEPNotificationActivity", "handleChatNotification: current user is session timeout");
                showSessionExpiredDialog(activity, notificationIntent);
            } else if (DeepLinkUtil.isTablet(activity)) {
                switchFromCurrentLoggedOutUser(activity, notificationIntent);
            } else {
                Log.d("MEPNotificationActivity", "handleChatNotification: current user is unlinked");
            }
        } else {
            // Copied into a final local so the anonymous callback can capture the value computed
            // above.
            final long feedSequence = feedSeq;
            Callback callback = new Callback() {
                @Override
                public void onCompleted(Object o) {
                    Log.d("MEPNotificationActivity", "switchAccount: success");
                    openChat(activity, result, feedSequence);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("MEPNotificationActivity", "switchAccount: errorCode={}, message={}", errorCode, errorMsg);
                }
            };
            // On success, switchAccount has already finished this activity and shown home before
            // openChat runs; errors are only logged here.
            switchAccount(activity, userId, notificationIntent, callback);
        }
    }

    /**
     * user_id is read up front because every handler chosen in the callback needs it. Parsing is
     * delegated to MeetSdk, and the handler is picked in the callback.
     */
    private static void handleRemoteNotification(final Activity activity, final Intent intent) {
        Log.d("MEPNotificationActivity", "handleRemoteNotification: ");
        final String userId = intent.getStringExtra("user_id");

        ApiCallback<Map<String, String>> parseNotificationCB = new ApiCallback<Map<String, String>>() {
            @Override
            public void onCompleted(Map<String, String> result) {
                Log.i("MEPNotificationActivity", "parseRemoteNotification: result={}", result);

                // A null parse result only closes the activity.
                if (result != null) {
                    // Order of checks matters: an action_loc_key of MIA, or one of the handled
                    // keys, wins even when the result also has chat_id. For example, "CHA" with
                    // chat_id present goes to handleNormalNotification, not
                    // handleChatNotification.
                    boolean isChatPN = result.containsKey("chat_id");
                    String actionLocKey = intent.getStringExtra("action_loc_key");

                    if ("MIA".equals(actionLocKey)) {
                        // MIA notification
                        handleMIA(userId, activity, intent);
                    } else if (isHandledActionLocKey(actionLocKey)) {
                        // notification with "action_loc_key"
                        handleNormalNotification(userId, activity, intent);
                    } else if (isChatPN) {
                        // normal chat notification
                        handleChatNotification(result, userId, activity, intent);
                    } else {
                        // Neither a known key nor a chat id: there is nothing to open, so just
                        // close.
                        finishNotificationActivity(activity);
                    }
                } else {
                    finishNotificationActivity(activity);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("MEPNotificationActivity", "parseRemoteNotification: errorCode={}, errorMsg={}", errorCode, errorMsg);
                // A parse failure is logged and the activity closes without any other handling.
                finishNotificationActivity(activity);
            }
        };

        // Parse the remote notification
        MeetSdk.parseRemoteNotification(intent, parseNotificationCB);
    }

    private static void handleMIA(final String userId, Activity activity, Intent notificationIntent) {
        // Passes the intent to NotificationHandler when linked or timed out. Unlike the other
        // handlers it uses the no-argument isTablet check, and it always finishes the activity at
        // the end.
        Log.d("MEPNotificationActivity", "handleMIA: userId={}, meetId={}, activity={}, notificationIntent={}", userId, notificationIntent.getStringExtra("session_key"), activity, notificationIntent);

        if (notificationIntent != null) {
            // Set before any branch so NotificationHandler sees the flag on both the current-user
            // and other-user paths.
            notificationIntent.putExtra("fromNormalMIA", true);
        }

        if (MepClientInternal.isCurrentUserIntent(notificationIntent)) {
            if (MeetSdk.isLinked()) {
                Log.d("MEPNotificationActivity", "handleMIA: current user is linked");
                NotificationHandler.handleNotification(notificationIntent);
            } else if (MepClientInternal.isSessionTimeout(notificationIntent)) {
                Log.d("MEPNotificationActivity", "handleMIA: current user is session timeout");
                NotificationHandler.handleNotification(notificationIntent);
            } else if (DeepLinkUtil.isTablet()) {
                switchFromCurrentLoggedOutUser(activity, notificationIntent);
            }
        } else {
            // Switch to another user
            if (DeepLinkUtil.isTablet()) {
                Log.d("MEPNotificationActivity", "handleMIA: switching account...");
                NotificationHandler.handleNotification(notificationIntent);
            }
        }

        finishNotificationActivity(activity);
    }

    private static void handleNormalNotification(final String userId, final Activity activity,
                                                 Intent notificationIntent) {
        // For the current user, this opens the main view when linked or falls back like the chat
        // handler, then closes the activity. For another user, switchAccount finishes the activity
        // and shows home itself, and the callback passed to it does nothing.
        Log.d("MEPNotificationActivity", "handleNormalNotification: userId={}, activity={}, notificationIntent={}", userId, activity, notificationIntent);

        if (MepClientInternal.isCurrentUserIntent(notificationIntent)) {
            if (MeetSdk.isLinked()) {
                Log.d("MEPNotificationActivity", "handleNormalNotification: current user is linked");
                ActivityRouter.openMainView(activity);
            } else if (MepClientInternal.isSessionTimeout(notificationIntent)) {
                Log.d("MEPNotificationActivity", "handleNormalNotification: current user is session timeout");
                showSessionExpiredDialog(activity, notificationIntent);
            } else if (DeepLinkUtil.isTablet(activity)) {
                switchFromCurrentLoggedOutUser(activity, notificationIntent);
            }

            finishNotificationActivity(activity);
        } else {
            Callback callback = new Callback() {
                @Override
                public void onCompleted(Object o) {
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            };
            switchAccount(activity, userId, notificationIntent, callback);
        }
    }

    private static boolean isHandledActionLocKey(String actionLocKey) {
        // Exact, case-sensitive match against five keys; null gives false.
        return "BHA".equals(actionLocKey) ||
                "CHA".equals(actionLocKey) ||
                "MVA".equals(actionLocKey) ||
                "MUA".equals(actionLocKey) ||
                "MCA".equals(actionLocKey);
    }

    /**
     * Accept to join live meet
     *
     * @param meetId The meet id.
     * @param userId The user id.
     */
    static void acceptToJoin(String meetId, final String userId) {
        // Fetches the meet binder through joinVoip, then either joins directly when the current
        // user may accept or rings otherwise. An ended meet ends here with no message.
        Log.i("MEPNotificationActivity", "acceptToJoin: meetId={}", meetId);

        LiveMeetManager.getInstance().joinVoip(meetId, true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                Log.d("MEPNotificationActivity", "retrieveMeetBinder(), onCompleted");
                if (binder.isMeetEnded()) {
                    return;
                }

                if (MepClientInternal.canAcceptMeet(binder)) {
                    // A true result from switchToExistingMeet stops here, without updating options
                    // or joining again.
                    if (BinderHelper.switchToExistingMeet(binder, AppResources.getAppContext())) {
                        return;
                    }

                    // Options are set before joinMeet so the join runs with them.
                    LiveMeetManager.getInstance().updateMeetOptions(true, false);
                    MeetSdk.joinMeet(meetId, null);
                } else {
                    // When the meet cannot be accepted, it is presented as a ring using the
                    // notification's user id.
                    RingCallManager.getInstance().startRingWithOptions(binder, userId, true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("MEPNotificationActivity", "retrieveMeetBinder(), errorCode={}, message={}", errorCode, errorMsg);
                // Uses the application context, because no activity reaches this method.
                UiUtils.showToast(AppResources.getAppContext(), R.string.Join_Failed);
            }
        });
    }

    private static void openChat(final Activity activity, final Map<String, String> result,
                                 final long feedSequence) {
        // Opens the chat at the given feed sequence and closes this activity on both success and
        // failure.
        Log.d("MEPNotificationActivity", "openChat: activity={}", activity);
        String chatId = result.get("chat_id");
        MeetSdk.openChat(chatId, feedSequence, new
          ApiCallback<Void>() {

              @Override
              public void onCompleted(Void result) {
                  finishNotificationActivity(activity);
              }

              @Override
              public void onError(int errorCode, String errorMsg) {
                  // MEPObjectNotFoundError only adds a warning log; every error still finishes the
                  // activity.
                  if (errorCode == MEPError.MEPObjectNotFoundError.getCode()) {
                      // The chat was not found
                      Log.w("MEPNotificationActivity", "openChat: show main window");
                  }

                  finishNotificationActivity(activity);
              }
          });
    }

    /**
     * Finish current notification activity
     *
     * @param activity The current activity
     */
    static void finishNotificationActivity(Activity activity) {
        Log.d("MEPNotificationActivity", "finishNotificationActivity: activity={}", activity);

        // Only the trampoline itself closes. A MainActivity, DashboardActivity or
        // OnBoardingActivity handed over by the queue stays open, so handlers can call this
        // without checking which activity they got.
        if (activity instanceof MEPNotificationActivity) {
            activity.finish();
        }
    }

    /**
     * Switch account to target one
     *
     * @param activity      The calling activity.
     * @param targetUserId  The target user id.
     * @param intent        The calling intent.
     * @param switchCallback Callback after switching in executed.
     */
    static void switchAccount(final Activity activity, String targetUserId,
                                     final Intent intent, final Callback switchCallback) {
        // With no local account for the target user, the activity simply closes. Otherwise the
        // switch goes through switchAccountSafely and then AccountManager.switchAccountWithMode,
        // with a snackbar shown while it runs.
        Log.d("MEPNotificationActivity", "switchAccount: ");
        final AccountEntity account = new AccountInteractorImpl().findAccount(targetUserId);
        if (account != null) {
            // Created now but shown only in onSwitched, once the switch has been allowed.
            final Snackbar switchingSnackbar = MepClientInternal.showSwitchingSnackbar(activity);
            final Callback<Void> callback = new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i("MEPNotificationActivity", "switchAccount: success");
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }

                    // The activity is finished and home is shown before the caller's callback
                    // runs, so code such as openChat acts after this screen is gone.
                    finishNotificationActivity(activity);

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        MepClientInternal.showHomeWithFlag(activity, false);
                    } else {
                        MepClientInternal.showHomeWithFlag(activity, true);
                    }

                    // switchCallback is reached only here; neither onError nor a cancelled switch
                    // calls it.
                    if (switchCallback != null) {
                        switchCallback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }

                    Log.e("MEPNotificationActivity", "switchAccount: errorCode={}, message={}", errorCode, errorMsg);
                    // 408 runs session-expired handling and finishes, and 2085 shows the
                    // logged-out dialogs, whose dismiss callback finishes the activity later. Any
                    // other code just finishes.
                    if (errorCode == 408) {
                        // Session timeout
                        showSessionExpiredDialog(activity, intent);
                        // Finish current notification activity
                        finishNotificationActivity(activity);
                    } else if (errorCode == 2085) {
                        showAccountSwitchDialogs(activity, account, intent);
                    } else {
                        finishNotificationActivity(activity);
                    }
                }
            };

            MepClientInternal.switchAccountSafely(activity, account, new AccountSwitchListener() {
                @Override
                public void onSwitched(AccountEntity target) {
                    switchingSnackbar.show();
                    AccountManager.getInstance().switchAccountWithMode(target, false, callback);
                }

                @Override
                public void onCancel() {
                    // Declining the switch closes the activity without calling switchCallback.
                    finishNotificationActivity(activity);
                }
            });
        } else {
            finishNotificationActivity(activity);
        }
    }

    /**
     * Show session expired dialog
     *
     * @param activity The current activity.
     */
    static void showSessionExpiredDialog(final Activity activity, Intent intent) {
        // Shows nothing itself: the session check is delegated to
        // MepUiUtil.forceCheckSessionTimeout with the original intent, and then this activity
        // closes.
        Log.d("MEPNotificationActivity", "showSessionExpiredDialog: activity={}", activity);

        MepUiUtil.forceCheckSessionTimeout(intent);

        // Finish current notification activity
        finishNotificationActivity(activity);
    }

    private static void showAccountSwitchDialogs(final Activity activity, final AccountEntity acct, final Intent intent) {
        // Shows the logged-out dialog for acct with four callbacks. Support and acknowledge both
        // delete the account first; the support path then opens a dialog with the account's
        // support email. Re-login starts login for the account's domain, carrying the original
        // intent. Dismissal closes this activity.
        AccountManager.getInstance().showLoggedOutDialogWithDismiss(activity, acct,
          // Go to support callback
          (dialogInterface, i) -> {
              // Delete the account
              AccountManager.getInstance().deleteAccount(acct, null);
              DialogHelper.show(activity, acct.getSupportEmail(), null, null);
          },
          // Already know callback
          (dialogInterface, i) -> {
              // Delete the account
              AccountManager.getInstance().deleteAccount(acct, null);

              // Show logged out message
              AccountManager.getInstance().showLoggedOutMessage(activity, acct);
          },
          // Re-login callback
          (dialogInterface, i) -> {
              // Show login dialog
              SessionIntents.startLoginWithTask(activity, acct.getDomain(), intent, false);
          },
          // Dismiss callback
          dialogInterface -> {
              finishNotificationActivity(activity);
          });
    }

    static void switchFromCurrentLoggedOutUser(final Activity activity, final Intent intent) {
        // Check current user
        String baseDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
        // Looks up the account for the current base domain. If one exists, it switches to the next
        // account with a snackbar shown; an empty domain or no matching account only logs.
        Log.d("MEPNotificationActivity", "switchFromCurrentLoggedOutUser: baseDomain={}", baseDomain);
        final AccountEntity currentAcct = AccountManager.getInstance().findAccountByDomain(baseDomain);
        Log.d("MEPNotificationActivity", "switchFromCurrentLoggedOutUser: currentAcct={}", currentAcct);
        // Both conditions must hold: an empty domain is rejected even if findAccountByDomain
        // returned an account.
        if (!TextUtils.isEmpty(baseDomain) && currentAcct != null) {
            // Current is a logged out user, try to switch account
            Log.d("MEPNotificationActivity", "switchFromCurrentLoggedOutUser: last account is logged out, " +
                    "switching to the next...");
            final Snackbar snackbar = MepClientInternal.showSwitchingSnackbar(activity);
            snackbar.show();
            AccountManager.getInstance().switchToNextAccount(currentAcct, new AccountManager.AccountActionCallback() {
                @Override
                public void onSwitched(AccountEntity oldAcct, AccountEntity newAcct) {
                    Log.d("MEPNotificationActivity", "onSwitched: ");
                    // The logged-out account arrives as oldAcct; the queued dialogs below refer to
                    // it, while home is shown for the account switched to.
                    final AccountEntity account = oldAcct;

                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }

                    // The dialogs about the old account are queued for whichever activity next
                    // runs the queue (accepts is always true). They do not depend on the activity
                    // passed in here staying open.
                    ActivityQueue.getInstance().enqueue(new ActivityAction() {
                        @Override
                        public boolean accepts(Activity activity) {
                            return true;
                        }

                        @Override
                        public void run(Activity activity) {
                            showAccountSwitchDialogs(activity, account, intent);
                        }
                    });

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        MepClientInternal.showHomeWithFlag(activity, false);
                    } else {
                        MepClientInternal.showHomeWithFlag(activity, true);
                    }
                }

                @Override
                public void onNoAccountLeft(AccountEntity acct) {
                    Log.d("MEPNotificationActivity", "onLoggedOut: ");
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    // No account left
                    final AccountEntity account = acct;
                    showAccountSwitchDialogs(activity, account, intent);
                }

                @Override
                public void onOtherAccountActive(AccountEntity activeAcct) {

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                }
            });
        } else {
            Log.w("MEPNotificationActivity", "switchFromCurrentLoggedOutUser: cannot switch!");
        }
    }
}
