/*
 * Static entry points that link the SDK to an email or phone number, open chats and live chats,
 * register push tokens, check session timeouts, switch accounts, show session-expired dialogs and
 * navigate to the home screen. init wires local broadcast receivers, a meet-details launcher and
 * meet-limit alerts, and it reads MeetSdk.appContext, which has to be set before init runs.
 * Linking runs from linkWithEmail or linkWithPhoneNumber, sometimes through the Link*Callback
 * classes, into the *Internal methods. On success those persist domains and the identifier, reset
 * the last-active time and finish through subscribeOrg. Listener fields are static and shared by
 * the whole process. ApiCallback arguments are null-checked wherever this class calls them.
 */
package com.belrazo.mepsdk;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.ObservableField;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import app.link.DeepLinkUtil;
import app.shared.module.ModuleRegistry;
import app.recurrence.RecurrenceProvider;

import com.belrazo.binder.config.AppConfig;
import com.belrazo.binder.sdk.ChatManager;
import com.belrazo.binder.common.MeetLimitListener;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.controller.listener.AppListener;
import com.belrazo.binder.lifecycle.ActivityStack;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.ContactEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.sdk.token.TokenInteractor;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.app.BroadcastActions;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.binder.ui.util.BoardPermissionHelper;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.DialogHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.FeatureFlags;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.BinderSdk.ResultCallback;
import com.belrazo.isdk.BinderSdk.SyncState;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.config.ThirdPartyConfig;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.invitation.ui.InvitationFragment;
import com.belrazo.mepsdk.meetedit.MeetDetailsFragment;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.receiver.ConnectionReceiver;
import com.belrazo.mepsdk.sr.SrFragment;
import com.belrazo.mepsdk.util.MepCommonUtil;
import com.belrazo.mepsdk.util.QuickLinksUtil;
import com.belrazo.mepsdk.util.SessionIntents;
import com.belrazo.mepsdk.util.SsoHelper;
import com.belrazo.mepsdk.util.TransactionUtil;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.spi.module.Module;
import com.belrazo.spi.provider.Provider;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ServiceLoader;

import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;
import org.parceler.Parcels;

public class MepClientInternal {
    static final String TAG = "MEPClientInternal";

    private static AppListener appListener;
    private static StatusListener statusListener;
    private static UriListener uriListener;
    private static RefreshListener refreshListener;
    private static AddFileListener addFileListener;
    /**
     * This is the fallback session timeout in seconds. getSessionTimeoutMillis reads it only when
     * the server setting is 0; if it is also 0, the timeout becomes 3000000000 ms.
     */
    public static long localSessionTimeout;
    /**
     * Created at class initialisation with the no-argument Handler constructor, so it posts to the
     * looper of the thread that first loads this class. switchAccountSafely uses it to deliver
     * onSwitched after a meet is left successfully.
     */
    private static Handler mainHandler = new Handler();

    public static ObservableField<Boolean> getStateFlag() {
        return AppConfig.stateFlag;
    }

    public static ObservableField<Boolean> getOtherStateFlag() {
        return AppConfig.otherStateFlag;
    }

    public static StatusListener getStatusListener() {
        return statusListener;
    }

    /**
     * Registers the three local receivers and an activity listener that opens MeetDetailsFragment
     * for result. It then registers the recurrence provider and the meet-limit alerts.
     * registerReceivers uses MeetSdk.appContext, so that context must already exist.
     */
    public static void init() {
        registerReceivers();

        AppResources.getInstance().registerActivityListener(new ActivityRegistry.ActivityListener() {
            @Override
            public void onLaunch(Context context, Bundle args) {
                // startFragmentForResult needs an Activity, so a launch from any other context is
                // silently dropped.
                if (context instanceof Activity) {
                    UiUtils.startFragmentForResult((Activity) context, 133,
                            ActivityRegistry.getActivityClass(8), MeetDetailsFragment.class.getName(),
                            args, MeetDetailsFragment.TAG);
                }
            }
        });
        AppResources.getInstance().registerRecurrenceProvider(new RecurrenceProvider());

        // meet related alerts
        showMeetLimitAlerts();
    }

