/*
 * Receives incoming intents and sends each one to the right screen. onCreate initialises the SDK
 * and posts handleIntent; onNewIntent stores the new intent and runs handleIntent again. Share
 * actions go to the chat and meet share launchers, whose result comes back through
 * onActivityResult; otherwise they go to login or a session check. moxo links are handled by
 * handleMoxoLink, which only acts on action=login. Supported https links reach processLink, which
 * builds a LinkHandler from the path, checks it, and starts it once the session is ready, with the
 * inner callback classes closing the activity or showing dialogs. The static open and show helpers
 * act on ActivityTracker's current activity, not on this one.
 */
package com.belrazo.mepwl.integration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import app.link.DeepLinkUtil;
import app.link.base.LinkHandler;
import com.belrazo.binder.component.share.ChatLauncher;
import com.belrazo.binder.component.share.MeetLauncher;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.InvalidResetPasswordLinkFragment;
import com.belrazo.mepsdk.profile.password.SetNewPasswordActivity;
import com.belrazo.mepsdk.util.InviteLinkHandler;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.mepsdk.util.ProgressTask;
import com.belrazo.mepsdk.util.SessionIntents;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.config.ServerConfig;
import com.belrazo.mepwl.invitation.BusinessCardActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.router.ActivityRouter;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class MoxoSchemeActivity extends AppCompatActivity {

    private static final String TAG = "MoxoSchemeActivity";

    /**
     * Like the other static open* helpers, this acts on the current activity from
     * ActivityTracker rather than on this activity, and does nothing when there is none.
     */
    static void openSetNewPassword(String token, String email) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        SetNewPasswordActivity.start(activity, token, email);
    }

    /**
     * Works out from the current intent what to do. finish is set only on paths that leave nothing
     * pending, so the activity stays open while processLink runs, while the delayed share launch
     * waits for its result, or while handleMoxoLink's logout is in progress.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        boolean finish = false;
        if (intent == null) {
            finish = true;
        } else {
            final String action = intent.getAction();
            // ACTION_SEND and ACTION_SEND_MULTIPLE drop to the share branch at the bottom; every
            // other action except VIEW finishes at once.
            if (!Intent.ACTION_SEND.equals(action) &&
                    !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                if (!Intent.ACTION_VIEW.equals(action)) {
                    finish = true;
                } else {
                    final Uri uri = intent.getData();
                    if (uri == null) {
                        finish = true;
                    } else {
                        final String scheme = uri.getScheme();
                        if ("moxo".equalsIgnoreCase(scheme)) {
                            finish = handleMoxoLink(uri);
                        } else if ("https".equalsIgnoreCase(scheme) && isSupportedHttpsLink(uri)) {
                            processLink(uri);
                        } else {
                            finish = true;
                        }
                    }
                }
            } else {
                new PermissionHelper().requestPermission(MoxoSchemeActivity.this, 20220, null);
                if (MeetSdk.isLinked()) {
                    // Both launchers get request code 9, the code onActivityResult looks for
                    // before it opens the chosen chat. They run 100 ms later through a Handler on
                    // this thread, after the permission request has been sent.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ChatLauncher.launchForShare(MoxoSchemeActivity.this, 9, intent);
                            MeetLauncher.launchForShare(MoxoSchemeActivity.this, 9, intent);
                        }
                    }, 100);
                } else {
                    // On a tablet, the share is kept only when there is an account for the current
                    // base domain with a non-empty user id. That id is put on the intent as
                    // user_id before the session timeout check. Every other unlinked case opens
                    // the login page.
                    if (DeepLinkUtil.isTablet()) {
                        Log.d(TAG, "handleIntent: not linked in M0 case");
                        boolean success = false;
                        if (AccountManager.getInstance().findAccountByDomain(ChatClientDelegateImpl.getInstance().getBaseDomain()) != null) {
                            final Intent i = getIntent();
                            if (i != null) {
                                final AccountEntity account = AccountManager.getInstance().findAccountByDomain(ChatClientDelegateImpl.getInstance().getBaseDomain());
                                if (account != null && !TextUtils.isEmpty(account.getUserId())) {
                                    Log.d(TAG, "handleIntent: valid account");
                                    i.putExtra("user_id", account.getUserId());
                                    success = true;
                                } else {
                                    success = false;
                                }
                            } else {
                                success = true;
                            }
                            Log.d(TAG, "handleIntent: success={}", success);
                            if (success) {
                                MepUiUtil.forceCheckSessionTimeout(i);
                            } else {
                                showLoginPage();
                            }
                        } else {
                            showLoginPage();
                        }
                    } else {
                        showLoginPage();
                    }
                    // Every unlinked share case finishes here, after handing off to either the
                    // login page or the timeout check.
                    finish = true;
                }
            }
        }
        if (finish) {
            finish();
        }
    }

    /**
     * If the session is already ready, the handler starts at once. Otherwise progress is shown,
     * and the ProgressTask hides it and starts the handler in onComplete. Both paths start the
     * same handler object.
     */
    private void processLinkAfterLogin(final LinkHandler handler) {
        if (SessionManager.getInstance().isReady()) {
            handler.start();
            return;
        }
        ProgressHelper.show(this);
        ProgressTask autoLogin = new ProgressTask() {

            @Override
            protected void onComplete() {
                ProgressHelper.hide();
                handler.start();
            }
        };
        autoLogin.start();
    }

    static void openOnBoarding(String email, String domain, Contact self, String name) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.startActivity(OnBoardingActivity.createSignupIntentWithBinder(activity, email, domain, self, name));
    }

    static void openTransactionDetail(String teamId, String tid) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.startActivity(TransactionDetailActivity.createIntent(activity, teamId, tid));
    }

    private boolean handleMoxoLink(Uri uri) {
        String nlString = Uri.decode(uri.toString());
        final Uri nlUri = Uri.parse(nlString);

        String action = nlUri.getQueryParameter("action");
        if (!"login".equalsIgnoreCase(action)) {
            return true;
        }
        // On a tablet, a linked session or an AddAccountActivity on top goes to login, and an
        // OnBoardingActivity on top gets the link. Otherwise it returns false and nothing is
        // started here.
        if (DeepLinkUtil.isTablet()) {
            if (MeetSdk.isLinked()) {
                handleLoginLink(nlUri);
                return true;
            }
            Activity top = ActivityTracker.getInstance().getTopActivity();
            if (top instanceof AddAccountActivity) {
                handleLoginLink(nlUri);
                return true;
            }

            if (top instanceof OnBoardingActivity) {
                openOnBoardingWithUri(nlUri);
                return true;
            }
            return false;
        } else {
            // On a phone, a linked account is logged out first. Both logout outcomes open
            // onboarding with the link and finish from the callback, so false is returned to keep
            // the activity open until then.
            if (MeetSdk.isLinked()) {
                MeetSdk.logoutAccount(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        openOnBoardingWithUri(nlUri);
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        openOnBoardingWithUri(nlUri);
                        finish();
                    }
                });

                return false;
            }
            openOnBoardingWithUri(nlUri);
            return true;
        }
    }

    /**
     * On a tablet, any host that passes the domain-suffix check is accepted; on a phone, only the
     * same base domain is. In both cases the path must also map to a handler in createLinkHandler.
     */
    private boolean isSupportedHttpsLink(Uri uri) {
        if (DeepLinkUtil.isTablet()) {
            if (!DeepLinkUtil.hasDomainSuffix(this, uri)) {
                return false;
            }
        } else {
            if (!DeepLinkUtil.isSameBaseDomain(uri)) {
                return false;
            }
        }
        return createLinkHandler(uri) != null;
    }

    /**
     * The link callbacks use this to skip UI work and finish() once the activity is finishing or
     * destroyed.
     */
    private boolean isAlive() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Replays any pending ActivityRouter route before the link is checked. A linked account uses
     * the linked route. Otherwise the plain route is used, but on a tablet only when there are no
     * binders.
     */
    private void requestLinkPermissions() {
        if (MeetSdk.isLinked()) {
            if (ActivityRouter.hasPendingLinkedRoute(this)) {
                ActivityRouter.routeLinked(MoxoSchemeActivity.this);
            }
        } else if (DeepLinkUtil.isTablet()) {
            if (!DeepLinkUtil.hasBinders()) {
                if (ActivityRouter.hasPendingRoute(this)) {
                    ActivityRouter.route(MoxoSchemeActivity.this);
                }
            }
        } else {
            if (ActivityRouter.hasPendingRoute(this)) {
                ActivityRouter.route(MoxoSchemeActivity.this);
            }
        }
    }

    /**
     * Starts login for the link's host and carries the whole link as a URI bundle.
     */
    static void openLinkHost(Uri uri, boolean onboarding) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        Bundle appLinkData = uri != null ? DeepLinkUtil.createUriBundle(uri) : null;
        SessionIntents.startLoginWithLink(activity, uri.getHost(), null, null, appLinkData, onboarding);
    }

    /**
     * A null or empty appLinkData sends no bundle; any other value is wrapped with createQrBundle.
     */
    public static void openLinkTarget(String serverDomain, String email, String binderInfo, String appLinkData, boolean onboarding) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        Bundle bundle;
        if (!TextUtils.isEmpty(appLinkData)) {
            bundle = DeepLinkUtil.createQrBundle(appLinkData);
        } else {
            bundle = null;
        }
        SessionIntents.startLoginWithLink(activity, serverDomain, email, binderInfo, bundle, onboarding);
    }

    /**
     * The same listener is given for both dialog buttons, so either choice finishes the activity.
     */
    private void showRetryDialog() {
        DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
        CommonHelper.showRetryDialog(MoxoSchemeActivity.this, false, finishListener, finishListener);
    }

    /**
     * Used for an unknown path, a handler that is not ready, an empty host, and a cancelled
     * handler. Dismissing it ends the link flow by finishing.
     */
    private void showInvalidLinkDialog() {
        String title = getString(R.string.Invalid_Link);
        String msg = getString(R.string.We_could_not_recognize_this_link);
        MXAlertDialog.showAlert(MoxoSchemeActivity.this, title, msg, R.string.Dismiss, new MXAlertDialog.AlertCallback() {
            @Override
            public void onPositiveClick() {
                finish();
            }
        });
    }

    /**
     * Shown when the link's domain is refused: a phone link outside the base domain, a tablet link
     * failing the suffix check, or a failed group validation.
     */
    private void showPageNotFoundDialog() {
        String title = getString(R.string.This_page_doesnt_exist);
        String msg = getString(R.string.Check_that_you_have_the_correct_web_address_and_try_again);
        MXAlertDialog.showAlert(MoxoSchemeActivity.this, title, msg, R.string.OK, new MXAlertDialog.AlertCallback() {
            @Override
            public void onPositiveClick() {
                finish();
            }
        });
    }

    /**
     * Passes the link's host as a separate argument, next to the meet id.
     */
    static void openMeetLink(Uri nlUri, String meetId) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        HandleJoinMeetActivity.launch(activity, nlUri, nlUri.getHost(), meetId);
    }

    /**
     * Hands the current intent to onboarding through createSavedIntent. Every caller in
     * handleIntent sets finish afterwards.
     */
    private void showLoginPage() {
        Log.d(TAG, "showLoginPage: ");
        startActivity(OnBoardingActivity.createSavedIntent(this, getIntent()));
    }

    /**
     * Shows InvalidResetPasswordLinkFragment over the current activity, with no arguments.
     */
    static void openChangePassword() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        ActivityRegistry.showFragment(activity, InvalidResetPasswordLinkFragment.class, null);
    }

    /**
     * One listener gets both the Log Out and the Cancel clicks, so it has to read the which
     * argument of onClick to tell them apart.
     */
    public static void showAlreadyLoggedInDialog(DialogInterface.OnClickListener listener) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        CommonHelper.showAlertDialog(activity, R.string.You_Are_Already_Logged_In,
                R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account,
                R.string.Log_Out, listener, R.string.Cancel, listener, false);
    }

    /**
     * Callbacks for invite links. autoJoin comes from InviteLinkHandler.isQrInviteLink in
     * createLinkHandler and is passed on to the invalid-link dialog and to the business card
     * screens.
     */
    private final class GroupJoinCallback extends BaseLinkCallback implements InviteLinkHandler.LinkListener {

        private final boolean autoJoin;

        GroupJoinCallback(final boolean autoJoin) {
            this.autoJoin = autoJoin;
        }

        @Override
        public void onLinkNotPermitted() {
            InviteLinkHandler.showInvalidLinkDialog(MoxoSchemeActivity.this, autoJoin, new MXAlertDialog.AlertCallback() {
                @Override
                public void onPositiveClick() {
                    finish();
                }
            });
        }

        @Override
        public void onRemoveInviteNoMember(String sessionKey, String serverDomain) {
            if (!isAlive()) {
                return;
            }

            startActivity(OnBoardingActivity.createBusinessCardIntent(MoxoSchemeActivity.this, sessionKey, serverDomain, null, false));
            finish();
        }

        @Override
        public void onJoinGroup(String sessionKey, String serverDomain, Contact inviter) {
            if (!isAlive()) {
                return;
            }

            // Linked accounts, and tablets that already have binders, get BusinessCardActivity;
            // everyone else gets the onboarding business card. For example, an unlinked tablet
            // with no binders goes to OnBoardingActivity.createBusinessCardIntent.
            Intent intent;
            if (MeetSdk.isLinked()) {
                intent = BusinessCardActivity.newIntent(MoxoSchemeActivity.this, sessionKey, serverDomain, inviter, autoJoin);
            } else if (DeepLinkUtil.isTablet()) {
                if (DeepLinkUtil.hasBinders()) {
                    intent = BusinessCardActivity.newIntent(MoxoSchemeActivity.this, sessionKey, serverDomain, inviter, autoJoin);
                } else {
                    intent = OnBoardingActivity.createBusinessCardIntent(MoxoSchemeActivity.this, sessionKey, serverDomain, inviter, autoJoin);
                }
            } else {
                intent = OnBoardingActivity.createBusinessCardIntent(MoxoSchemeActivity.this, sessionKey, serverDomain, inviter, autoJoin);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Once the group link has a chat ready, opens that chat through MeetSdk and closes this
     * activity.
     */
    private final class ApplinkGroupCallback extends BaseLinkCallback implements GroupLinkHandler.GroupLinkCallback {

        @Override
        public void onChatReady(String groupId) {
            if (!isAlive()) {
                return;
            }
            MeetSdk.openChat(groupId, 0L, null);
            finish();
        }
    }

    /**
     * Home links need nothing else: HomeLinkHandler.start calls onSuccess directly, and this
     * closes the activity.
     */
    private class HomeLinkCallback extends BaseLinkCallback
            implements HomeLinkHandler.HomeLinkListener {

        @Override
        public void onSuccess() {
            Log.d(TAG, "onSuccess: ");
            finish();
        }
    }

    /**
     * Callbacks shared by every handler built in createLinkHandler. Each method here does nothing
     * once isAlive is false, and onStart shows the retry dialog.
     */
    private class BaseLinkCallback implements LinkHandler.Listener {

        @Override
        public void onStart() {
            if (!isAlive()) {
                return;
            }
            showRetryDialog();
        }

        @Override
        public void onFinish() {
            if (!isAlive()) {
                return;
            }
            finish();
        }

        @Override
        public void onCancelled() {
            if (!isAlive()) {
                return;
            }
            showInvalidLinkDialog();
        }

        @Override
        public void hideProgress() {
            if (!isAlive()) {
                return;
            }
            ProgressHelper.hide();
        }

        @Override
        public void showProgress() {
            if (!isAlive()) {
                return;
            }
            ProgressHelper.show(MoxoSchemeActivity.this);
        }
    }

    /**
     * Shows InvalidLinkFragment over the current activity, with no arguments.
     */
    static void openApplinkDialog() {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        ActivityRegistry.showFragment(activity, InvalidLinkFragment.class, null);
    }

    private void handleLoginLink(Uri uri) {
        SessionIntents.startLogin(MoxoSchemeActivity.this, uri);
    }

    /**
     * Called from handleMoxoLink, including from the logout callbacks after they complete or fail.
     */
    private void openOnBoardingWithUri(Uri uri) {
        startActivity(OnBoardingActivity.createUriIntent(MoxoSchemeActivity.this, uri));
    }

    /**
     * Starts onboarding login for the link's host and attaches the link as a URI bundle under
     * app_link. openOnBoardingWithAppLink uses the same key for a QR bundle.
     */
    static void openAppLink(Uri appLink) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        Intent intent = OnBoardingActivity.createLoginIntent(activity, appLink.getHost(), null, null, false);
        Bundle bundle = DeepLinkUtil.createUriBundle(appLink);
        intent.putExtra("app_link", bundle);
        activity.startActivity(intent);
    }

    /**
     * Checks run in this order: network, known path, handler ready, non-empty host. Each failure
     * shows a dialog that finishes the activity when dismissed. For example, an https link to
     * /applink/home on the same base domain passes every check, because HomeLinkHandler is always
     * ready, and goes to processLinkAfterLogin.
     */
    private void processLink(Uri uri) {
        // Pending routes are replayed before any check, even when the link then fails.
        requestLinkPermissions();

        if (!CommonHelper.isNetworkConnected(this)) {
            Log.d(TAG, "process link failed, network unavailable");
            showNoNetworkDialog();
            return;
        }

        LinkHandler handler = createLinkHandler(uri);
        if (handler == null) {
            Log.d(TAG, "process link failed, unsupported link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        if (!handler.isReady()) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        // A tablet runs same-domain links directly. Other domains must pass the suffix check and
        // then LinkHandler.validateGroup before the handler starts. A phone refuses other domains
        // outright.
        if (DeepLinkUtil.isTablet()) {
            if (DeepLinkUtil.isSameBaseDomain(uri)) {
                processLinkAfterLogin(handler);
            } else {
                if (!DeepLinkUtil.hasDomainSuffix(this, uri)) {
                    showPageNotFoundDialog();
                    return;
                }
                // link of another domain: validate it before handling
                ProgressHelper.show(this);
                LinkHandler.validateGroup(uri, new Callback<GroupEntity>() {
                    @Override
                    public void onCompleted(GroupEntity result) {
                        // With no binders yet, the SDK domain is set to the link's host before the
                        // handler starts.
                        if (!DeepLinkUtil.hasBinders()) {
                            MeetSdk.setupDomain(host, ServerConfig.get());
                        }
                        ProgressHelper.hide();
                        processLinkAfterLogin(handler);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        ProgressHelper.hide();
                        showPageNotFoundDialog();
                    }
                });
            }
        } else {
            if (DeepLinkUtil.isSameBaseDomain(uri)) {
                processLinkAfterLogin(handler);
            } else {
                showPageNotFoundDialog();
            }
        }
    }

    public static void openOnBoardingWithAppLink(String email, String host, String domain, String appLink) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        // An empty or null appLink adds no app_link extra.
        Intent intent = OnBoardingActivity.createLoginIntent(activity, email, host, domain, false);
        if (!TextUtils.isEmpty(appLink)) {
            Bundle bundle = DeepLinkUtil.createQrBundle(appLink);
            intent.putExtra("app_link", bundle);
        }
        activity.startActivity(intent);
    }

    /**
     * Removes one leading /universal, so /universal/meet and /meet map the same way. Only exact
     * path matches count: a null or empty path, or /meet/, gives null. For /groupjoin,
     * action=timeline in any letter case gives a binder invite handler, and anything else gives an
     * invite handler. Each handler gets its own new callback object.
     */
    private LinkHandler createLinkHandler(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            return null;
        }

        if (path.startsWith("/universal")) {
            path = path.substring("/universal".length());
        }
        final LinkHandler handler;
        if ("/meet".equals(path)) {
            handler = new MeetLinkHandler(uri, new BaseLinkCallback());
        } else if ("/groupjoin".equals(path)) {
            String action = uri.getQueryParameter("action");
            if ("timeline".equalsIgnoreCase(action)) {
                handler = new BinderInviteLinkHandler(uri, new BaseLinkCallback());
            } else {
                boolean autoJoin = InviteLinkHandler.isQrInviteLink(uri);
                handler = new InviteLinkHandler(uri, new GroupJoinCallback(autoJoin));
            }
        } else if ("/orgjoin".equals(path)) {
            handler = new RegisterLinkHandler(uri, new BaseLinkCallback());
        } else if ("/applink/group".equals(path)) {
            handler = new GroupLinkHandler(uri, new ApplinkGroupCallback());
        } else if ("/applink/user".equals(path)) {
            handler = new PasswordResetLinkHandler(uri, new BaseLinkCallback());
        } else if ("/applink/binder".equals(path)) {
            handler = new BinderLinkHandler(uri, new BaseLinkCallback());
        } else if ("/applink/home".equals(path)) {
            handler = new HomeLinkHandler(uri, new HomeLinkCallback());
        } else {
            handler = null;
        }
        return handler;
    }

    public static Intent createIntent(Context context, Uri uri, boolean onboarding) {
        Intent intent = new Intent(context, MoxoSchemeActivity.class);
        // onboarding clears the existing task, so this activity starts in a fresh one.
        if (onboarding) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // An Application context needs NEW_TASK, because an activity started from outside an
        // activity context has no task to join.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setData(uri);
        return intent;
    }

    private void showNoNetworkDialog() {
        // Dismissing the no-network alert finishes the activity.
        CommonHelper.showNoInternetAlert(MoxoSchemeActivity.this,
                new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onPositiveClick() {
                        finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 9, from the share launchers, is handled, and the activity finishes
        // whether or not a binder was picked. With RESULT_OK, the binder is unwrapped from
        // extra_open_in_binder with Parceler, and its chat opens with the shared text, which
        // defaults to an empty string.
        if (requestCode == 9) {
            if (resultCode == RESULT_OK && data != null) {
                String share_text = data.getExtras().getString("extra_open_in_share_text", "");
                Parcelable p = data.getParcelableExtra("extra_open_in_binder");
                UserBinderVO uservo = Parcels.unwrap(p);
                if (uservo != null) {
                    Intent intent = OpenChat.ChatActivity.getStartIntentForUserBinder(this, uservo, share_text);
                    startActivity(intent);
                }
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moxo_scheme);
        MepClientInternal.initSdk();
        // Posting handleIntent, rather than calling it, makes it run after onCreate returns, once
        // the layout is set and the SDK is initialised.
        new Handler().post(() -> handleIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Several paths call ProgressHelper.show with this activity; release(this) is called here
        // when it is destroyed.
        ProgressHelper.release(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent first, because handleIntent reads getIntent. Unlike in onCreate,
        // it is handled straight away.
        setIntent(intent);
        handleIntent();
    }
}
