/*
 * Hosts the sign-in screens in one fragment container and routes each launch to a screen chosen by
 * intent extras or a deep link. Static factory methods build intents with a "page" extra (login,
 * signup or business card) plus its arguments. handleIntent reads them in onCreate and again in
 * onNewIntent, first keeping a saved intent and optionally clearing the back stack. When nobody is
 * logged in, onCreate first shows the unlocking screen as the root, and the other screens are
 * pushed on the back stack above it. A deep link with action=login hands an SSO token to whichever
 * login screen is present.
 */
package com.belrazo.mepwl.onboarding;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.util.MeetUriHandler;
import com.belrazo.mepsdk.util.MepCommonUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.invitation.BusinessCardFragment;
import com.belrazo.mepwl.login.AddAccountView;
import com.belrazo.mepwl.login.LoginFragment;
import com.belrazo.mepwl.login.SsoLoginFragment;
import com.belrazo.mepwl.login.SsoUrlListener;
import com.belrazo.mepwl.onboarding.unlock.UnlockingFragment;
import com.belrazo.mepwl.reset.SignUpFragment;
import com.belrazo.mepwl.router.ActivityRouter;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OnBoardingActivity extends BaseActivity implements SsoUrlListener {
    /**
     * Set in onCreate and cleared in onDestroy only when finishing, so recreation keeps it true.
     * Being static, it is shared by every instance.
     */
    private static boolean stayOnLoginPage = false;

    public static boolean isStayOnLoginPage() {
        Log.i("OnBoardingActivity", "isStayOnLoginPage: isStayOnLoginPage={}", stayOnLoginPage);
        return stayOnLoginPage;
    }

    /**
     * These classes count as root screens in onBackPressed. Fragments of other classes are ignored
     * when deciding whether back closes the activity.
     */
    private static List<Class<? extends Fragment>> rootFragmentClasses = Arrays.asList(
            UnlockingFragment.class, SignUpFragment.class, LoginFragment.class, SsoLoginFragment.class, BusinessCardFragment.class);

    private Intent savedIntent;

    /**
     * The whole URI is decoded and parsed again first, so a token inside an encoded query can
     * still be read. "token" wins, "access_token" is the fallback, and null comes back when
     * neither is present.
     */
    private static String getTokenFromUri(Uri uri) {
        uri = Uri.parse(Uri.decode(uri.toString()));
        String token = uri.getQueryParameter("token");
        if (TextUtils.isEmpty(token)) {
            token = uri.getQueryParameter("access_token");
        }
        return token;
    }

    /**
     * Runs the SDK login listener only for launches from the splash screen, and only while
     * MeetUriHandler reports no processing in progress. The activity itself is passed as the event
     * value.
     */
    private void notifyLoginListener(Context context) {
        if (MepCommonUtil.isFromSplash(getIntent())) {
            if (!MeetUriHandler.getInstance().isProcessing()) {
                EventListener<Context> listener = MeetSdk.getClient().getLoginListener();
                if (listener != null)
                    listener.onEvent(this);
            }
        }
    }

    /**
     * Added once, found by tag, and never put on the back stack, so it stays beneath the screens
     * handleIntent pushes and survives an inclusive popBackStack. Fingerprint handling is
     * requested only for a launch with no URI data that is not from logout, and any from_tag is
     * passed along.
     */
    private void showUnlockFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("UnlockingFragment");
        if (fragment == null) {
            fragment = new UnlockingFragment();
            if (getIntent() != null && getIntent().getData() == null &&
                    !getIntent().getBooleanExtra("arg_from_logout", false)) {
                Bundle args = new Bundle();
                args.putBoolean("key_handle_fingerprint", true);
                if (getIntent().getStringExtra("from_tag") != null) {
                    args.putString("from_tag", getIntent().getStringExtra("from_tag"));
                }
                fragment.setArguments(args);
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_container, fragment, "UnlockingFragment");
            ft.commit();
        }
    }

    /**
     * Non-null only after handleIntent has seen an intent built by createSavedIntent.
     */
    public Intent getSavedIntent() {
        return savedIntent;
    }

    /**
     * Copies the original intent with its data and extras, retargets it at this activity and marks
     * it with save_intent, so handleIntent keeps it in savedIntent.
     */
    public static Intent createSavedIntent(Context context, Intent savedIntent) {
        Intent intentForSave = new Intent(savedIntent);
        intentForSave.setClass(context, OnBoardingActivity.class);
        intentForSave.putExtras(savedIntent);
        intentForSave.putExtra("save_intent", true);
        return intentForSave;
    }

    public static Intent createUriIntent(@NonNull Context context, @NonNull Uri uri) {
        return createIntentWithTag(context, uri, null);
    }

    /**
     * The URI sends handleIntent into its deep-link branch, and from_tag is added only when tag is
     * non-null.
     */
    public static Intent createIntentWithTag(@NonNull Context context, @NonNull Uri uri, String tag) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        intent.setData(uri);
        if (tag != null) {
            intent.putExtra("from_tag", tag);
        }
        return intent;
    }

    /**
     * NEW_TASK is added when starting from the Application context, which Android requires outside
     * an Activity. The contact is split into object_id and item_id, and handleIntent rebuilds it
     * only if both are non-empty. pop_back_stack clears earlier screens before the card is shown.
     */
    public static Intent createBusinessCardIntent(@NonNull Context context, @NonNull String domain,
                                                  @Nullable String qrToken, @Nullable Contact contact, boolean isQrCode) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("page", "business_card");
        intent.putExtra("domain", domain);
        intent.putExtra("qr_token", qrToken);
        if (contact != null) {
            intent.putExtra("object_id", contact.getObjectId());
            intent.putExtra("item_id", contact.getId());
        }
        intent.putExtra("is_qr_code", isQrCode);
        intent.putExtra("pop_back_stack", true);
        return intent;
    }

    /**
     * SignUpFragment prepares the arguments, which travel intact as fragment_args. Unlike the
     * binder variant, this intent does not clear the back stack.
     */
    public static Intent createSignupIntent(@NonNull Context context, @NonNull String domain,
                                            @Nullable String email, boolean gotoLogin) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle bundle = SignUpFragment.createEmailArgs(domain, email, gotoLogin);
        intent.putExtra("page", "signup");
        intent.putExtra("fragment_args", bundle);
        return intent;
    }

    public static Intent createSignupIntentWithBinder(Context context, String domain, String email, Contact contact, String token) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle bundle = SignUpFragment.createSignUpTokenArgs(domain, email, contact, token);
        intent.putExtra("page", "signup");
        intent.putExtra("fragment_args", bundle);
        intent.putExtra("pop_back_stack", true);
        return intent;
    }

    /**
     * Replaces the container content and records the step on the back stack, so back returns to
     * the screen below.
     */
    private void showLoginFragment(String domain, String email, String phone, Bundle appLinkData, Intent nextTaskIntent) {
        FragmentManager fm = getSupportFragmentManager();
        LoginFragment fragment = LoginFragment.newInstance(domain, email, phone, appLinkData, nextTaskIntent);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit,
                R.anim.translucent_enter, R.anim.translucent_exit);
        ft.replace(R.id.fragment_container, fragment, LoginFragment.TAG);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Empty values are left out, so getStringExtra returns null for them. pop_back_stack is set to
     * the inverse of anim, so anim=false clears stacked screens before login is pushed.
     */
    public static Intent createLoginIntent(@NonNull Context context, @Nullable String domain,
                                           @Nullable String email, @Nullable String phone, boolean anim) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("page", "login");
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("phone", phone);
        }
        intent.putExtra("pop_back_stack", !anim);
        return intent;
    }

    private void showSignupFragment(Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        SignUpFragment fragment = SignUpFragment.newInstance(args);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit,
                R.anim.translucent_enter, R.anim.translucent_exit);
        ft.replace(R.id.fragment_container, fragment, SignUpFragment.TAG);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showBusinessCardFragment(String domain, String qrToken, Contact contact, boolean isQrCode) {
        FragmentManager fm = getSupportFragmentManager();
        BusinessCardFragment fragment = BusinessCardFragment.create(domain, qrToken, contact, isQrCode);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit,
                R.anim.translucent_enter, R.anim.translucent_exit);
        ft.replace(R.id.fragment_container, fragment, BusinessCardFragment.TAG);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Skipped when an SSO screen is already present, so repeated URL callbacks do not stack
     * duplicates.
     */
    private void showSsoFragment(Uri loginUrl) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(SsoLoginFragment.TAG);
        if (fragment == null) {
            SsoLoginFragment ssoLoginFragment = SsoLoginFragment.newInstance(loginUrl);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_container, ssoLoginFragment, SsoLoginFragment.TAG);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Targets the activity ActivityRouter returns for 1001, which is not necessarily this one. If
     * this activity receives the intent, showUnlockFragment checks arg_from_logout and skips
     * fingerprint handling.
     */
    public static Intent createLogoutIntent(@NonNull Context context, boolean fromLogout) {
        Intent intent = new Intent(context, ActivityRouter.getActivityClass(1001));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("arg_from_logout", fromLogout);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Order matters: the saved intent is kept and the back stack cleared before a page is shown,
     * so the new screen lands directly above the root. Without a page extra, only a URI whose
     * action query is login and which carries a token is acted on, and anything else is ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("save_intent", false)) {
            savedIntent = intent;
        }

        if (intent.getBooleanExtra("pop_back_stack", false)) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        String page = intent.getStringExtra("page");
        if ("login".equals(page)) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(LoginFragment.TAG);
            // A login screen already showing is kept rather than stacking a second one. When a new
            // one is made, app_link and next_task_intent are forwarded to it.
            if (fragment == null) {
                showLoginFragment(intent.getStringExtra("domain"), intent.getStringExtra("email"), intent.getStringExtra("phone"), intent.getBundleExtra("app_link"), (Intent) intent.getParcelableExtra("next_task_intent"));
            }
        } else if ("signup".equals(page)) {
            Bundle args = intent.getBundleExtra("fragment_args");
            if (args == null) {
                args = new Bundle();
            }
            showSignupFragment(args);
        } else if ("business_card".equals(page)) {
            String domain = intent.getStringExtra("domain");
            String qrToken = intent.getStringExtra("qr_token");
            String objectId = intent.getStringExtra("object_id");
            String uuid = intent.getStringExtra("item_id");
            // Example: object_id "o1" with an empty item_id gives a null contact, so the card is
            // shown without one.
            Contact contact = (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(uuid)) ? new Contact(objectId, uuid) : null;
            showBusinessCardFragment(domain, qrToken, contact, intent.getBooleanExtra("is_qr_code", false));
        } else {
            Uri data = intent.getData();
            if (data == null) {
                return;
            }
            String action = data.getQueryParameter("action");
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // Matching ignores case, so "LOGIN" also starts the SSO path, and the site name is
            // taken from the URI host.
            if ("login".equalsIgnoreCase(action)) {
                String ssoToken = getTokenFromUri(data);
                String siteName = data.getHost();
                if (!TextUtils.isEmpty(ssoToken)) {
                    FragmentManager fm = getSupportFragmentManager();
                    // the sign-in page is done: the screen under it comes back and logs in
                    if (fm.findFragmentByTag(SsoLoginFragment.TAG) != null) {
                        fm.popBackStackImmediate();
                    }
                    Fragment fragment = fm.findFragmentByTag(LoginFragment.TAG);
                    // A login screen that is present means the hybrid flow. Otherwise the
                    // unlocking screen takes a pure SSO login, and the key tells loginWithSsoToken
                    // which case applies.
                    String loginTo = "hybrid_sso_login_user_id";
                    if (fragment == null) {
                        fragment = fm.findFragmentByTag("UnlockingFragment");
                        loginTo = "pure_sso_login_user_id";
                    }
                    // Both candidate screens are cast to AddAccountView, so each of them must
                    // implement it.
                    if (fragment != null) {
                        ((AddAccountView) fragment).loginWithSsoToken(loginTo, siteName, ssoToken);
                    } else {
                        Log.w("OnBoardingActivity", "unable to continue login flow, can not find fragment");
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.wl_activity_on_boarding);
        qiu.niorgai.StatusBarCompat.translucentStatusBar(this);

        if (CommonHelper.isPhone(this)) {
            // portrait only on phones
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Intent intent = getIntent();
        // The SDK is initialised before isLoggedIn is queried. The unlocking screen is added
        // before handleIntent, so any requested page is pushed above it.
        MepClientInternal.initSdk();
        if (!MeetSdk.isLoggedIn()) {
            showUnlockFragment();
        }
        if (intent != null) {
            handleIntent(intent);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (CommonHelper.isNightMode(this)) {
                getWindow().setNavigationBarColor(Color.BLACK);
            }
        }

        stayOnLoginPage = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("OnBoardingActivity", "onNewIntent");
        Intent oldIntent = getIntent();
        if (oldIntent != null) {
            Log.d("OnBoardingActivity", "onNewIntent: old extras={}", oldIntent.getExtras());
            // next_task_intent from the earlier launch is copied into the new intent, so it
            // survives a relaunch that lacks it. setIntent then makes the new intent what
            // getIntent returns for later checks.
            if (oldIntent.hasExtra("next_task_intent")) {
                intent.putExtra("next_task_intent", (Parcelable) oldIntent.getParcelableExtra("next_task_intent"));
            }
        }
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        // The current activity is registered before the login listener runs and onPause clears it,
        // so it is set only while this screen is in front.
        AppResources.setCurrentActivity(this);
        notifyLoginListener(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // clear the activity context if we have paused the activity
        AppResources.setCurrentActivity(null);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            stayOnLoginPage = false;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A top fragment implementing BackPressedHandler may consume the event first. Otherwise
        // only root-class fragments are counted: with one, back closes the activity, and with
        // more, such as UnlockingFragment plus LoginFragment, the default back pops the stack.
        FragmentManager fm = getSupportFragmentManager();
        Fragment topFragment = fm.findFragmentById(R.id.fragment_container);
        if (topFragment instanceof BaseActivity2.BackPressedHandler) {
            if (((BaseActivity2.BackPressedHandler) topFragment).handleBackPressed())
                return;
        }
        List<Fragment> fragmentList = new ArrayList<>(fm.getFragments());
        Iterator<Fragment> it = fragmentList.iterator();
        while (it.hasNext()) {
            Fragment fragment = it.next();
            if (!rootFragmentClasses.contains(fragment.getClass()))
                it.remove();
        }
        if (fragmentList.size() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLoginUrlReceived(Uri loginUrl) {
        // The URL is stored under key_sso_login_url before it is opened. With embedded SSO on it
        // is shown in-app; otherwise an external viewer opens it, and nothing happens when no app
        // can resolve it.
        Log.d("OnBoardingActivity", "open sso login url: " + loginUrl.toString());
        PreferenceHelper.put(this, "key_sso_login_url", loginUrl.toString());
        if (FeatureConfig.getInstance().isEnabled(R.bool.sso_using_embed)) {
            showSsoFragment(loginUrl);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, loginUrl);
            if (UiUtils.canResolveIntent(this, intent)) {
                startActivity(intent);
            }
        }
    }
}
