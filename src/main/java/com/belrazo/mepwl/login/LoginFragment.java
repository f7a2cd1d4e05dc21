/*
 * Runs a login screen built on a view flipper with three pages: page 0 asks for a portal URL, page
 * 1 takes an email or phone number plus a password, and page 2 offers SSO choices. newInstance
 * stores the arguments, onCreate reads them, and onCreateView uses them to prefill fields and
 * choose the first page. A presenter created in onCreate is attached to the views and reports back
 * through the AddAccountView callbacks, such as checkDomainSuccess, showLoginError, completeLogin
 * and completeSwitch. SSO paths build a startSSO URI and pass it to a hosting activity that
 * implements SsoUrlListener. After a successful login the biometric helper may enroll the
 * credentials; finishLogin then routes onward, queues any app link or next-task intent for the
 * main screen, and finishes the activity.
 */
package com.belrazo.mepwl.login;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.link.DeepLinkUtil;

import com.bumptech.glide.Glide;
import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.branding.widget.BrandingMaterialButton;
import com.belrazo.binder.ui.branding.widget.BrandingOutlinedButton;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputEditText;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputLayout;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.LandingDialogFragment;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.util.MoSSOViewModel;
import com.belrazo.mepsdk.util.SSOViewModel;
import com.belrazo.mepsdk.util.BelrazoLogoHelper;
import com.belrazo.mepsdk.util.SsoHelper;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.MXViewFlipper;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.biometric.BiometricHelper;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.onboarding.OnBoardingSettings;
import com.belrazo.mepwl.password.ForgotPasswordActivity;
import com.belrazo.mepwl.router.ActivityRouter;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.util.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements BackPressedHandler so the hosting activity can let this fragment step back through
 * the flipper pages before the activity itself handles back.
 */