    /**
     * Gives ChatManager a limit listener in which only the invite, schedule and participant limit
     * events show UI. The other six callbacks are empty, so those events produce nothing visible.
     */
    private static void showMeetLimitAlerts() {
        ChatManager.setLimitListener(new MeetLimitListener() {
            @Override
            public void onScheduleWarning() {

            }

            @Override
            public void onInviteLimitReached(long total, long current) {
                // The message ends with the counts as current/total. For example, current 25 and
                // total 25 append "(25/25)" after the localized text.
                MXAlertDialog.showAlert(AppResources.getAppContext(),
                        AppResources.getString(R.string.Unable_to_invite),
                        String.format("%s (%d/%d)",
                                AppResources.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting),
                                current, total),
                        R.string.Dismiss, null);
            }

            @Override
            public void onScheduleLimitReached(long maxDuration) {
                // PrettyTime's reference point is the epoch, so formatting new Date(maxDuration)
                // phrases maxDuration milliseconds as a span from that point rather than as a
                // calendar date. For example, 7200000 is phrased as a two-hour span.
                PrettyTime prettyTime = new PrettyTime(new Date(0));
                String durationStr = prettyTime.format(new Date(maxDuration));
                MXAlertDialog.showMessageDialog(AppResources.getAppContext(),
                        AppResources.getFormattedString(R.string.to_schedule_longer_than_upgrade_your_plan,
                                durationStr), null);
            }

            @Override
            public void onUpgradeRequired() {

            }

            @Override
            public void onMeetLimitWarning(String meetId, long limit, long current) {

            }

            @Override
            public void onRecordingLimit(String meetId, long limit) {

            }

            @Override
            public void onParticipantLimitReached(String title, long max) {
                MXAlertDialog.showAlert(AppResources.getAppContext(),
                        null,
                        AppResources.getFormattedString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo, max),
                        R.string.Dismiss, null);
            }

            @Override
            public void onParticipantWarning(String meetId, long max) {

            }

            @Override
            public void onStorageLimit(long limit) {

            }
        });
    }

    /**
     * All three receivers are registered with the LocalBroadcastManager of MeetSdk.appContext.
     * Only in-process broadcasts sent through that manager reach them.
     */
    private static void registerReceivers() {
        // register broadcast receiver
        ConnectionReceiver receiver = new ConnectionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_CONNECTIVITY);
        LocalBroadcastManager.getInstance(MeetSdk.appContext).registerReceiver(receiver, filter);


        // record active time
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(BroadcastActions.ACTION_ACTIVE_TIME);
        LocalBroadcastManager.getInstance(MeetSdk.appContext).registerReceiver(activeTimeReceiver, filter2);


        IntentFilter filter3 = new IntentFilter();
        filter3.addAction(BroadcastActions.ACTION_OPEN_CHAT);
        LocalBroadcastManager.getInstance(MeetSdk.appContext).registerReceiver(openChatReceiver, filter3);
    }

    /**
     * Stamps the current wall-clock time as last active whenever ACTION_ACTIVE_TIME arrives.
     * saveLastActiveTime decides whether the time is kept per domain or in a single preference.
     */
    private static BroadcastReceiver activeTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_ACTIVE_TIME.equals(action)) {
                saveLastActiveTime(System.currentTimeMillis());
            }
        }
    };

    /**
     * Opens the chat folder carried by an ACTION_OPEN_CHAT broadcast. Either parcel extra may be
     * absent, in which case a null binder or null folder is passed to getStartIntentForFolder.
     */
    private static BroadcastReceiver openChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_OPEN_CHAT.equals(action)) {
                UserBinderVO uvo = Parcels.unwrap(intent.getParcelableExtra("UserBinderVO"));
                BinderFolderVO fvo = Parcels.unwrap(intent.getParcelableExtra("BinderFolderVO"));
                Intent chatIntent = OpenChat.ChatActivity.getStartIntentForFolder(context, uvo == null ? null : uvo.toUserBinder(),
                        (fvo == null) ? null : fvo.toBinderFolder());
                chatIntent.putExtra("remove_conversation_fragment", true);
                context.startActivity(chatIntent);
            }
        }
    };

    /**
     * Performs the link itself by sending the email (with a null phone), the names and the
     * visibility through setUserPrivacy. On success the steps run in order: branding is reset,
     * then the current domains and the email are persisted for a later linkWithEmail to compare
     * against. Next the last-active time is zeroed and the base domain's stored session timeout is
     * removed. Errors are forwarded to callback unchanged.
     */
    static void linkWithEmailInternal(final String email, final String firstName, final String lastName, final boolean presentedToPublic, final ApiCallback<Void> callback) {
        InteractorFactory.getInstance().makeLoginInteractor().setUserPrivacy(email, null, firstName, lastName, presentedToPublic, new Callback<Void>() {
            @Override
            public void onCompleted(Void object) {
                BrandingManager.getInstance().reset();

                Log.i(TAG, "linkWithEmail: success");

                LinkPrefs.saveDomains(
                        AppResources.getAppContext(),
                        ChatClientDelegateImpl.getInstance().getBaseDomain(),
                        ChatClientDelegateImpl.getInstance().getHttpsDomain(),
                        ChatClientDelegateImpl.getInstance().getWssDomain());
                LinkPrefs.saveEmail(AppResources.getAppContext(), email);

                // 0 means no recorded activity, and isSessionTimedOut treats 0 as not timed out. A
                // freshly linked account therefore never starts with an expired session.
                saveLastActiveTime(0);

                AccountManager.removeSessionTimeout(ChatClientDelegateImpl.getInstance().getBaseDomain());

                // The caller's callback completes inside subscribeOrg, not here. That happens once
                // the org subscription settles, or at once when there is no org id.
                subscribeOrgEvents(callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "linkWithEmail: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);

                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Phone counterpart of linkWithEmailInternal. It passes a null email, persists the phone
     * number instead of an email, and follows the same success sequence and error forwarding.
     */
    static void linkWithPhoneNumberInternal(final String phoneNumber, final String firstName, final String lastName, final boolean presentedToPublic, final ApiCallback<Void> callback) {
        InteractorFactory.getInstance().makeLoginInteractor().setUserPrivacy(null, phoneNumber, firstName, lastName, presentedToPublic, new Callback<Void>() {
            @Override
            public void onCompleted(Void object) {
                BrandingManager.getInstance().reset();

                Log.i(TAG, "linkWithPhoneNumber: success");

                LinkPrefs.saveDomains(
                        AppResources.getAppContext(),
                        ChatClientDelegateImpl.getInstance().getBaseDomain(),
                        ChatClientDelegateImpl.getInstance().getHttpsDomain(),
                        ChatClientDelegateImpl.getInstance().getWssDomain());
                LinkPrefs.savePhone(AppResources.getAppContext(), phoneNumber);

                saveLastActiveTime(0);

                AccountManager.removeSessionTimeout(ChatClientDelegateImpl.getInstance().getBaseDomain());

                subscribeOrgEvents(callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "linkWithPhoneNumber: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);

                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Brings tClass to the front in one of three ways. If context is already that activity, it
     * restarts itself: on Android P and later by relaunching intent with clear-task, clear-top and
     * no animation, and on earlier versions through recreate(). Otherwise a tracked instance found
     * by ActivityTracker is either refreshed when refresh is true, or removed from tracking before
     * intent starts a new one. finishActivities then clears the tracked tClass activities.
     */
    private static <T extends Activity> void showMepWindow(Context context, Class<T> tClass, boolean refresh, Intent intent, boolean finishActivities) {
        Log.d(TAG, "internalShowMEPWindow: context={}, tClass={}, refresh={}, finishActivities={}",
                context, tClass, refresh, finishActivities);
        if (tClass.isInstance(context)) {
            // overridePendingTransition(0, 0) is called around startActivity, together with
            // FLAG_ACTIVITY_NO_ANIMATION, so the relaunch shows no transition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ((Activity) context).overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(0, 0);
            } else {
                ((Activity) context).recreate();
            }
        } else {
            Activity activity = ActivityTracker.getInstance().findActivity(tClass);
            Log.d(TAG, "internalShowMEPWindow: activity={}", activity);
            // On the refresh path for P and later, the old instance is dropped from the tracker
            // and intent starts a new one. Before P the existing instance is recreated in place
            // and intent is unused. The early return keeps the plain start below from also
            // running.
            if (activity != null && refresh) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ActivityTracker.getInstance().removeActivity(activity);
                    activity.overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(intent);
                } else {
                    activity.recreate();
                }
                if (finishActivities) {
                    ActivityTracker.getInstance().clearActivity(tClass);
                }
                return;
            }

            // Without refresh, an existing instance is only removed from ActivityTracker before
            // intent is started.
            if (activity != null)
                ActivityTracker.getInstance().removeActivity(activity);
            context.startActivity(intent);
            if (finishActivities) {
                ActivityTracker.getInstance().clearActivity(tClass);
            }
        }
    }

    /**
     * start up invite client fragment activity
     */
    public static void inviteClient(Context context, boolean fromTimeline) {
        Log.d(TAG, "inviteClient: ");
        // The in-app InvitationFragment is used when the session may invite clients or is
        // internal-only. Otherwise SendInvitationActivity starts, using its client intent only
        // when launched from the timeline.
        if (SessionManager.getInstance().getSession().getSettings().canInviteClient() || SessionManager.getInstance().getSession().getSettings().isInternalOnly()) {
            Bundle args = new Bundle();
            args.putBoolean("arg_invite_client_from_timeline", fromTimeline);
            UiUtils.showFragment(context, ActivityRegistry.getActivityClass(8), InvitationFragment.class.getName(), args, InvitationFragment.class.getSimpleName());
        } else {
            if (fromTimeline) {
                context.startActivity(SendInvitationActivity.createClientIntent(context));
            } else {
                context.startActivity(SendInvitationActivity.createIntent(context));
            }
        }
    }

    /**
     * start up invite internal fragment activity
     */
    public static void inviteInternal(Context context, boolean fromTimeline) {
        Log.d(TAG, "inviteInternal: ");
        // Internal-only sessions get InvitationFragment flagged as internal. All other sessions
        // start SendInvitationActivity's internal intent, and fromTimeline is then ignored.
        if (SessionManager.getInstance().getSession().getSettings().isInternalOnly()) {
            Bundle args = new Bundle();
            args.putBoolean("arg_invite_client_from_timeline", fromTimeline);
            args.putBoolean("arg_invite_is_internal", true);
            UiUtils.showFragment(context, ActivityRegistry.getActivityClass(8), InvitationFragment.class.getName(), args, InvitationFragment.class.getSimpleName());
        } else {
            Intent localIntent = SendInvitationActivity.createInternalIntent(context);
            context.startActivity(localIntent);
        }
    }

    /**
     * Returns true only when the intent carries a non-empty user id equal to the current user's
     * id. A null intent or a missing id gives false.
     */
    public static boolean isCurrentUserIntent(Intent intent) {
        final String userId = getUserIdExtra(intent);
        return !TextUtils.isEmpty(userId) && TextUtils.equals(userId, AppResources.getCurrentUserId());
    }

    /**
     * Prefers the "user_id" extra and falls back to "userId" when the first is null or empty. A
     * null intent returns null.
     */
    public static String getUserIdExtra(Intent intent) {
        String userId = null;
        if (intent != null) {
            userId = intent.getStringExtra("user_id");
            if (TextUtils.isEmpty(userId)) {
                userId = intent.getStringExtra("userId");
            }
        }
        return userId;
    }

    /**
     * Only intents addressed to the current user are checked; any other intent returns false
     * without a lookup. With site names enabled, the timeout is checked for the domain of the
     * intent's account. A missing account counts as not timed out, and getAccountFromIntent always
     * returns null when DeepLinkUtil.isTablet is false. Without site names, the current base
     * domain is checked.
     */
    public static boolean isSessionTimeout(Intent intent) {
        boolean timeout = false;

        if (isCurrentUserIntent(intent)) {
            if (CommonHelper.isSiteNameEnabled(MeetSdk.appContext)) {
                AccountEntity a = MepClientInternal.getAccountFromIntent(intent);
                if (a != null) {
                    timeout = AccountManager.isSessionTimedOut(a.getDomain());
                }
            } else {
                timeout = AccountManager.isSessionTimedOut(ChatClientDelegateImpl.getInstance().getBaseDomain());
            }

            Log.d(TAG, "isCurrentSessionTimeout: timeout={}", timeout);
        }

        return timeout;
    }

    public static void loginWithKey(String linkKey, final ApiCallback<Void> callback) {
        MeetSdk.loginWithKey(linkKey, callback);
    }

    /**
     * Links the SDK to email. If the SDK is already linked and the stored email is non-empty and
     * different, it logs out, clears the stored link and calls itself again. An empty or identical
     * stored email completes callback at once without contacting the server. When not linked, the
     * DeepLinkUtil.isTablet branch first checks the base domain's stored account through
     * LinkEmailCallback; otherwise it links directly.
     */
    public static void linkWithEmail(final String email,
                                      final String firstName,
                                      final String lastName,
                                      final boolean presentedToPublic,
                                      final ApiCallback<Void> callback) {
        Log.i(TAG, "linkWithEmail() called");

        MeetSdk.initialize();

        final String vl = LinkPrefs.getEmail(AppResources.getAppContext());
        if (MeetSdk.isLinked()) {
            // For example, a stored value A with a requested value B gives true. An empty stored
            // value gives false even if the requested email is new, so the current link is kept
            // and reported as complete.
            boolean unbind = !TextUtils.isEmpty(vl) && !TextUtils.equals(vl, email);
            if (unbind) {
                MeetSdk.logoutAccount(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void object) {
                        LinkPrefs.clearLinkedAccount(AppResources.getAppContext());
                        // Re-entering after logout runs the linked check again with the link prefs
                        // cleared. A logout error goes to callback, and the link is not attempted.
                        MepClientInternal.linkWithEmail(email, firstName, lastName, presentedToPublic, callback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                    }
                });
            } else if (callback != null) {
                callback.onCompleted(null);
            }
        } else if (DeepLinkUtil.isTablet(AppResources.getAppContext())) {
            final String baseDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
            // Every outcome of this query, including a delete of a logged-out account, ends in
            // linkWithEmailInternal with the same callback.
            AccountManager.getInstance().queryAccountStatusByDomain(baseDomain, new LinkEmailCallback(email, firstName, lastName, presentedToPublic, callback));
        } else {
            linkWithEmailInternal(email, firstName, lastName, presentedToPublic, callback);
        }
    }


    /**
     * Phone variant of linkWithEmail with the same unbind-and-retry rules, keyed on the stored
     * phone number.
     */
    public static void linkWithPhoneNumber(final String phoneNumber,
                                            final String firstName,
                                            final String lastName,
                                            final boolean presentedToPublic,
                                            final ApiCallback<Void> callback) {
        Log.i(TAG, "linkWithPhoneNumber() called");

        MeetSdk.initialize();

        final String vl = LinkPrefs.getPhone(AppResources.getAppContext());
        if (MeetSdk.isLinked()) {
            boolean unbind = !TextUtils.isEmpty(vl)
                    && !TextUtils.equals(vl, phoneNumber);
            if (unbind) {
                MeetSdk.logoutAccount(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void object) {
                        LinkPrefs.clearLinkedAccount(AppResources.getAppContext());
                        MepClientInternal.linkWithPhoneNumber(phoneNumber, firstName, lastName,
                                presentedToPublic, callback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                    }
                });
            } else if (callback != null) {
                callback.onCompleted(null);
            }
        } else if (DeepLinkUtil.isTablet(AppResources.getAppContext())) {
            final String baseDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
            // Applies the same pre-link cleanup of a logged-out stored account as the email path,
            // through LinkPhoneNumberCallback.
            AccountManager.getInstance().queryAccountStatusByDomain(baseDomain, new LinkPhoneNumberCallback(phoneNumber, firstName, lastName, presentedToPublic, callback));
        } else {
            linkWithPhoneNumberInternal(phoneNumber, firstName, lastName, presentedToPublic, callback);
        }
    }

    /**
     * Returns whether a module for name is available, creating and registering one on first use.
     * The module comes from the first Provider that ServiceLoader finds for the registered class.
     * If no provider exists, nothing is registered and false is returned, so a later call tries
     * again.
     */
    public static final boolean loadModule(String name) {
        Class clz = ModuleRegistry.getModuleClass(name);
        Module module = ModuleRegistry.getModule(clz);
        if (module == null) {
            Log.i(TAG, "load: create fresh module");
            ServiceLoader rules = ServiceLoader.load(clz, clz.getClassLoader());
            if (rules.iterator().hasNext()) {
                // next() on a fresh iterator of the same ServiceLoader returns the first provider,
                // the one whose presence hasNext() just confirmed.
                module = (Module) ((Provider) rules.iterator().next()).create();
                ModuleRegistry.registerModule(name, module);
            }
        }
        Log.i(TAG, "load: module={}", module);
        return module != null;
    }

    static void subscribeOrgEvents(final ApiCallback callback) {
        subscribeOrg(callback);
    }

    /**
     * Refreshes the office-hour status and always completes callback, never reporting an error. On
     * success the status is first stored in AppResources; on failure it is only logged. Both paths
     * call MeetSdk.updateOfficeHourStatus for chatId with 0 and no callback before notifying the
     * caller.
     */
    private static void readOfficeHourStatus(String chatId, final ApiCallback<Void> callback) {
        final Runnable taskCompleted = () -> {
            MeetSdk.updateOfficeHourStatus(chatId, 0, null);
            if (callback != null) {
                callback.onCompleted(null);
            }
        };


        SessionManager.getInstance().getGroupManager().readOfficeHourStatus(new Callback<Integer>() {
            @Override
            public void onCompleted(Integer status) {
                Log.d(TAG, "readOfficeHourStatus: success");
                AppResources.getInstance().getOfficeHourStatus().set(status);
                taskCompleted.run();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "readOfficeHourStatus: errorCode={}, message={}", errorCode, message);
                taskCompleted.run();
            }
        });
    }

    /**
     * Loads the chat by id through the user-binders interactor and opens it. Failures are reported
     * as: not linked; not found when the binder is null; and permission when an ACD chat is opened
     * by a restricted user or has no resolvable board role, or an SR chat by a restricted user.
     * Otherwise it opens SrFragment, the first transaction's detail, or the chat activity
     * positioned at replyCommentSequence, then completes callback.
     */
    public static void openChat(String chatID,
                                long replyCommentSequence,
                                boolean fromNotifications,
                                final ApiCallback<Void> callback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatID, replyCommentSequence);
        if (!MeetSdk.isLinked()) {
            if (callback != null) {
                callback.onError(MEPError.MEPNotLinkedError.getCode(), MEPError.MEPNotLinkedError.getMessage());
            }
            return;
        }

        InteractorFactory.getInstance().makeUserBindersInteractor().getBinder(chatID, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder chat) {
                if (chat == null) {
                    if (callback != null) {
                        callback.onError(MEPError.MEPObjectNotFoundError.getCode(), MEPError.MEPObjectNotFoundError.getMessage());
                    }
                } else {
                    // Falls back to the application context when no activity is on top of
                    // ActivityStack.
                    Context topContext = ActivityStack.getInstance().getTopActivity();
                    if (topContext == null) {
                        topContext = AppResources.getAppContext();
                    }

                    // The permission checks run before any UI is shown. Each failure returns
                    // without completing the callback.
                    if (chat != null && chat.isAcd() && MyProfileInteractorImpl.getInstance().getCurrentUser().isRestricted()) {
                        if (callback != null) {
                            callback.onError(MEPError.MEPPermissionError.getCode(), MEPError.MEPPermissionError.getMessage());
                        }
                        return;
                    }

                    if (chat != null && chat.isAcd() && BoardPermissionHelper.resolveBoardRole(chat.getRoutingChannel()) == null) {
                        if (callback != null) {
                            callback.onError(MEPError.MEPPermissionError.getCode(), MEPError.MEPPermissionError.getMessage());
                        }
                        return;
                    }

                    if (chat != null && chat.isSr()) {
                        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isRestricted()) {
                            if (callback != null) {
                                callback.onError(MEPError.MEPPermissionError.getCode(), MEPError.MEPPermissionError.getMessage());
                            }
                            return;
                        }

                        Bundle args = new Bundle();
                        UserBinderVO userBinderVO = new UserBinderVO();
                        userBinderVO.copyFrom(chat);
                        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                        UiUtils.showFragment(topContext, ActivityRegistry.getActivityClass(8), SrFragment.class.getName(), args, SrFragment.TITLE);
                    } else if (chat.isTransaction()) {
                        List<Transaction> transactions = chat.retrieveTransactions();
                        if (!transactions.isEmpty()) {
                            TransactionUtil.openTransactionDetail(topContext, transactions.get(0));
                        }
                    } else {
                        topContext.startActivity(OpenChat.ChatActivity.getStartIntentWithFeed(topContext, chat, String.valueOf(replyCommentSequence), fromNotifications));
                    }

                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * A null channel fails with not-found and the message "invalid channel". If
     * MeetSdk.tryOpenInMeetSdk returns true, this method returns without touching callback.
     * Otherwise office-hour status is read for the channel's id, or, when that id is empty, for an
     * id fetched by TokenInteractor using the channel name.
     */
    public static void openLiveChat(ContactEntity channel,
                                    final ApiCallback<Void> callback) {
        if (channel == null) {
            Log.w(TAG, "openLiveChat: {}", "invalid channel");
            if (callback != null) {
                callback.onError(MEPError.MEPObjectNotFoundError.getCode(), "invalid channel");
            }
            return;
        }

        if (MeetSdk.tryOpenInMeetSdk(callback)) {
            return;
        }

        if (channel != null && !TextUtils.isEmpty(channel.getId())) {
            readOfficeHourStatus(channel.getId(), callback);
        } else {
            TokenInteractor.fetchToken(new Callback<String>() {
                @Override
                public void onCompleted(String id) {
                    readOfficeHourStatus(id, callback);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode=" + errorCode + ", message=" + message);
                    if (callback != null) {
                        // Token errors pass through two mappings: ErrorCodeUtils converts them to
                        // an SDK code, then toSdkErrorCode gives the public code.
                        callback.onError(toSdkErrorCode(ErrorCodeUtils.convertToSDKErrorCode(errorCode)), message);
                    }
                }
            }, "", channel.getName());
        }
    }

    /**
     * Maps an SDK error code to the code reported through the public callbacks.
     */
    public static int toSdkErrorCode(int errorCode) {
        // Traced through the switch: 1 gives 103; 2 or 5 give 104; 3, 4, 8 or 10 give 107; 6 gives
        // 102; 7 or 9 give 105; 11 gives 106. Any other input, for example 0 or 12, keeps 108.
        int code = 108;
        switch (errorCode) {
            case 1:
                code = 103;
                break;
            case 2:
            case 5:
                code = 104;
                break;
            case 3:
            case 4:
            case 8:
            case 10:
                code = 107;
                break;
            case 6:
                code = 102;
                break;
            case 7:
            case 9:
                code = 105;
                break;
            case 11:
                code = 106;
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * The server's seconds take precedence. A server value of 0 falls back to localSessionTimeout,
     * and 0 there too gives 3000000000 ms. For example, server 0 and local 900 give 900000 ms, and
     * server 1800 gives 1800000 ms whatever the local value.
     */
    private static long getSessionTimeoutMillis() {
        long timeoutSeconds = SessionManager.getInstance().getSession().getSettings().getSessionTimeoutSeconds();
        if (timeoutSeconds == 0) {
            Log.d(TAG, "readSessionExpiredConfig: use local config");
            timeoutSeconds = localSessionTimeout;
        }

        long timeoutMillis = (timeoutSeconds == 0) ?
                3000000000L : timeoutSeconds * 1000L;
        Log.v(TAG, "readSessionExpiredConfig() return {} seconds", String.valueOf(timeoutMillis / 1000));
        return timeoutMillis;
    }

    /**
     * A last-active time of 0 never counts as timed out. Otherwise the elapsed wall-clock time is
     * compared inclusively: last active 1000000, timeout 600000 and now 1600000 give exactly
     * 600000 elapsed, which already counts as timed out.
     */
    public static boolean isSessionTimedOut() {
        long lastActiveTime = MeetSdk.getLastActiveTime();
        final long timeoutMillis = getSessionTimeoutMillis();
        Log.d(TAG, "calcSessionTimedOut: lastActiveTime={}, timeout={}", lastActiveTime, timeoutMillis);

        return lastActiveTime != 0 && (System.currentTimeMillis() - lastActiveTime) >= timeoutMillis;
    }

    /**
     * Convenience form with no transaction channel and no callback.
     */
    public static void registerDeviceToken(String userId, String token, String channelId, String action) {
        registerNotification(userId, token, channelId, null, action, null);
    }

    /**
     * Sends the push token with the JSON from createFcmNotificationInfo. With site names enabled
     * and an empty userId, the token is uploaded for every stored account, and callback completes
     * right away only when there are more than one. With a non-empty userId, it is uploaded for
     * that account alone and callback completes without waiting. Upload responses are only logged.
     */
    public static void registerNotification(String userId, String token, String channelId,
                                            String transactionsChannelId, String action, final ApiCallback<Void> callback) {
        final String packageName = (MeetSdk.appContext == null) ? null : MeetSdk.appContext.getPackageName();
        String extra = createFcmNotificationInfo(MeetSdk.appContext, channelId, transactionsChannelId, action);
        Log.i(TAG, "registerNotification: extra={}", extra);

        boolean updateAll = false;
        if (CommonHelper.isSiteNameEnabled(MeetSdk.appContext)) {
            if (TextUtils.isEmpty(userId)) {
                Log.d(TAG, "registerNotification: update all accounts");
                List<AccountEntity> allAccts = new AccountInteractorImpl().getAccounts();
                // updateAll also gates the fetch below. With zero or one stored account it stays
                // false, so the fetch still runs and reports to callback after the per-account
                // upload.
                updateAll = allAccts.size() > 1;
                for (AccountEntity a : allAccts) {
                    final String uid = a.getUserId();
                    AccountProvider.getBinderSdk().uploadFile(uid, token, null, extra, packageName, new ResultCallback() {
                        @Override
                        public void onComplete(JsonResponse response, String requestId) {
                            Log.d(TAG, "updateDeviceTokenWithAccount: response={}", response);
                        }
                    });
                }

                if (updateAll && callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                Log.d(TAG, "registerNotification: accountId={}", userId);
                AccountProvider.getBinderSdk().uploadFile(userId, token, null, extra, packageName, new ResultCallback() {
                    @Override
                    public void onComplete(JsonResponse response, String requestId) {
                        Log.d(TAG, "updateDeviceTokenWithAccount: response={}", response);
                    }
                });

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        }

        Log.d(TAG, "registerNotification: hasMultiAccts={}", updateAll);
        // With site names off (one account), or an empty user id and at most one stored account,
        // the token goes through fetch. That path reports the server result to the callback.
        if (!updateAll && (TextUtils.isEmpty(userId) || !CommonHelper.isSiteNameEnabled(MeetSdk.appContext))) {
            AccountProvider.getBinderSdk().fetch(token, null, extra, packageName, new ResultCallback() {
                @Override
                public void onComplete(JsonResponse response, String requestId) {
                    // A non-success response maps its error code through ErrorCodeUtils and then
                    // toSdkErrorCode, and passes the server's description as the message.
                    if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(toSdkErrorCode(ErrorCodeUtils.convertToSDKErrorCode(response.getErrorCode())),
                                    response.getErrorDescription());
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the JSON string sent with the token. The top level holds an optional
     * restricted_package_name and a notification object with click_action and each non-empty
     * channel id. For example, package p, channel c and no transaction channel give
     * restricted_package_name p plus notification with click_action and android_channel_id c. A
     * JSONException is only printed, and whatever was built so far is still returned.
     */
    static String createFcmNotificationInfo(Context context, String channelId, String trxLiveStatusChannelId, String clickAction) {
        Log.i(TAG, "createFcmNotificationInfo: notificationChannelId={}, transactionChannelId={}, clickAction={}",
                channelId, trxLiveStatusChannelId, clickAction);
        String packageName = (context == null) ? null : context.getPackageName();
        JSONObject parent = new JSONObject();
        try {
            if (!TextUtils.isEmpty(packageName)) {
                parent.put("restricted_package_name", packageName);
            }

            JSONObject body = new JSONObject();
            // org.json removes a key when put is given null, so a null clickAction leaves
            // click_action out of the notification object.
            body.put("click_action", clickAction);

            if (!TextUtils.isEmpty(channelId)) {
                body.put("android_channel_id", channelId);
            }

            if (!TextUtils.isEmpty(trxLiveStatusChannelId)) {
                body.put("android_transaction_channel_id", trxLiveStatusChannelId);
            }

            parent.put("notification", body);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parent.toString();
    }

    /**
     * The user counts as logged in only when feature flags exist and allow viewing.
     */
    public static boolean isUserLoggedIn() {
        FeatureFlags flags = SessionManager.getInstance().getFeatureFlags();
        return flags != null && flags.canView();
    }

    /**
     * Every condition must hold: not in offline mode, flags present, sharing and viewing allowed,
     * and SSO not enabled.
     */
    public static boolean isReadyForMeet() {
        FeatureFlags flags = SessionManager.getInstance().getFeatureFlags();

        return !SessionManager.getInstance().getSession().getSettings().isOfflineMode() &&
                flags != null && flags.canShare() &&
                !SsoHelper.isSsoEnabled() &&
                flags != null && flags.canView();
    }

    /**
     * Requires online mode, an org setup marked as required for the current user, and no access
     * token in the session's user state.
     */
    public static boolean canShowOrgSetup() {
        return !SessionManager.getInstance().getSession().getSettings().isOfflineMode() &&
                MyProfileInteractorImpl.getInstance().getCurrentUser().isOrgSetupRequired() &&
                TextUtils.isEmpty(SessionManager.getInstance().getSession().getUserState().accessToken);
    }

    /**
     * The checks run in order, and the first one that fails returns false: the meet has ended,
     * another meet is in progress, sync state is not ONLINE, or a UC meet meets an active phone
     * call.
     */
    public static boolean canAcceptMeet(UserBinder chat) {
        if (chat.isMeetEnded()) {
            Log.d(TAG, "canAccept: meet ended");
            return false;
        }

        if (LiveMeetManager.isMeetInProgress()) {
            Log.d(TAG, "canAccept: already in a meet");
            return false;
        }

        if (AccountProvider.getBinderSdk().getSyncState() != SyncState.ONLINE) {
            Log.d(TAG, "canAccept: user offline");
            return false;
        }

        if (chat.isUCMeet() && CommonHelper.isPhoneCallActive(AppResources.getAppContext())) {
            Log.d(TAG, "canAccept: in phone call");
            return false;
        }

        return true;
    }

    /**
     * Reads the single preference that saveLastActiveTime writes when site names are off,
     * defaulting to 0. The 0L default is a Long, so the cast holds when nothing is stored.
     * Per-domain timestamps kept in AccountManager are not read here.
     */
    static long getLastActiveTime() {
        return (Long) PreferenceHelper.get(MeetSdk.appContext, "last_active_timestamp", 0L);
    }

    /**
     * With site names enabled the timestamp is stored per current base domain through
     * AccountManager; otherwise it goes to one preference key. Passing 0 resets it.
     */
    public static void saveLastActiveTime(long timestamp) {
        if (CommonHelper.isSiteNameEnabled(MeetSdk.appContext)) {
            AccountManager.setLastActiveTimestamp(ChatClientDelegateImpl.getInstance().getBaseDomain(), timestamp);
        } else {
            PreferenceHelper.put(MeetSdk.appContext, "last_active_timestamp", timestamp);
        }
    }

    /**
     * @return <code>true</code> if we are switching account; otherwise, return <code>false</code>.
     */
    public static boolean isDomainChanged(String baseDomain, String httpsUrl, String socketUrl) {
        // A base-domain change counts only when baseDomain is non-empty and differs from the
        // current base domain.
        boolean res = !TextUtils.isEmpty(baseDomain) && !TextUtils.equals(baseDomain, ChatClientDelegateImpl.getInstance().getBaseDomain());

        // Unless both URLs are given, only the base domain decides the result.
        if (TextUtils.isEmpty(httpsUrl) || TextUtils.isEmpty(socketUrl)) {
            return res;
        }

        // With both URLs given, a mismatch in the https or socket domain means a change even when
        // the base domain matches. For example, the same base domain with a different socket URL
        // returns true, while all three matching returns false.
        return TextUtils.equals(httpsUrl, ChatClientDelegateImpl.getInstance().getHttpsDomain()) &&
                TextUtils.equals(socketUrl, ChatClientDelegateImpl.getInstance().getWssDomain()) ? res : true;
    }

    public static void setAppListener(AppListener listener) {
        appListener = listener;
    }

    /**
     * Switches accounts only after any live meet is handled. With no meet in progress, onSwitched
     * runs at once on the calling thread. Otherwise the user is asked in a dialog: the positive
     * button shows progress and leaves the meet, and the switch goes ahead whether leaving
     * succeeds or fails. Any other button calls onCancel.
     */
    public static void switchAccountSafely(final Context context, AccountEntity newAccount, final AccountSwitchListener listener) {
        Log.d(TAG, "checkSwitchConditions: ");
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "safeSwitchAccount: meet existing");
            MepCommonUtil.showSwitchMeetDialog(context, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ProgressHelper.show(context, null, false);
                    LiveMeetManager.getInstance().leaveMeet(new MeetCallback<Void>() {
                        @Override
                        public void onCompleted(Void param) {
                            ProgressHelper.hide();
                            if (listener != null) {
                                // Success is posted to mainHandler, while the failure path below
                                // calls onSwitched directly from the MeetCallback's thread.
                                mainHandler.post(() -> listener.onSwitched(newAccount));
                            }
                        }

                        @Override
                        public void onFailed(MeetError error) {
                            ProgressHelper.hide();
                            if (listener != null) {
                                listener.onSwitched(newAccount);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        Log.d(TAG, "checkSwitchConditions: cancel switching");
                        listener.onCancel();
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onSwitched(newAccount);
            }
        }
    }

    public static UriListener getUriListener() {
        return uriListener;
    }

    public static RefreshListener getRefreshListener() {
        return refreshListener;
    }

    public static AppListener getAppListener() {
        return appListener;
    }

    public static ObservableField<Boolean> getSessionFlag() {
        return SessionState.flag;
    }

    public static AddFileListener getAddFileListener() {
        return addFileListener;
    }

    public static void setAddFileListener(AddFileListener listener) {
        addFileListener = listener;
    }

    /**
     * Builds one add-file entry per quick link returned by QuickLinksUtil.getLocalQuickLinks(2); a
     * null or empty result gives an empty list. Clicking an entry passes chatId, that quick link,
     * and the folder and fragment that the showing view stores under tag_key_1 and tag_key_2 to
     * the current AddFileListener.
     */
    public static ArrayList<ChatConfig.AddFileEntry> buildAddFileEntries(final String chatId) {
        ArrayList<ChatConfig.AddFileEntry> entries = new ArrayList<>();

        List<QuickLinkData> qlds = QuickLinksUtil.getLocalQuickLinks(2);
        if (qlds != null && !qlds.isEmpty()) {
            for (final QuickLinkData qld : qlds) {
                ChatConfig.AddFileEntry entry = new ChatConfig.AddFileEntry();
                entry.setIconImageUrl(qld.getIconUrl());
                entry.setLabelString(qld.getName());
                entry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is looked up at click time, so one set after the entries
                        // were built is still used. With no listener or an empty chatId, the click
                        // does nothing.
                        if (getAddFileListener() != null && !TextUtils.isEmpty(chatId)) {
                            // The casts require the view holding the entry to carry a Folder under
                            // tag_key_1 and a Fragment under tag_key_2. Any other type throws
                            // ClassCastException.
                            Folder folder = (Folder) v.getTag(R.id.tag_key_1);
                            Fragment fragment = (Fragment) v.getTag(R.id.tag_key_2);
                            getAddFileListener().onClick(chatId, folder, qld, fragment);
                        }
                    }
                });

                entries.add(entry);
            }
        }
        return entries;
    }

    public static Fragment newChatFragment(UserBinder chat, ActionListener listener) {
        return MeetDetailsFragment.newInstance(chat, listener, true);
    }

    /**
     * Each setter replaces the single static listener, and passing null clears it.
     */
    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public static void setUriListener(UriListener listener) {
        uriListener = listener;
    }

    public static void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * To create a new conversation
     */
    public static void createNewConversation(final Context context, View view) {

        // Expects MeetSdk.getConfig() to be a ThirdPartyConfig. A registered create listener takes
        // over and receives the view; otherwise CreateChatActivity starts.
        ThirdPartyConfig config = (ThirdPartyConfig) MeetSdk.getConfig();
        ActionListener<Void> listener = config.getCreateListener();
        if (listener != null) {
            Log.i(TAG, "createNewConversation: callback to 3rd party");
            listener.onAction(view, null);
        } else {
            Log.d(TAG, "createNewConversation: ");

            Intent intent = new Intent(context, CreateChatActivity.class);
            // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK,
            // while an Activity context starts it in its own task.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    public static void initSdk() {
        MeetSdk.initialize();
    }

    /**
     * Does nothing below Android O, which has no notification channels. The channel gets default
     * importance and a null description.
     */
    public static void createNotificationChannel(Context context, String id, String n) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "createNotificationChannel: channelId={}, name={}", id, n);
            NotificationChannel channel = new NotificationChannel(id,
                    n,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(null);

            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Shows AccountManager's logged-out dialog for account a with three actions. Each first
     * deletes the account with no callback. The first then shows a dialog with its support email,
     * the second shows the logged-out message, and the third starts login for its domain with over
     * and false as the last flag. listern is passed on as the dismiss listener.
     */
    public static void showAccountChoiceDialog(final Activity activity,
                                               final AccountEntity a,
                                               final Intent over,
                                               DialogInterface.OnDismissListener listern) {
        AccountManager.getInstance().showLoggedOutDialogWithDismiss(activity, a,
                (dialog, which) -> {
                    AccountManager.getInstance().deleteAccount(a, null);
                    DialogHelper.show(activity,
                            a.getSupportEmail(), null, null);
                },
                (dialog, which) -> {
                    AccountManager.getInstance().deleteAccount(a, null);
                    AccountManager.getInstance().showLoggedOutMessage(activity, a);
                },
                (dialog, which) -> {
                    AccountManager.getInstance().deleteAccount(a, null);
                    SessionIntents.startLoginWithTask(activity, a.getDomain(), over, false);
                }, listern);
    }

    /**
     * Returns null when the activity has no android.R.id.content view, so the result has to be
     * null-checked.
     */
    public static Snackbar showSwitchingSnackbar(Activity a) {
        Snackbar switching = null;
        View root = a.findViewById(android.R.id.content);
        if (root != null) {
            switching = ChatViewUtils.showSnackbar(a, root, a.getString(R.string.switching),
                    Snackbar.LENGTH_LONG, true);
        }
        return switching;
    }

    public static void showHome(Context context) {
        showHomeWithFlag(context, false);
    }

    /**
     * showHome and this method both clear tracked home activities, because finishActivities is
     * true; only refresh differs.
     */
    public static void showHomeWithFlag(@Nullable Context context, boolean refresh) {
        showHomeInternal(context, refresh, true);
    }

    /**
     * Completes callback once the org group subscription settles, or immediately when there is no
     * org id. A subscription error is only logged and still completes with success, so linking
     * cannot fail at this step. Both outcomes call group.cleanup() before notifying.
     */
    private static void subscribeOrg(final ApiCallback<Void> callback) {
        if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            final GroupEntity group = new GroupEntity(AccountProvider.getBinderSdk(),
                    MyProfileInteractorImpl.getInstance().getOrgId());
            group.addListener(new GroupEntity.GroupListener() {
                @Override
                public void onGroupSubscribed() {
                    group.cleanup();
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onGroupUpdated() {

                }

                @Override
                public void onError(int errorCode, String error) {
                    Log.i(TAG, "subscribe: errorCode={}, message={}");
                    group.cleanup();
                    if (callback != null) {
                        callback.onCompleted(null);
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
     * Looks up the stored account for the intent's user id only when DeepLinkUtil.isTablet is
     * true; otherwise it returns null.
     */
    @Nullable
    public static AccountEntity getAccountFromIntent(Intent intent) {
        return DeepLinkUtil.isTablet(MeetSdk.appContext) ?
                new AccountInteractorImpl().findAccount(getUserIdExtra(intent)) : null;
    }

    /**
     * A null context falls back to the application context. The muted feature flag selects
     * DashboardActivity, otherwise MainActivity, and showMepWindow decides whether to restart,
     * refresh or start it.
     */
    public static void showHomeInternal(@Nullable Context context, boolean refresh, boolean finishActivities) {
        if (context == null) {
            context = AppResources.getAppContext();
        }
        if (SessionManager.getInstance().getFeatureFlags().isMuted()) {
            showMepWindow(context, DashboardActivity.class, refresh, DashboardActivity.createIntent(context), finishActivities);
        } else {
            showMepWindow(context, MainActivity.class, refresh, MainActivity.createIntent(context), finishActivities);
        }
    }

    /**
     * Shows a confirm dialog titled with the account's display name; a null activity returns
     * without UI. Log In starts login for the account's domain with over and true as the last
     * flag, and Dismiss shows the logged-out message. Both then call listern with a null dialog,
     * so that listener must not dereference its argument.
     */
    public static void showSessionExpiredActivityDialog(final Activity context,
                                                        final AccountEntity a,
                                                        final Intent over,
                                                        final DialogInterface.OnDismissListener listern) {
        Log.d(TAG, "showSessionExpiredActivityDialog: activity={}, a={}", context, a);
        if (context == null) {
            Log.w(TAG, "showSessionExpiredActivityDialog: invalid context!");
            return;
        }

        MXAlertDialog.showConfirmDialog(context,
                AppResources.getFormattedString(R.string.Brand_name_Session_expired, a.getDisplayName()),
                AppResources.getString(R.string.To_continue_please_log_in_again),
                R.string.Log_In,
                R.string.Dismiss,
                new MXAlertDialog.DialogActionCallback() {
                    @Override
                    public void onPositiveClick() {
                        SessionIntents.startLoginWithTask(context, a.getDomain(), over, true);
                        if (listern != null) {
                            listern.onDismiss(null);
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        AccountManager.getInstance().showLoggedOutMessage(context, a);
                        if (listern != null) {
                            listern.onDismiss(null);
                        }
                    }
                });
    }

    public static String getBaseDomain() {
        return ChatClientDelegateImpl.getInstance().getBaseDomain();
    }

    /**
     * Shows a non-cancelable session-expired dialog with no account details, owned by the
     * activity, with dis attached after show(). The positive button only forwards to callback,
     * while the negative button dismisses first and then forwards. Returns null without an
     * activity.
     */
    public static AlertDialog showSessionExpiredDialog(
            final Activity context,
            final Intent intent,
            final DialogInterface.OnClickListener callback,
            DialogInterface.OnDismissListener dis) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}", context);
        if (context == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return null;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(AppResources.getString(R.string.session_expired))
                .setMessage(AppResources.getString(R.string.To_continue_please_log_in_again))
                .setPositiveButton(AppResources.getString(R.string.Log_In),
                        (dialog, which) -> {
                            Log.d(TAG, "showSessionExpiredDialog: click positive button");
                            if (callback != null) {
                                callback.onClick(dialog, which);
                            }
                        })
                .setNegativeButton(AppResources.getString(R.string.Dismiss),
                        (dialog, which) -> {
                            dialog.dismiss();
                            if (callback != null) {
                                callback.onClick(dialog, which);
                            }
                        })
                .setCancelable(false);

        AlertDialog ad = builder.show();
        ad.setOwnerActivity(context);
        ad.setOnDismissListener(dis);

        return ad;
    }

    /**
     * Account-specific variant that returns null for a missing activity or account and captures
     * the domain before any handler runs. Log In dismisses, starts login for that domain with
     * intent and true, then calls callback. Dismiss shows the logged-out message, calls callback,
     * and dismisses last.
     */
    public static AlertDialog showSessionExpiredDialogForAccount(
            final Activity context,
            final AccountEntity a,
            final Intent intent,
            final DialogInterface.OnClickListener callback,
            DialogInterface.OnDismissListener dis) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}, a={}", context, a);
        if (context == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return null;
        }

        if (a == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid account!");
            return null;
        }

        final String brandName = a.getDisplayName();
        final String domain = a.getDomain();

        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        Log.d(TAG, "showSessionExpiredDialog: brandName={}, domain={}", brandName, domain);
        builder.setTitle(AppResources.getFormattedString(R.string.Brand_name_Session_expired,
                brandName))
                .setMessage(AppResources.getString(R.string.To_continue_please_log_in_again))
                .setPositiveButton(AppResources.getString(R.string.Log_In),
                        (dialog, which) -> {
                            Log.d(TAG, "showSessionExpiredDialog: click positive button");
                            dialog.dismiss();
                            SessionIntents.startLoginWithTask(context, domain, intent, true);
                            if (callback != null) {
                                callback.onClick(dialog, which);
                            }
                        })
                .setNegativeButton(AppResources.getString(R.string.Dismiss),
                        (dialog, which) -> {
                            Log.d(TAG, "showSessionExpiredDialog: click negative button");
                            if (a != null)
                                AccountManager.getInstance().showLoggedOutMessage(context, a);
                            if (callback != null) {
                                callback.onClick(dialog, which);
                            }
                            dialog.dismiss();
                        })
                .setCancelable(false);

        AlertDialog ad = builder.show();
        ad.setOwnerActivity(context);
        ad.setOnDismissListener(dis);

        return ad;
    }

    public interface UriListener {
        void onResult(Uri uri);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    public interface StatusListener {
        void onStatus(int status);
    }

    /**
     * switchAccountSafely calls onSwitched with the target account, or onCancel when the user
     * declines to leave a live meet.
     */
    public interface AccountSwitchListener {
        void onSwitched(AccountEntity a);

        void onCancel();
    }

    /**
     * The first argument is the chatId captured by buildAddFileEntries, not a user id.
     */
    public interface AddFileListener {
        void onClick(String userId, Folder parent, QuickLinkData data, Fragment called);
    }
}
