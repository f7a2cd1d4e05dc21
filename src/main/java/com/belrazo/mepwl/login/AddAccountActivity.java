/*
 * Hosts AddAccountFragment in fragment_container and routes SSO logins around it. When the
 * fragment reports an SSO login URL, the activity either embeds an SsoLoginFragment or opens the
 * URL in another app. A launch or new intent whose data URI carries action=login has its token
 * extracted and handed to the fragment already attached. A process-wide static flag records that
 * this page is showing, and onDestroy uses the fragment's switch flag to decide where to go when
 * the activity really finishes.
 */
package com.belrazo.mepwl.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

public class AddAccountActivity extends BaseActivity2 implements SsoUrlListener {

    private static final String TAG = "AddAccountActivity";

    /**
     * Shared across the process: set true in onCreate and onNewIntent, and cleared only in
     * onDestroy when the activity is finishing, so a destroy for recreation leaves it true.
     */
    private static boolean stayOnAddAccountPage = false;
    private AddAccountFragment accountFragment;

    /**
     * The user id comes from the URI host. Nothing happens if no token is found or if no
     * AddAccountFragment is attached under its tag.
     */
    private void handleSsoLoginUri(Uri ssoLoginUri) {
        String token = extractToken(ssoLoginUri);
        String userId = ssoLoginUri.getHost();
        if (!TextUtils.isEmpty(token)) {
            Fragment existed = getSupportFragmentManager().findFragmentByTag(AddAccountFragment.TAG);
            if (existed instanceof AddAccountFragment) {
                ((AddAccountFragment) existed).loginWithSsoToken("hybrid_sso_login_user_id", userId, token);
            }
        }
    }

    public static boolean isStayOnAddAccountPage() {
        Log.i(TAG, "isStayOnAddAccountPage: isStayOnAddAccountPage={}", stayOnAddAccountPage);
        return stayOnAddAccountPage;
    }

    private String extractToken(Uri ssoLoginUri) {
        // Decodes the whole URI and parses it again, so a token percent-encoded inside an embedded
        // URL becomes a readable query parameter.
        Uri embedUri = Uri.parse(Uri.decode(ssoLoginUri.toString()));
        String token = embedUri.getQueryParameter("token");
        // Falls back to access_token when token is missing or empty, and returns null if neither
        // is present.
        if (TextUtils.isEmpty(token)) {
            return embedUri.getQueryParameter("access_token");
        }
        return token;
    }

    private void showSsoLoginPage(Uri uri) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existed = fragmentManager.findFragmentByTag(SsoLoginFragment.TAG);
        // Adds the SSO page only if none is attached, so a repeated URL does not stack copies; the
        // back-stack entry lets Back return to the add-account form.
        if (existed == null) {
            SsoLoginFragment fragment = SsoLoginFragment.newInstance(uri);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, SsoLoginFragment.TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onLoginUrlReceived(final Uri uri) {
        Log.d(TAG, "open sso login url: " + uri.toString());
        // The URL is saved before dispatch in both modes.
        PreferenceHelper.put(this, "key_sso_login_url", uri.toString());
        if (FeatureConfig.getInstance().isEnabled(R.bool.sso_using_embed)) {
            showSsoLoginPage(uri);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // If no app can handle the URL, nothing is opened.
            if (UiUtils.canResolveIntent(this, intent)) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The visible fragment may consume Back; the default handling runs only when it is not a
        // handler or returns false.
        if (fragment instanceof BaseActivity2.BackPressedHandler) {
            if (((BaseActivity2.BackPressedHandler) fragment).handleBackPressed())
                return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        setContentView(R.layout.activity_add_account);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Intent intent = getIntent();
        if (intent == null)
            intent = new Intent();
        // A fragment restored after recreation is reused, so the launch extras are applied only
        // when it is first created.
        accountFragment = (AddAccountFragment) fragmentManager.findFragmentByTag(AddAccountFragment.TAG);
        if (accountFragment == null) {
            accountFragment = AddAccountFragment.newInstance(
                    intent.getStringExtra("domain"),
                    intent.getStringExtra("email"),
                    intent.getStringExtra("phone"),
                    intent.getBundleExtra("app_link"),
                    intent.getBooleanExtra("session_expired", false));
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, accountFragment, AddAccountFragment.TAG);
            transaction.commit();
        }

        stayOnAddAccountPage = true;

        // Only a data URI whose action parameter equals "login", ignoring case, triggers the SSO
        // token login.
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            String action = uri.getQueryParameter("action");
            if ("login".equalsIgnoreCase(action)) {
                handleSsoLoginUri(uri);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Runs only when truly finishing. After a completed switch it shows home; otherwise, in
        // single-account mode and when onboarding is not on its login page, it starts onboarding's
        // logout intent.
        if (isFinishing()) {
            stayOnAddAccountPage = false;
            if (accountFragment.mIsAccountSwitched) {
                MepClientInternal.showHome(this);
            } else if (!MeetSdk.isMultiAccountEnabled()
                && !OnBoardingActivity.isStayOnLoginPage()) {
                Intent intent = OnBoardingActivity.createLogoutIntent(this, false);
                startActivity(intent);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null)
            intent = new Intent();
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            String action = uri.getQueryParameter("action");
            // SSO login URIs are handled on the existing fragment and return early, leaving the
            // fragment and the static flag as they were.
            if ("login".equalsIgnoreCase(action)) {
                handleSsoLoginUri(uri);
                return;
            }
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Any attached fragment is removed and replaced with one built from the new intent's
        // extras; if none is attached, nothing is added.
        accountFragment = (AddAccountFragment) fragmentManager.findFragmentByTag(AddAccountFragment.TAG);
        if (accountFragment != null) {
            fragmentManager.beginTransaction().remove(accountFragment).commit();
            accountFragment = AddAccountFragment.newInstance(
                    intent.getStringExtra("domain"),
                    intent.getStringExtra("email"),
                    intent.getStringExtra("phone"),
                    intent.getBundleExtra("app_link"),
                    intent.getBooleanExtra("session_expired", false));
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, accountFragment, AddAccountFragment.TAG);
            transaction.commit();
        }
        stayOnAddAccountPage = true;
    }
}