public class LoginFragment extends Fragment
        implements AddAccountView, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher,
        BiometricHelper.BiometricCallback, EditPhoneNumberView.PhoneNumberWatcher, BaseActivity2.BackPressedHandler {
    public static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * These keys belong to the saved-instance-state bundle, not the arguments; KEY_SITE is only
     * written and read when the site-name feature is on.
     */
    private static final String KEY_SITE = "site";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PWD = "pwd";

    /**
     * Keys in the arguments bundle; KEY_NEXT_TASK_INTENT is also read as an intent extra by
     * handleNotificationIntent.
     */
    private static final String KEY_APPLINK_BUNDLE = "app_link";
    private static final String KEY_NEXT_TASK_INTENT = "next_task_intent";

    /**
     * Sentinel user ids: in the default branch of loginWithCredentials, either value sends the
     * login through loginWithToken instead of loginWithDomain.
     */
    private static final String PURE_SSO_LOGIN_USER_ID = "pure_sso_login_user_id";
    private static final String HYBRID_SSO_LOGIN_USER_ID = "hybrid_sso_login_user_id";
    private static final String KEY_DOMAIN = "domain";
    /**
     * Shares the string "email" with KEY_EMAIL, but the two keys live in different bundles
     * (arguments versus saved state), so they never collide.
     */
    private static final String KEY_USERNAME = "email";
    private static final String KEY_PHONE = "phone";

    protected BiometricHelper fingerprintHelper;
    protected AddAccountPresenter loginPresenter;
    protected BrandingTextInputEditText siteNameEditText;
    protected BrandingTextInputEditText emailEditText;
    protected BrandingTextInputEditText passwordEditText;
    protected EmailPhoneNumberSwitch emailPhoneSwitch;
    protected EditPhoneNumberView phoneNumberView;
    protected TextView ssoLoginView;
    protected TextView forgetPasswordView;
    protected TextView errorMessageView;
    /**
     * Set true by loginWithCredentials and cleared by launchSsoLogin, completeLogin,
     * completeSwitch and showLoginError; while it is true, completeLogin and completeSwitch skip
     * biometric enrollment.
     */
    protected boolean ssoLoginInProgress;
    /**
     * Comes from the arguments only; onCreate declares a local variable with the same name, so the
     * base domain it passes to the presenter never overwrites this field.
     */
    protected String initialDomain;
    private ImageView poweredByBelrazoView;
    private ImageButton fingerprintButton;
    /**
     * Re-evaluates the SSO link's visibility each time the SSO options live data changes; it is
     * registered at the end of setupEmailLoginViews and removed in onDestroyView.
     */
    private Observer<SsoOptions> ssoOptionsObserver = new Observer<SsoOptions>() {
        @Override
        public void onChanged(SsoOptions ssoOptions) {
            ssoLoginView.setVisibility(shouldShowSsoLogin() ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Both view models are obtained with the activity as scope, so they are shared with anything
     * else in the same activity that asks for them.
     */
    private SSOViewModel ssoViewModel;
    private MoSSOViewModel moSsoViewModel;
    private TextInputLayout emailInputLayout;

    /**
     * Holds the three login pages; setupToolbar assigns it, so every method that reads it guards
     * against null before the view exists.
     */
    private MXViewFlipper loginFlipper;
    private BrandingMaterialButton continueButton;
    private Button loginButton;
    private TextView urlErrorView;
    private Group errorGroup;
    private BrandingMaterialButton clientSsoButton;
    private BrandingOutlinedButton employeeSsoButton;
    /**
     * App link data from the arguments; non-null when one was passed to {@link #newInstance}.
     */
    private Bundle appLinkBundle;
    /**
     * Prefill values from the arguments; either one being set also skips the portal URL step and
     * decides the switch selection in updateLoginOptions.
     */
    private String initialEmail;
    private String initialPhone;
    /**
     * On every edit of the site name, re-evaluates the continue button and hides any URL error
     * left by the previous attempt.
     */
    private final TextWatcher siteNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateContinueButton();
            if (urlErrorView != null) {
                urlErrorView.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Feature flag read through FeatureConfig; it decides whether a portal domain is typed by the
     * user or taken from the configured base domain.
     */
    private static boolean isSiteNameEnabled() {
        return FeatureConfig.getInstance().isEnabled(R.bool.enable_site_name);
    }

    private static boolean isSsoEnabled() {
        return FeatureConfig.getInstance().isEnabled(R.bool.enable_sso);
    }

    /**
     * Clears the in-progress flag before handing the URI over; if the activity does not implement
     * SsoUrlListener, the URI is dropped without any message.
     */
    private void launchSsoLogin(Uri url) {
        Log.d(TAG, "launchSsoLogin() uri={}", url);
        ssoLoginInProgress = false;
        FragmentActivity activity = getActivity();
        if (activity instanceof SsoUrlListener) {
            ((SsoUrlListener) activity).onLoginUrlReceived(url);
        }
    }


    /**
     * Stores only non-empty strings and non-null objects, so onCreate reads null for anything left
     * out; for example, a domain of "" adds no KEY_DOMAIN and still allows the portal URL step.
     */
    public static LoginFragment newInstance(String domain, String email, String phone, Bundle appLinkBundle, Intent nextTaskIntent) {
        LoginFragment loginFragment = new LoginFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString(KEY_DOMAIN, domain);
        }
        if (!TextUtils.isEmpty(email)) {
            args.putString(KEY_USERNAME, email);
        }
        if (!TextUtils.isEmpty(phone)) {
            args.putString(KEY_PHONE, phone);
        }
        if (appLinkBundle != null) {
            args.putBundle(KEY_APPLINK_BUNDLE, appLinkBundle);
        }
        if (nextTaskIntent != null) {
            args.putParcelable(KEY_NEXT_TASK_INTENT, nextTaskIntent);
        }
        loginFragment.setArguments(args);
        return loginFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is created without newInstance; all initial values
        // then stay null and the portal step depends only on the feature flag.
        Bundle args = getArguments();
        if (args != null) {
            appLinkBundle = args.getBundle(KEY_APPLINK_BUNDLE);
            initialEmail = args.getString(KEY_USERNAME);
            initialPhone = args.getString(KEY_PHONE);
            initialDomain = args.getString(KEY_DOMAIN);
        }
        // Needs a non-null activity at this point, because the view models are scoped to it.
        ssoViewModel = ViewModelProviders.of(getActivity()).get(SSOViewModel.class);
        moSsoViewModel = ViewModelProviders.of(getActivity()).get(MoSSOViewModel.class);
        loginPresenter = new LoginPresenterImpl();
        // This local shadows the field, so the presenter is always initialized with the configured
        // base domain rather than the domain from the arguments.
        String initialDomain = getString(R.string.moxo_base_domain);
        loginPresenter.initialize(initialDomain);
        fingerprintHelper = new BiometricHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: setupToolbar assigns loginFlipper, and setupSiteNameViews assigns
        // siteNameEditText and continueButton, which setupEmailLoginViews needs when it calls
        // getPortalDomain and shouldShowPortalUrlStep.
        View view = inflater.inflate(R.layout.fragment_login, container, false /*attachToRoot*/);
        setupToolbar(view);
        setupSiteNameViews(view);
        setupEmailLoginViews(view);
        setupSsoButtons(view);
        // Starts on the URL page only when nothing was prefilled; otherwise it goes straight to
        // the SSO page.
        if (shouldShowPortalUrlStep()) {
            loginFlipper.setDisplayedChild(0);
        } else {
            showSsoOptions();
        }
        // Restoring after the setup calls means text saved during a configuration change overrides
        // the values prefilled from the arguments.
        if (savedInstanceState != null) {
            if (isSiteNameEnabled()) {
                String site = savedInstanceState.getString(KEY_SITE);
                if (site != null && siteNameEditText != null) {
                    siteNameEditText.setText(site);
                }
            }
            String email = savedInstanceState.getString(KEY_EMAIL);
            if (email != null && emailEditText != null) {
                emailEditText.setText(email);
            }
            String pwd = savedInstanceState.getString(KEY_PWD);
            if (pwd != null && passwordEditText != null) {
                passwordEditText.setText(pwd);
            }
        }
        return view;
    }

    /**
     * Wires the continue button and error views, then prefills the site name: an explicit domain
     * wins, otherwise a given email or phone fills in the chat client's current base domain.
     */
    private void setupSiteNameViews(@NonNull View view) {
        continueButton = view.findViewById(R.id.login_continue);
        continueButton.setOnClickListener(this);
        urlErrorView = view.findViewById(R.id.tv_url_error_msg);
        errorMessageView = view.findViewById(R.id.text_error_msg);
        errorGroup = view.findViewById(R.id.group_error_msg);

        TextView subtitleView = view.findViewById(R.id.tv_login_subtitle);
        subtitleView.setText(R.string.Enter_your_portal_URL);

        siteNameEditText = view.findViewById(R.id.login_site_name);
        if (isSiteNameEnabled()) {
            if (!TextUtils.isEmpty(initialDomain)) {
                siteNameEditText.setText(initialDomain);
            } else if (!TextUtils.isEmpty(initialEmail) || !TextUtils.isEmpty(initialPhone)) {
                siteNameEditText.setText(ChatClientDelegateImpl.getInstance().getBaseDomain());
            }
            // The watcher is attached after the prefill, so setting the initial text does not run
            // updateContinueButton or hide the URL error.
            siteNameEditText.addTextChangedListener(siteNameWatcher);
        }

        view.findViewById(R.id.tv_portal_url_help).setOnClickListener(this);
    }

    private void setupSsoButtons(@NonNull View view) {
        clientSsoButton = view.findViewById(R.id.btn_client_sso_login);
        employeeSsoButton = view.findViewById(R.id.btn_employee_sso_login);
        clientSsoButton.setOnClickListener(this);
        employeeSsoButton.setOnClickListener(this);
    }

    /**
     * Builds the email/password page, the SSO link, the logo, the email/phone switch, the phone
     * field and the fingerprint button, then attaches the presenter and, if the URL page is
     * skipped, starts the presenter's email flow.
     */
    private void setupEmailLoginViews(@NonNull View view) {
        emailInputLayout = view.findViewById(R.id.layout_email_login);
        emailEditText = view.findViewById(R.id.login_email);
        // With an initial email the field is only prefilled; the editor action listener and text
        // watcher are attached only when the field starts empty.
        if (TextUtils.isEmpty(initialEmail)) {
            emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            emailEditText.setOnEditorActionListener(this);
            emailEditText.addTextChangedListener(this);
        } else {
            emailEditText.setText(initialEmail);
        }

        passwordEditText = view.findViewById(R.id.login_password);
        passwordEditText.addTextChangedListener(this);
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEditText.setOnEditorActionListener(this);

        forgetPasswordView = view.findViewById(R.id.text_forget_password);
        forgetPasswordView.setOnClickListener(this);

        ssoLoginView = view.findViewById(R.id.sso_login);
        ssoLoginView.setOnClickListener(this);
        ssoLoginView.setVisibility(shouldShowSsoLogin() ? View.VISIBLE : View.GONE);

        poweredByBelrazoView = view.findViewById(R.id.powered_by_belrazo);
        poweredByBelrazoView.setOnClickListener(this);
        boolean isHideBelrazoLogo = FeatureConfig.getInstance().isEnabled(R.bool.hide_belrazo_logo);
        poweredByBelrazoView.setVisibility(isHideBelrazoLogo ? View.GONE : View.VISIBLE);
        // On Android Q and above in night mode, the white logo replaces the default one.
        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && CommonHelper.isNightMode(getContext())) {
            poweredByBelrazoView.setImageResource(R.drawable.powered_by_belrazo_white);
        }

        loginButton = view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        emailPhoneSwitch = view.findViewById(R.id.switch_email_or_phone);
        emailPhoneSwitch.setOnClickListener(this);
        // When selected is true the phone view is shown and the email layout hidden, and the
        // reverse when false; the password loses focus and the login button is re-evaluated for
        // the new mode.
        emailPhoneSwitch.setOnSelectedListener(new EmailPhoneNumberSwitch.OnSwitchListener() {
            @Override
            public void onSwitched(boolean selected) {
                if (selected) {
                    emailInputLayout.setVisibility(View.GONE);
                    phoneNumberView.setVisibility(View.VISIBLE);
                } else {
                    phoneNumberView.setVisibility(View.GONE);
                    emailInputLayout.setVisibility(View.VISIBLE);
                }
                // Remove focus from the password field
                if (passwordEditText != null && passwordEditText.hasFocus()) {
                    passwordEditText.clearFocus();
                }
                updateLoginButtonState(selected);
            }
        });
        phoneNumberView = view.findViewById(R.id.phone_number_view_login);
        // Passing this fragment as watcher routes number edits to onPhoneNumberChanged, which
        // re-checks the login button for phone mode.
        phoneNumberView.setFragmentManager(getFragmentManager());
        phoneNumberView.setPhoneNumberWatcher(this);
        if (!TextUtils.isEmpty(initialPhone)) {
            phoneNumberView.setE164PhoneNumber(initialPhone);
        }

        // The same input_site_name view is looked up twice: once to set its visibility and once as
        // a BrandingTextInputLayout to set its hint.
        boolean enableSiteName = isSiteNameEnabled();
        view.findViewById(R.id.input_site_name).setVisibility(enableSiteName ? View.VISIBLE : View.GONE);
        BrandingTextInputLayout siteName = view.findViewById(R.id.input_site_name);
        siteName.setHint(getString(R.string.Your_Portal_URL));
        fingerprintButton = view.findViewById(R.id.login_fingerprint);
        fingerprintButton.setOnClickListener(this);
        updateFingerprintVisibility();

        // The view is attached before loginWithEmail below, so presenter callbacks already have a
        // view to call.
        if (loginPresenter != null) {
            loginPresenter.attachView(this);
        }

        TextView versionTextView = view.findViewById(R.id.tv_version);
        // Builds a label of the form "name (code)" from CommonHelper, passing the shown literals
        // as its second arguments.
        String versionText = String.format("%s (%s)",
                CommonHelper.getVersionName(getContext(), "7.7.2"),
                CommonHelper.getVersionCode(getContext(), 21061701));
        versionTextView.setText(versionText);

        // When the URL page is skipped, the presenter's email flow starts at once with the derived
        // portal domain.
        if (loginPresenter != null && !shouldShowPortalUrlStep()) {
            loginPresenter.loginWithEmail(getPortalDomain());
        }
        // Observes with the fragment as lifecycle owner, so updates stop once the fragment is
        // destroyed.
        ssoViewModel.getSsoOptionsLiveData().observe(this, ssoOptionsObserver);
    }

    /**
     * Also picks up the flipper; the navigation icon delegates to the activity's back press, which
     * can reach handleBackPressed and step back a page first.
     */
    private void setupToolbar(@NonNull View view) {
        loginFlipper = view.findViewById(R.id.login_flipper);
        Toolbar toolbar = view.findViewById(R.id.login_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * True only when the site-name feature is on and no domain, email, phone or app link bundle
     * was supplied; any one of these skips the URL page.
     */
    private boolean shouldShowPortalUrlStep() {
        return isSiteNameEnabled() && TextUtils.isEmpty(initialDomain) && TextUtils.isEmpty(initialEmail)
                && TextUtils.isEmpty(initialPhone) && appLinkBundle == null;
    }

    /**
     * With site names enabled, the org SSO options from moSsoViewModel decide; otherwise both the
     * SSO feature flag and the saved options must give login type 1.
     */
    private boolean shouldShowSsoLogin() {
        if (isSiteNameEnabled()) {
            return getOnboardingState() == 1;
        }
        int savedOnboardingState = getSavedOnboardingState();
        return isSsoEnabled() &&
                savedOnboardingState == 1;
    }

    /**
     * Shows nothing unless the site-name check in CommonHelper passes and the session user's role
     * is 200 or 300; dismissing the dialog starts the onboarding logout intent.
     */
    private void showLandingDialog(final int messageId) {
        if (!CommonHelper.isSiteNameEnabled(getContext())) {
            return;
        }
        if (SessionManager.getInstance().getSession().getUser().getRole() != 200
                && SessionManager.getInstance().getSession().getUser().getRole() != 300) {
            return;
        }
        LandingDialogFragment dialog = LandingDialogFragment.newInstance(messageId);
        dialog.setOnDismissListener(new LandingDialogFragment.OnDismissListener() {
            @Override
            public void onDismiss() {
                Intent intent = OnBoardingActivity.createLogoutIntent(getContext(), true);
                startActivity(intent);
            }
        });
        dialog.showDialog(getActivity().getSupportFragmentManager());
    }

    /**
     * Passes the current portal domain so the forgot-password screen works against the same
     * server.
     */
    private void openForgotPassword() {
        Intent intent = ForgotPasswordActivity.newIntent(getActivity(), getPortalDomain());
        startActivity(intent);
    }

    /**
     * Static, so finishLogin can use it on the activity's launch intent; it queues a task that
     * starts the extra's intent on whichever activity the queue passes to execute, and the atomic
     * reference holds that intent for the anonymous task.
     */
    public static void handleNotificationIntent(Intent intent) {
        Log.d(TAG, "runNotificationIntent: ");
        final AtomicReference<Intent> nextTaskIntent = new AtomicReference<>(null);

        if (intent != null && intent.hasExtra(KEY_NEXT_TASK_INTENT)) {
            nextTaskIntent.set(intent.getParcelableExtra(KEY_NEXT_TASK_INTENT));
            ActivityQueue.getInstance().enqueue(new ActivityTask() {
                @Override
                public void execute(Activity activity) {
                    Intent notificationIntent = nextTaskIntent.get();
                    Log.d(TAG, "handleNotification: notificationIntent={}", notificationIntent);
                    if (notificationIntent != null) {
                        activity.startActivity(notificationIntent);
                    }
                }
            });
        }
    }

    /**
     * Login type taken from the org SSO options stored in moSsoViewModel, always with the required
     * flag set to true.
     */
    private int getOnboardingState() {
        return OnBoardingSettings.getLoginType(moSsoViewModel.getOrgSsoOptions(), true);
    }

    /**
     * Stored on each login attempt before any validation, so even a domain that fails the URL
     * check is persisted.
     */
    private void saveAppBaseDomain(@NonNull String baseDomain) {
        PreferenceHelper.put(getContext(), "key_pref_app_base_domain", baseDomain);
    }

    /**
     * Clears the URL error and site-name focus, shows page 2 and recomputes the SSO link
     * visibility, because the options may have changed since the views were built.
     */
    private void showSsoOptions() {
        if (loginFlipper == null) {
            return;
        }
        if (urlErrorView != null) {
            urlErrorView.setVisibility(View.GONE);
        }
        if (siteNameEditText != null) {
            siteNameEditText.clearFocus();
        }
        loginFlipper.setDisplayedChild(2);
        ssoLoginView.setVisibility(shouldShowSsoLogin() ? View.VISIBLE : View.GONE);
    }

    /**
     * Same clean-up as showSsoOptions, but it shows page 1, the credentials page.
     */
    private void showCredentialsScreen() {
        if (loginFlipper == null) {
            return;
        }
        if (urlErrorView != null) {
            urlErrorView.setVisibility(View.GONE);
        }
        if (siteNameEditText != null) {
            siteNameEditText.clearFocus();
        }
        loginFlipper.setDisplayedChild(1);
    }

    /**
     * Used only when checkSsoOptions fails; the OK button just closes the dialog.
     */
    private void showConnectionError() {
        AlertDialog.Builder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Unable_to_connect)
                .setMessage(R.string.This_was_likely_caused_by_a_temporary_network_issue);
        builder.setPositiveButton(R.string.OK, null).show();
    }

    /**
     * Disables continue only when site names are on and the trimmed display text is empty; for
     * example, "   " disables it and "team" enables it.
     */
    private void updateContinueButton() {
        if (isSiteNameEnabled() && TextUtils.isEmpty(siteNameEditText.getDisplayText(false).toString().trim())) {
            continueButton.setEnabled(false);
        } else {
            continueButton.setEnabled(true);
        }
    }

    private void updateFingerprintVisibility() {
        fingerprintButton.setVisibility(fingerprintHelper != null && fingerprintHelper.isAvailable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Phone mode needs a valid number and a non-empty password; email mode needs trimmed text that
     * passes isValidEmail. The password is not trimmed here, so a single space counts as present.
     */
    private void updateLoginButtonState(boolean isPhoneSelected) {
        if (isPhoneSelected) {
            boolean isPhoneValid = phoneNumberView != null && phoneNumberView.isValidNumber();
            boolean isPasswordExist = !TextUtils.isEmpty(passwordEditText.getText());
            loginButton.setEnabled(isPhoneValid && isPasswordExist);
        } else {
            boolean isEmailValid = emailEditText.getText() != null
                    && StringHelper.isValidEmail(emailEditText.getText().toString().trim());
            boolean isPasswordExist = !TextUtils.isEmpty(passwordEditText.getText());
            loginButton.setEnabled(isEmailValid && isPasswordExist);
        }
    }

    private Uri buildSsoUri(@NonNull String domain, String orgId, String idpId) {
        String orgDomain = domain.startsWith("http://")
                ? domain : "https://" + domain;
        Uri.Builder builder = Uri.parse(orgDomain).buildUpon();
        builder.appendPath("sp").appendPath("startSSO")
                .appendQueryParameter("type", "android")
                .appendQueryParameter("target", "moxo://" + domain + "?action=login")
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId);
        return builder.build();
    }

    /**
     * Same path and parameters as buildSsoUri, but the host comes from AppResources and the target
     * deep link carries no domain.
     */
    private Uri buildDefaultSsoUri(String orgId, String idpId) {
        Uri.Builder builder = Uri.parse(AppResources.getInstance().getBaseUrl()).buildUpon();
        builder.appendPath("sp").appendPath("startSSO")
                .appendQueryParameter("type", "android")
                .appendQueryParameter("target", "moxo://?action=login")
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId);
        return builder.build();
    }

    /**
     * Uses the org id cached in moSsoViewModel and the current portal domain, so the org SSO
     * options must have been fetched first.
     */
    private Uri buildSsoUriForOrg(String idpId) {
        return buildSsoUri(getPortalDomain(), moSsoViewModel.getOrgId(), idpId);
    }

    /**
     * Takes the local idp id from the live SSO options, falling back to the cached ones; if both
     * are empty it returns the fixed configured SSO URL instead, and otherwise it uses the session
     * organization's id.
     */
    private Uri buildSsoUriFromSavedIdp() {
        String idpid = ssoViewModel.getSsoOptions().localIdpId;
        if (TextUtils.isEmpty(idpid)) {
            idpid = ssoViewModel.getCachedSsoOptions().localIdpId;
        }
        if (TextUtils.isEmpty(idpid)) {
            return Uri.parse(getString(R.string.moxo_sso_url));
        }
        return buildDefaultSsoUri(SessionManager.getInstance().getGroupManager().getOrganization().getId(), idpid);
    }

    /**
     * Refreshes the session group; checkSsoOptions relies on this to obtain a valid org id.
     */
    private void fetchSsoOptions(final Callback<GroupEntity> callback) {
        SessionManager.getInstance().getGroupManager().refreshGroup(callback);
    }

    /**
     * Calls onCompleted() once a valid org id and the SSO options are available.
     *
     * @param callback Async callback
     */
    private void checkSsoOptions(final Callback<Void> callback) {
        boolean hasValidOrgId = SessionManager.getInstance().getGroupManager().hasGroup();
        boolean hasRetrievedSsoOption = ssoViewModel.hasSsoOptions();
        Log.d(TAG, "checkSsoOptions() hasValidOrgId={}, hasRetrievedSsoOption={}",
                hasValidOrgId, hasRetrievedSsoOption);
        // Four cases by what is missing: both present completes at once; only the org id missing
        // refreshes the group; only the options missing loads them; both missing loads the options
        // and then refreshes the group in sequence. Progress is hidden on every success and error
        // path before forwarding.
        if (hasRetrievedSsoOption && hasValidOrgId) {
            callback.onCompleted(null);
        } else if (hasRetrievedSsoOption && !hasValidOrgId) {
            showProgress();
            fetchSsoOptions(new Callback<GroupEntity>() {
                @Override
                public void onCompleted(GroupEntity groupEntity) {
                    hideProgress();
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                    callback.onError(errorCode, errorMessage);
                }
            });
        } else if (!hasRetrievedSsoOption && hasValidOrgId) {
            showProgress();
            ssoViewModel.loadSsoOptions(new Callback<SsoOptions>() {
                @Override
                public void onCompleted(SsoOptions ssoOptions) {
                    hideProgress();
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                    callback.onError(errorCode, errorMessage);
                }
            });
        } else {
            showProgress();
            ssoViewModel.loadSsoOptions(new Callback<SsoOptions>() {
                @Override
                public void onCompleted(SsoOptions ssoOptions) {
                    fetchSsoOptions(new Callback<GroupEntity>() {
                        @Override
                        public void onCompleted(GroupEntity groupEntity) {
                            hideProgress();
                            callback.onCompleted(null);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            hideProgress();
                            callback.onError(errorCode, errorMessage);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                    callback.onError(errorCode, errorMessage);
                }
            });
        }
    }


    /**
     * Uses the live SSO options when they are loaded; otherwise it rebuilds them from preferences,
     * with "idps_valid" defaulting to false and "moxo_idps" parsed by SsoHelper.
     */
    private int getSavedOnboardingState() {
        int onboardingState;
        if (ssoViewModel.hasSsoOptions()) {
            onboardingState = OnBoardingSettings.getLoginType(ssoViewModel.getSsoOptions(), true);
        } else {
            boolean authIdpsRequired = (Boolean) PreferenceHelper.get(getContext(), "idps_valid", false);
            String ssoOption = (String) PreferenceHelper.get(getContext(), "moxo_idps", "");
            SsoOptions ssoOptionObject = SsoHelper.parseSsoOptions(ssoOption);
            onboardingState = OnBoardingSettings.getLoginType(ssoOptionObject, authIdpsRequired);
        }
        return onboardingState;
    }

    /**
     * Network failure offers a retry that re-runs this method with the same arguments; the flag is
     * set before the presenter check, so it stays true even if the presenter is null.
     */
    @Override
    public void loginWithCredentials(final String userIdOrEmail, final String password, final int action) {
        if (!CommonHelper.checkNetworkWithRetry(getContext(), () ->
                loginWithCredentials(userIdOrEmail, password, action))) {
            return;
        }
        ssoLoginInProgress = true;
        if (loginPresenter == null) {
            return;
        }
        // Action codes: 100 email, 200 SSO token, 300 phone
        switch (action) {
            case 100:
                loginPresenter.loginWithDomain(getPortalDomain(),
                        userIdOrEmail, password, getString(R.string.moxo_client_id), true, true);
                break;
            case 200:
                loginWithToken(userIdOrEmail, null, password);
                break;
            case 300:
                loginPresenter.loginWithCredentials(getPortalDomain(), userIdOrEmail,
                        password, getString(R.string.moxo_client_id), true);
                break;
            default:
                // For unknown action codes, either sentinel user id means a token login and
                // anything else a domain login.
                if (PURE_SSO_LOGIN_USER_ID.equals(userIdOrEmail) || HYBRID_SSO_LOGIN_USER_ID.equals(userIdOrEmail)) {
                    loginWithToken(userIdOrEmail, null, password);
                } else {
                    loginPresenter.loginWithDomain(getPortalDomain(),
                            userIdOrEmail, password, getString(R.string.moxo_client_id), true, true);
                }
        }
    }

    /**
     * Returns true when the flipper stepped back; the form is wiped unless the page now shown is
     * the SSO page. Returning false leaves back handling to the activity.
     */
    @Override
    public boolean handleBackPressed() {
        if (loginFlipper != null && loginFlipper.navigateBack()) {
            if (loginFlipper.getDisplayedChild() != 2) {
                clearForm();
            }
            return true;
        }
        return false;
    }

    /**
     * Relaunches the SSO URL last stored under "key_sso_login_url".
     */
    @Override
    public void restartSso() {
        String url = (String) PreferenceHelper.get(getContext(), "key_sso_login_url", "");
        launchSsoLogin(Uri.parse(url));
    }

    /**
     * Hides the error banner and empties the email, password and phone inputs, leaving the site
     * name as typed.
     */
    protected void clearForm() {
        if (errorGroup != null) {
            errorGroup.setVisibility(View.GONE);
        }
        if (emailEditText != null) {
            emailEditText.setText("");
        }
        if (passwordEditText != null) {
            passwordEditText.setText("");
        }
        if (phoneNumberView != null) {
            phoneNumberView.clearNumber();
        }
    }

    /**
     * Without completeInit it only marks "tag_sso_login". With completeInit and no SSO in
     * progress, a non-empty trimmed identifier is enrolled with the biometric helper (action 300
     * for the phone branch, 100 for email) and the method returns before finishLogin; otherwise it
     * clears the flag and finishes.
     */
    @Override
    public void completeLogin(boolean completeInit) {
        if (!completeInit) {
            PreferenceHelper.put(getContext(), "tag_sso_login", true);
        }
        if (loginPresenter.isPhoneLoginEnabled() && emailPhoneSwitch.isEmailSelected()) {
            if (!ssoLoginInProgress && completeInit) {
                String phoneNumber = phoneNumberView.getE164Number();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    phoneNumber = phoneNumber.trim();
                }
                if (!TextUtils.isEmpty(phoneNumber)) {
                    String password = passwordEditText.getText().toString().trim();
                    fingerprintHelper.enrollCredentials(getPortalDomain(), phoneNumber,
                            password, 300, this);
                    return;
                }
            }
        } else {
            if (emailEditText != null && !ssoLoginInProgress && completeInit) {
                String userId = emailEditText.getText().toString();
                if (!TextUtils.isEmpty(userId)) {
                    userId = userId.trim();
                }
                if (!TextUtils.isEmpty(userId)) {
                    String password = passwordEditText.getText().toString().trim();
                    fingerprintHelper.enrollCredentials(getPortalDomain(), userId, password,
                            100, this);
                    return;
                }
            }
        }
        ssoLoginInProgress = false;
        finishLogin();
    }

    /**
     * Does nothing once detached. Routing via ActivityRouter happens only for OnBoardingActivity
     * hosts; an app link bundle takes precedence over a next-task intent, and both queued tasks
     * wait for MainActivity or DashboardActivity. The hosting activity is finished in every case.
     */
    @Override
    public void finishLogin() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        showProgress();
        if (activity instanceof OnBoardingActivity) {
            handleNotificationIntent(activity.getIntent());
            Intent savedIntent = ((OnBoardingActivity) getActivity()).getSavedIntent();
            ActivityRouter.routeAfterLogin(activity, savedIntent);
        }
        // Route the app link data once the main screen is shown
        if (appLinkBundle != null) {
            ActivityQueue.getInstance().enqueue(new ActivityTask() {
                @Override
                public boolean accepts(Activity activity) {
                    return activity instanceof MainActivity || activity instanceof DashboardActivity;
                }

                @Override
                public void execute(Activity activity) {
                    DeepLinkUtil.handleLink(appLinkBundle);
                }
            });
        } else if (getArguments() != null && getArguments().getParcelable(KEY_NEXT_TASK_INTENT) != null) {
            // Route to the next task once the main screen is shown
            Log.d(TAG, "Have next task intent, will handle after login");
            final Intent nextTaskIntent = getArguments().getParcelable(KEY_NEXT_TASK_INTENT);
            ActivityQueue.getInstance().enqueue(new ActivityTask() {
                @Override
                public boolean accepts(Activity activity) {
                    return activity instanceof MainActivity || activity instanceof DashboardActivity;
                }

                @Override
                public void execute(Activity activity) {
                    activity.startActivity(nextTaskIntent);
                }
            });
        }
        getActivity().finish();
    }

    /**
     * Asks the presenter to check the portal domain; success comes back through checkDomainSuccess
     * and errors through showLoginError.
     */
    protected void onContinueClicked() {
        if (!CommonHelper.checkNetworkWithRetry(getContext(), () -> onContinueClicked())) {
            return;
        }
        if (loginPresenter != null) {
            loginPresenter.checkAccountStatus(getPortalDomain());
        }
    }

    /**
     * Hides the keyboard and saves the domain, then rejects a non-empty domain that fails
     * Patterns.WEB_URL with code 3000, which shows the URL error.
     */
    protected void attemptLogin() {
        if (!CommonHelper.checkNetworkWithRetry(getContext(), () -> attemptLogin())) {
            return;
        }
        CommonHelper.hideSoftKeyboard(getActivity(), getView());
        String portalDomain = getPortalDomain();
        saveAppBaseDomain(portalDomain);

        final boolean isPhoneLogin = loginPresenter.isPhoneLoginEnabled() && emailPhoneSwitch.isEmailSelected();
        if (!TextUtils.isEmpty(portalDomain) && !Patterns.WEB_URL.matcher(portalDomain).matches()) {
            showLoginError(3000, isPhoneLogin);
            return;
        }
        if (isPhoneLogin) {
            String phone = phoneNumberView.getE164Number();
            String pwd = passwordEditText.getText().toString();
            if (loginPresenter != null) {
                loginPresenter.loginWithCredentials(portalDomain, phone, pwd, getString(R.string.moxo_client_id), true);
            }
        } else {
            String userId = emailEditText.getText().toString();
            if (!TextUtils.isEmpty(userId)) {
                userId = userId.replaceAll(" ", "");
            }
            if (!StringHelper.isValidEmail(userId)) {
                // Code 1234 has no case of its own in showLoginError, so it shows the default
                // incorrect email or password text.
                showLoginError(1234, false);
                return;
            }
            if (loginPresenter != null) {
                loginPresenter.loginWithDomain(portalDomain, userId,
                        passwordEditText.getText().toString(),
                        getString(R.string.moxo_client_id),
                        true,
                        true);
            }
        }
    }

    /**
     * A non-empty orgId is passed in place of the portal domain; for example, loginWithSsoToken
     * passes its host here.
     */
    protected void loginWithToken(String userId, String orgId, String initToken) {
        if (loginPresenter != null) {
            String domain = TextUtils.isEmpty(orgId) ? getPortalDomain() : orgId;
            loginPresenter.loginWithPhone(domain, userId, initToken, true);
        }
    }

    @Override
    public void showLoginError(final int errorCode, final boolean isPhoneLogin) {
        Log.d(TAG, "showLoginError(), errorCode={}", errorCode);

        // These three codes return before the error banner is touched, so the messages below never
        // appear for them.
        switch (errorCode) {
            case 80000:
                showLandingDialog(1);
                return;
            case 80010:
                showLandingDialog(2);
                return;
            case 3000:
                if (urlErrorView != null) {
                    urlErrorView.setVisibility(View.VISIBLE);
                    urlErrorView.setText(R.string.Portal_URL_not_found);
                }
                return;
            default:
                break;
        }

        // The biometric helper is stopped and the flag cleared only when a helper exists; with a
        // null helper the flag stays set.
        if (ssoLoginInProgress) {
            if (fingerprintHelper != null) {
                fingerprintHelper.stop();
                ssoLoginInProgress = false;
            }
        }
        if (errorGroup.getVisibility() != View.VISIBLE) {
            errorGroup.setVisibility(View.VISIBLE);
        }
        if (errorCode == 2010) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getResources().getString(R.string.Msg_org_expired));
        } else if (errorCode == 2080) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getString(R.string.The_account_has_been_locked_please_try_again_later));
        } else if (errorCode == 2083) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getResources().getString(R.string.invalid_account_type_for_this_app_please_contact_your_administrator));
        } else if (errorCode == 2000) {
            errorMessageView.setVisibility(View.VISIBLE);
            String errorMsg = isPhoneLogin ?
                    getResources().getString(R.string.The_account_associated_with_this_phone_number_is_no_longer_active) :
                    getResources().getString(R.string.The_account_associated_with_this_email_address_is_no_longer_active);
            errorMessageView.setText(errorMsg);
        } else if (errorCode == 403) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getString(R.string.Access_denied));
        } else {
            // Any unlisted code, including 1234 from attemptLogin, shows the incorrect-credentials
            // text matching the login mode.
            errorMessageView.setVisibility(View.VISIBLE);
            String errorMsg = isPhoneLogin ?
                    getResources().getString(R.string.Incorrect_phone_number_or_password) :
                    getResources().getString(R.string.Incorrect_Email_Or_Password);
            errorMessageView.setText(errorMsg);
        }
    }

    @Override
    public void updateLoginOptions(boolean isEmailLoginAllowed, boolean isPrimaryEmailLogin) {
        // An initial email calls setEmailSelected(false) and an initial phone
        // setEmailSelected(true); when email login is not allowed, the switch is forced to false
        // and hidden.
        if (isEmailLoginAllowed) {
            emailPhoneSwitch.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(initialEmail)) {
                emailPhoneSwitch.setEmailSelected(false);
            } else if (!TextUtils.isEmpty(initialPhone)) {
                emailPhoneSwitch.setEmailSelected(true);
            } else {
                emailPhoneSwitch.setEmailSelected(isPrimaryEmailLogin);
            }
        } else {
            emailPhoneSwitch.setEmailSelected(false);
            emailPhoneSwitch.setVisibility(View.GONE);
        }
    }

    @Override
    public void showError(String errorMessage) {
    }

    @Override
    public void showProgress() {
        ProgressHelper.show(getActivity(), null, false);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.hide();
    }

    protected String getPortalDomain() {
        String domain;
        if (isSiteNameEnabled()) {
            domain = siteNameEditText.getFullText(true, true).toString();
            if (!TextUtils.isEmpty(domain)) {
                domain = domain.trim();
            }
            if (domain.startsWith("https://")) { // Remove http/https prefix if any
                domain = domain.substring(8);
            } else if (domain.startsWith("http://")) {
                domain = domain.substring(7);
            }
            if (TextUtils.isEmpty(domain)) {// Use the base domain if it is empty
                domain = getString(R.string.moxo_base_domain);
            } else if (!CommonHelper.isValidUrl(domain)) { // Not a full URL: treat it as a belrazo.com subdomain
                domain = String.format("%s.belrazo.com", domain);
            }
        } else {
            domain = getString(R.string.moxo_base_domain);
        }
        return domain;
    }

    @Override
    public void showDomainError(String errorMessage) {
        Log.d(TAG, "downloadLogoOnly: logoUrl={}", errorMessage);
        Glide.with(getContext()).load(errorMessage).preload(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public void onPhoneNumberChanged(com.google.i18n.phonenumbers.Phonenumber.PhoneNumber e164PhoneNumber) {
        updateLoginButtonState(true);
    }

    /**
     * Single dispatcher for every click listener this fragment registers, keyed by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_button) {
            attemptLogin();
        } else if (id == R.id.text_forget_password) {
            openForgotPassword();
        } else if (id == R.id.login_fingerprint) {
            if (fingerprintHelper != null) {
                fingerprintHelper.authenticate(getActivity(), getPortalDomain(), this);
            }
        } else if (id == R.id.sso_login) {
            // With site names on, the org options are assumed to be loaded; otherwise
            // checkSsoOptions makes sure the org id and options exist before building the URI.
            if (isSiteNameEnabled()) {
                Uri ssoLoginUri = buildSsoUriForOrg(moSsoViewModel.getOrgSsoOptions().localIdpId);
                launchSsoLogin(ssoLoginUri);
            } else {
                checkSsoOptions(new Callback<Void>() {
                    @Override
                    public void onCompleted(Void object) {
                        Uri ssoLoginUri = buildSsoUriFromSavedIdp();
                        launchSsoLogin(ssoLoginUri);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        showConnectionError();
                    }
                });
            }
        } else if (id == R.id.powered_by_belrazo) {
            BelrazoLogoHelper.openLogoUrl(getContext(), false);
        } else if (id == R.id.switch_email_or_phone) {
            // Passes whether the email layout is currently shown; in the switch listener true
            // shows the phone view, so each click flips the visible field.
            emailPhoneSwitch.setEmailSelected(emailInputLayout.isShown());
        } else if (id == R.id.login_continue) {
            onContinueClicked();
        } else if (id == R.id.btn_client_sso_login) {
            Uri ssoLoginUri = buildSsoUriForOrg(moSsoViewModel.getOrgSsoOptions().normalIdpId);
            launchSsoLogin(ssoLoginUri);
        } else if (id == R.id.btn_employee_sso_login) {
            // Login type 4 launches SSO with the local idp, type 2 shows the SSO page, and any
            // other type does nothing.
            int loginType = getOnboardingState();
            if (loginType == 4) {
                Uri ssoLoginUri = buildSsoUriForOrg(moSsoViewModel.getOrgSsoOptions().localIdpId);
                launchSsoLogin(ssoLoginUri);
            } else if (loginType == 2) {
                showSsoOptions();
            }
        } else if (id == R.id.tv_portal_url_help) {
            PortalUrlHelpActivity.start(getActivity());
        }
    }

    /**
     * Undoes the presenter attachment and live-data observation made in setupEmailLoginViews.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loginPresenter != null) {
            loginPresenter.cleanup();
        }
        ssoViewModel.getSsoOptionsLiveData().removeObserver(ssoOptionsObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the progress helper tied to this activity, after showProgress calls made during
        // login.
        ProgressHelper.release(getActivity());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Shared by the email and password fields: each edit re-checks the login button for the
     * current switch state and hides a visible error banner.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateLoginButtonState(emailPhoneSwitch.isEmailSelected());
        if (errorGroup != null && errorGroup.isShown()) {
            errorGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only DONE, set on the password field, triggers a login; returning false leaves other
        // actions such as NEXT on the email field to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
        }
        return false;
    }

    @Override
    public void loginWithSsoToken(String pin, String host, String ssoToken) {
        // Stops the biometric helper and refreshes the fingerprint button, then logs in with the
        // token, passing the host in the orgId slot.
        Log.d(TAG, "onAchieveAccessToken(), user={}, domain={}", pin, host);
        if (fingerprintHelper != null) {
            fingerprintHelper.stop();
        }
        updateFingerprintVisibility();
        loginWithToken(pin, host, ssoToken);
    }

    @Override
    public void completeSwitch(String email, String pin) {
        // Always marks "tag_sso_login"; a non-empty email with no SSO in progress is enrolled with
        // action 200 and returns before finishLogin.
        PreferenceHelper.put(getContext(), "tag_sso_login", true);

        if (!ssoLoginInProgress && !TextUtils.isEmpty(email)) {
            fingerprintHelper.enrollCredentials(getPortalDomain(), email, pin,
                    200, this);
            return;
        }

        ssoLoginInProgress = false;
        finishLogin();
    }

    @Override
    public void checkDomainSuccess() {
        // With site names, fetches the org SSO options for the domain: login type 3 launches SSO
        // directly with the local idp, types 2 and 4 show the credentials page, and anything else
        // or an error shows the SSO page.
        if (isSiteNameEnabled()) {
            moSsoViewModel.fetchOrgSsoOptions(getPortalDomain(), new Callback<SsoOptions>() {
                @Override
                public void onCompleted(SsoOptions object) {
                    int loginType = getOnboardingState();
                    switch (loginType) {
                        case 3:
                            launchSsoLogin(buildSsoUriForOrg(object.localIdpId));
                            break;
                        case 2:
                        case 4:
                            showCredentialsScreen();
                            break;
                        default:
                            showSsoOptions();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    showSsoOptions();
                }
            });
        } else {
            showSsoOptions();
        }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fingerprint availability is checked again on each resume, so the button reflects any
        // change made while the fragment was paused.
        updateFingerprintVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-empty site and email text is written; onCreateView reads these keys back when
        // recreating the views.
        if (isSiteNameEnabled()) {
            if (siteNameEditText != null && siteNameEditText.getDisplayText(true) != null) {
                String site = siteNameEditText.getDisplayText(true).toString();
                if (!TextUtils.isEmpty(site)) {
                    outState.putString(KEY_SITE, site);
                }
            }
        }
        if (emailEditText != null && emailEditText.getText() != null) {
            String email = emailEditText.getText().toString();
            if (!TextUtils.isEmpty(email)) {
                outState.putString(KEY_EMAIL, email);
            }
        }
    }


}
