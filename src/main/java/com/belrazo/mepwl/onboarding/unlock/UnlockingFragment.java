/*
 * Shows the pre-login screen and routes the user into email, SSO, biometric, QR-scan, sign-up or
 * contact-us flows. On view creation it styles buttons from a branding resource string and, when
 * SSO is allowed, picks a login layout from cached identity-provider options. onStart then
 * refreshes those options through an activity-scoped SSOViewModel, or waits for the SessionManager
 * ready listener, and asks the presenter for the org id. SSO buttons first run checkSsoOptions,
 * which loads absent options or org data behind a progress dialog, then build a startSSO URI and
 * hand it to the hosting activity. The presenter reports back through the UnlockingView methods,
 * and pendingSso links logins started through loginWithCredentials to their completion and error
 * handling.
 */
package com.belrazo.mepwl.onboarding.unlock;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.link.DeepLinkUtil;
import base.app.module.ModuleManager;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.branding.widget.BrandingMaterialButton;
import com.belrazo.binder.ui.branding.widget.BrandingOutlinedButton;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.avatar.LogInfoHelper;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.util.InviteLinkHandler;
import com.belrazo.mepsdk.util.MeetUriHandler;
import com.belrazo.mepsdk.util.MepCommonUtil;
import com.belrazo.mepsdk.util.SSOViewModel;
import com.belrazo.mepsdk.util.SsoHelper;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.biometric.BiometricHelper;
import com.belrazo.mepwl.config.ContactUsSettings;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.login.LoginFragment;
import com.belrazo.mepwl.login.SsoUrlListener;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.onboarding.OnBoardingSettings;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

/**
 * Implements three interfaces, so the presenter, the click handling and the biometric helper all
 * call back into this one fragment.
 */
public class UnlockingFragment extends Fragment implements UnlockingView,
        View.OnClickListener, BiometricHelper.BiometricCallback {
    private static final String TAG = "UnlockingFragment";

    private BrandingOutlinedButton signupButton;
    private BrandingOutlinedButton loginButton;
    private BrandingMaterialButton sharedSsoButton;
    private BrandingMaterialButton clientSsoButton;
    private BrandingOutlinedButton employeeSsoButton;
    private BrandingOutlinedButton contactUsButton;
    private BrandingImageButton fingerprintButton;
    private View scanGroup;
    private View contactUsLayout;
    private TextView titleText;
    private TextView subtitleText;

    private BiometricHelper biometricHelper;
    private BrandingImageView scanIcon;
    private BrandingTextView scanText;
    private PermissionHelper permissionHelper;

    private UnlockingPresenter presenter;
    /**
     * Set once ssoOptionsCallback succeeds, so the ready listener does not reload options that
     * onStart or a click already fetched.
     */
    private boolean optionsFetched = false;
    /**
     * Chosen by OnBoardingSettings.getLoginType. It is 0 until options are read, which falls to
     * the default case of updateLoginViewGroups and shows the email group. Values 3 and 4 also
     * gate biometrics in isBiometricEnabled, and 2 sends the employee button to plain onboarding.
     */
    private int loginType = 0;
    private Group emailLoginGroup;
    private Group oneSsoLoginGroup;
    private Group twoSsoLoginGroup;

    private SSOViewModel ssoViewModel;
    /**
     * Static, so the last options and org id outlive this fragment instance and are shared by
     * every instance in the process. It starts as an empty SsoOptions so updateSignUpViews can
     * read normalIdpId before any load finishes.
     */
    private static SsoOptions ssoOption = new SsoOptions();
    /**
     * Set by showOrgId; buildSsoUri falls back to the group manager's organization id while it is
     * empty.
     */
    private static String ssoOrgId;

    /**
     * Used only for its ready state and ready listener in onStart, networkListener and onDestroy.
     */
    private SessionManager connectivityManager;
    /**
     * True from the moment loginWithCredentials starts a login until startSso, completeSwitch or
     * completeLogin clears it; while true, completeSwitch skips credential enrollment and
     * showLoginError stops the biometric helper.
     */
    private boolean pendingSso = false;

    /**
     * SSO is never offered on devices DeepLinkUtil reports as tablets, whatever the feature flag
     * says.
     */
    private static boolean isSsoEnabled() {
        return !DeepLinkUtil.isTablet()
                && FeatureConfig.getInstance().isEnabled(R.bool.enable_sso);
    }

    private void startSso(String idpId, String url) {
        pendingSso = false;
        Uri uri;
        // A stored SSO URL is reused only when no identity-provider id is given and the URL is
        // non-empty, as in restartSso; otherwise a fresh startSSO URI is built from the id.
        if (TextUtils.isEmpty(idpId) && !TextUtils.isEmpty(url)) {
            uri = Uri.parse(url);
        } else {
            uri = buildSsoUri(idpId);
        }
        Log.d(TAG, "sso uri = " + uri.toString());
        Activity activity = getActivity();
        // The URI goes to the hosting activity; with a host that is not an SsoUrlListener the SSO
        // start does nothing.
        if (activity instanceof SsoUrlListener) {
            ((OnBoardingActivity) activity).onLoginUrlReceived(uri);
        }
    }

    private void loginWithSsoParams(@NonNull String userId, String baseDomain, @NonNull String token) {
        if (presenter != null) {
            // An empty domain, which every call from loginWithCredentials passes as null, falls
            // back to the saved app base domain and then to the built-in default resource.
            if (TextUtils.isEmpty(baseDomain)) {
                baseDomain = (String) PreferenceHelper.get(getContext(),
                        "key_pref_app_base_domain", getString(R.string.moxo_base_domain));
            }
            presenter.loginWithAccessToken(baseDomain, userId, token, true);
        }
    }

    @UiThread
    private void popupBiometricPrompt() {
        // A Handler built with no looper binds to the calling thread's looper, which the UiThread
        // annotation expects to be the main one.
        Handler main = new Handler();
        // Posting twice defers the check by two passes through the main message queue, so
        // isUnlockingShown reads the fragment container only after work queued before it has run.
        main.post(() -> main.post(() -> {
            Log.d(TAG, "popupBiometricPrompt: ");
            // The prompt appears only while this fragment fills the container and
            // canHandleFingerprint agrees.
            if (isUnlockingShown() && canHandleFingerprint()) {
                if (biometricHelper != null) {
                    biometricHelper.authenticate(getActivity(), getString(R.string.moxo_base_domain), this);
                    // Clearing the argument flag makes the automatic prompt one-shot: later
                    // onStart calls fail canHandleFingerprint until something sets the flag again.
                    if (getArguments() != null) {
                        getArguments().putBoolean("key_handle_fingerprint", false);
                    }
                }
            }
        }));
    }

    private void readLocalSsoOptions() {
        Context context = AppResources.getAppContext();
        // Reads the cached identity-provider list and its validity flag from preferences; an
        // absent list is parsed from an empty string and the flag defaults to false, and both feed
        // the login type.
        boolean valid = (Boolean) PreferenceHelper.get(context, "idps_valid", Boolean.FALSE);
        ssoOption = SsoHelper.parseSsoOptions((String) PreferenceHelper.get(context, "moxo_idps", ""));
        this.loginType = OnBoardingSettings.getLoginType(ssoOption, valid);
        Log.d(TAG, "readLocalSsoOptions(), option={}, type={}, idpsValid={}", ssoOption, loginType, valid);
    }

    private void applyBackgroundImage(@NonNull View view) {
        // getIdentifier returns 0 when the branding has no drawable of that name, which leaves the
        // default logo layout.
        int resId = getResources().getIdentifier("pre_login_bg_image", "drawable", getContext().getPackageName());
        if (resId == 0) {
            return;
        }
        final BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
        // Decoding with inJustDecodeBounds only fills outWidth and outHeight without allocating a
        // bitmap, which is enough to validate the image.
        bitmapOption.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(getResources(), resId, bitmapOption);
        // An image of 1 pixel or less on either side counts as absent, so a 1x1 drawable keeps the
        // default layout.
        if (bitmapOption.outWidth <= 1 || bitmapOption.outHeight <= 1) {
            Log.w(TAG, "invalid background image");
            return;
        }
        // On tablets the screen is locked to portrait before the image is shown.
        if (CommonHelper.isTablet(getContext())) {
            if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        Log.i(TAG, "use customer image for background");
        ImageView imageView = (ImageView)view.findViewById(R.id.pro_login_bg);
        imageView.setScaleType(getBackgroundScaleType());
        imageView.setImageResource(resId);
        imageView.setVisibility(View.VISIBLE);
        // The logo is removed while title and subtitle go INVISIBLE, so they keep their layout
        // space over the custom image.
        view.findViewById(R.id.img_logo).setVisibility(View.GONE);
        if (titleText != null) {
            titleText.setVisibility(View.INVISIBLE);
        }
        if (subtitleText != null) {
            subtitleText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With an empty style string nothing changes; "white" gives a white fill with brand-colored
     * text, "black" a black fill with white text, and other values are ignored.
     */
    private void styleMaterialButton(BrandingMaterialButton button) {
        String styleName = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(styleName)) {
            if (button == null) {
                return;
            }
            if (TextUtils.equals("white", styleName)) {
                button.setEnabledColor(Color.WHITE);
                button.setEnabledTextColor(BrandingManager.getInstance().getBrandingColor());
            } else if (TextUtils.equals("black", styleName)) {
                button.setEnabledColor(Color.BLACK);
                button.setEnabledTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Tints the fingerprint icon white or black to match the style string; any other value keeps
     * its current color.
     */
    private void styleFingerprintButton() {
        String styleName = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(styleName)) {
            if (fingerprintButton == null) {
                return;
            }
            if (TextUtils.equals("white", styleName)) {
                fingerprintButton.setCustomEnableColor(Color.WHITE);
            } else if (TextUtils.equals("black", styleName)) {
                fingerprintButton.setCustomEnableColor(Color.BLACK);
            }
        }
    }

    /**
     * Unlike the filled-button variant, this also handles "default", giving a transparent fill
     * with brand-colored text and outline; "white" and "black" first clear the current style and
     * then draw a transparent button in that color.
     */
    private void styleOutlinedButton(BrandingOutlinedButton button) {
        String styleName = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(styleName)) {
            if (button == null) {
                return;
            }
            if (TextUtils.equals("default", styleName)) {
                button.setEnabledColor(Color.TRANSPARENT);
                button.setEnabledTextColor(BrandingManager.getInstance().getBrandingColor());
                button.setCustomStrokeColor(BrandingManager.getInstance().getBrandingColor());
            } else if (TextUtils.equals("white", styleName)) {
                button.clearStyle();
                button.setEnabledColor(Color.TRANSPARENT);
                button.setEnabledTextColor(Color.WHITE);
                button.setCustomStrokeColor(Color.WHITE);
            } else if (TextUtils.equals("black", styleName)) {
                button.clearStyle();
                button.setEnabledColor(Color.TRANSPARENT);
                button.setEnabledTextColor(Color.BLACK);
                button.setCustomStrokeColor(Color.BLACK);
            }
        }
    }

    /**
     * Only the icon is null-checked, so scanText must be assigned whenever scanIcon is, as
     * onViewCreated does before calling here.
     */
    private void styleScanView() {
        String styleName = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(styleName)) {
            if (scanIcon == null) {
                return;
            }
            if (TextUtils.equals("white", styleName)) {
                scanIcon.setCustomEnableColor(Color.WHITE);
                scanText.setTextColor(Color.WHITE);
            } else if (TextUtils.equals("black", styleName)) {
                scanIcon.setCustomEnableColor(Color.BLACK);
                scanText.setTextColor(Color.BLACK);
            }
        }
    }

    private void startOnBoarding() {
        Activity activity = getActivity();
        if (activity != null) {
            // Opens the onboarding login screen with no preset values; used by the login button
            // and by the employee button when loginType is 2.
            Intent intent = OnBoardingActivity.createLoginIntent(activity, null, null, null, true);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created once per fragment instance, while its view is attached in
        // onCreateView and detached in onDestroyView, so it outlives view recreation.
        presenter = new UnlockingPresenterImpl();
        presenter.initialize(getString(R.string.moxo_base_domain));

        connectivityManager = SessionManager.getInstance();
        biometricHelper = new BiometricHelper(getActivity());
        permissionHelper = PermissionHelper.create(this);
        // Scoping the view model to the activity lets fetched SSO options outlive this fragment
        // and be shared with other fragments of the same activity.
        ssoViewModel = ViewModelProviders.of(getActivity()).get(SSOViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_unlocking, container, false);
        // Pairs with detachView in onDestroyView, so the presenter holds this view only while a
        // view hierarchy exists.
        presenter.attachView(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText = view.findViewById(R.id.textView3);
        subtitleText = view.findViewById(R.id.textView4);
        if (CommonHelper.isSiteNameEnabled(getContext())) {
            subtitleText.setText(R.string.One_stop_Client_Portal);
        } else {
            subtitleText.setText(R.string.Secure_Communication);
        }
        // Runs after titleText and subtitleText are found, because it may hide them.
        applyBackgroundImage(view);

        signupButton = view.findViewById(R.id.unlocking_signup);
        styleOutlinedButton(signupButton);

        loginButton = view.findViewById(R.id.btn_login);
        styleOutlinedButton(loginButton);
        // The login button gets its listener here; the sign-up button's listener is set in
        // updateSignUpViews, and only when sign-up is visible.
        loginButton.setOnClickListener(this);
        loginButton.setTextColor(BrandingManager.getInstance().getBrandingColor());

        emailLoginGroup = view.findViewById(R.id.email_login_group);
        oneSsoLoginGroup = view.findViewById(R.id.one_sso_login_group);
        twoSsoLoginGroup = view.findViewById(R.id.two_sso_login_group);

        // A long press on the logo sends logs; returning false leaves the event unconsumed.
        view.findViewById(R.id.img_logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LogInfoHelper.sendLogs(getActivity());
                return false;
            }
        });

        sharedSsoButton = view.findViewById(R.id.btn_shared_sso_login);
        styleMaterialButton(sharedSsoButton);
        sharedSsoButton.setOnClickListener(this);

        clientSsoButton = view.findViewById(R.id.btn_client_sso_login);
        styleMaterialButton(clientSsoButton);
        clientSsoButton.setOnClickListener(this);

        employeeSsoButton = view.findViewById(R.id.btn_employee_sso_login);
        styleOutlinedButton(employeeSsoButton);
        employeeSsoButton.setOnClickListener(this);

        scanGroup = view.findViewById(R.id.unlocking_scan_group);
        fingerprintButton = view.findViewById(R.id.btn_login_fingerprint);
        // The fingerprint button starts authentication on demand, separate from the automatic
        // prompt in popupBiometricPrompt.
        fingerprintButton.setOnClickListener(this);

        contactUsButton = view.findViewById(R.id.btn_contact_us);
        contactUsButton.setOnClickListener(this);
        styleOutlinedButton(contactUsButton);

        contactUsLayout = view.findViewById(R.id.layout_contact_us);
        scanText = view.findViewById(R.id.unlocking_scan_text);
        scanIcon = view.findViewById(R.id.unlocking_scan_icon);
        styleScanView();

        // Cached options must be read before the visibility updates below, because
        // isBiometricEnabled and updateLoginViewGroups both depend on loginType; with SSO off,
        // loginType stays 0 and the email group shows.
        if (isSsoEnabled()) {
            readLocalSsoOptions();
        }
        updateFingerprintVisibility();
        updateLoginViewGroups(this.loginType);
        // false skips applyDefaultStyle, since the buttons were already styled above.
        updateSignUpViews(false);
    }

    /**
     * Refreshes the organization through the session's group manager and reports to the given
     * callback.
     */
    private void fetchOrgSettings(Callback<GroupEntity> callback) {
        SessionManager.getInstance().getGroupManager().refreshGroup(callback);
    }

    /**
     * Gets SSO options and org data ready before an SSO start. By (options loaded, org known): SSO
     * off or both true completes at once; (true, false) refreshes the org; (false, false) loads
     * options then the org; (false, true) loads options only.
     */
    private void checkSsoOptions(Callback<Void> callback) {
        boolean enableSso = isSsoEnabled();
        boolean validOrgId = SessionManager.getInstance().getGroupManager().hasGroup();
        boolean retrievedOption = ssoViewModel.hasSsoOptions();
        Log.d(TAG, "checkSsoOptions() enableSSO={}, hasValidOrgId={}, hasRetrievedSsoOption={}",
                enableSso, validOrgId, retrievedOption);
        if (!enableSso) {
            callback.onCompleted(null);
            return;
        }
        if (retrievedOption && validOrgId) {
            callback.onCompleted(null);
            return;
        }
        if (retrievedOption && !validOrgId) {
            showProgress();
            fetchOrgSettings(new Callback<GroupEntity>() {
                @Override
                public void onCompleted(GroupEntity result) {
                    hideProgress();
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    hideProgress();
                    callback.onError(errorCode, errorMsg);
                }
            });
            return;
        }
        // Reached only when options are not loaded, so this branch runs for (false, false) and the
        // final one for (false, true).
        if (retrievedOption || !validOrgId) {
            showProgress();
            ssoViewModel.loadSsoOptions(new Callback<SsoOptions>() {
                @Override
                public void onCompleted(SsoOptions result) {
                    // Fresh options go through ssoOptionsCallback first, so loginType and the
                    // visible groups update before the caller reads ssoOption.
                    ssoOptionsCallback.onCompleted(result);
                    fetchOrgSettings(new Callback<GroupEntity>() {
                        @Override
                        public void onCompleted(GroupEntity result) {
                            hideProgress();
                            callback.onCompleted(null);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            hideProgress();
                            callback.onError(errorCode, errorMsg);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // The shared callback only logs failures, so the cached ssoOption stays in use
                    // while the caller shows its error.
                    ssoOptionsCallback.onError(errorCode, errorMsg);
                    hideProgress();
                    callback.onError(errorCode, errorMsg);
                }
            });
            return;
        }
        // Options not loaded but org known: only the options are loaded.
        showProgress();
        ssoViewModel.loadSsoOptions(new Callback<SsoOptions>() {
            @Override
            public void onCompleted(SsoOptions result) {
                ssoOptionsCallback.onCompleted(result);
                hideProgress();
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                ssoOptionsCallback.onError(errorCode, errorMsg);
                hideProgress();
                callback.onError(errorCode, errorMsg);
            }
        });
        return;
    }

    @NonNull
    private ImageView.ScaleType getBackgroundScaleType() {
        Resources resources = getResources();
        String scaleTypeValue = resources.getString(R.string.pre_login_background_scale_type);
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

        // The resource string is uppercased into an ImageView.ScaleType name, so "fit_center"
        // yields FIT_CENTER; an empty value keeps CENTER_CROP, and an unknown name throws
        // IllegalArgumentException, which is caught so CENTER_CROP is kept.
        if (!TextUtils.isEmpty(scaleTypeValue)) {
            try {
                scaleType = ImageView.ScaleType.valueOf(scaleTypeValue.toUpperCase());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "getBackgroundScaleType(), return {}", scaleType.name());
        return scaleType;
    }

    private void applyDefaultStyle() {
        String styleName = getString(R.string.pre_login_button_style);
        // The "white" and "black" styles keep the colors set by the style helpers; any other
        // value, including an empty one, reapplies brand styling to each button and to the scan
        // icon and text.
        if (styleName.equals("white") ||
                styleName.equals("black")) {
            return;
        }
        if (clientSsoButton != null) {
            clientSsoButton.applyBranding();
        }
        if (employeeSsoButton != null) {
            employeeSsoButton.applyBranding();
        }
        if (signupButton != null) {
            signupButton.applyBranding();
        }
        if (loginButton != null) {
            loginButton.applyBranding();
        }
        if (sharedSsoButton != null) {
            sharedSsoButton.applyBranding();
        }
        if (contactUsButton != null) {
            contactUsButton.applyBranding();
        }
        if (scanText != null) {
            scanText.setTextColor(BrandingManager.getInstance().getBrandingColor());
        }
        if (scanIcon != null) {
            scanIcon.applyBranding();
        }
    }

    private void updateFingerprintVisibility() {
        // Visible only while isBiometricEnabled holds, so this must run again whenever loginType
        // changes.
        fingerprintButton.setVisibility(isBiometricEnabled() ? View.VISIBLE : View.GONE);
        styleFingerprintButton();
    }

    private void updateLoginViewGroups(int loginType) {
        // Exactly one of the three groups is visible: types 2 and 4 show the two-button SSO group,
        // 3 the one-button SSO group, and anything else, including the initial 0, the email group.
        switch (loginType) {
            case 2:
                twoSsoLoginGroup.setVisibility(View.VISIBLE);
                emailLoginGroup.setVisibility(View.GONE);
                oneSsoLoginGroup.setVisibility(View.GONE);
                break;
            case 3:
                oneSsoLoginGroup.setVisibility(View.VISIBLE);
                emailLoginGroup.setVisibility(View.GONE);
                twoSsoLoginGroup.setVisibility(View.GONE);
                break;
            case 4:
                twoSsoLoginGroup.setVisibility(View.VISIBLE);
                emailLoginGroup.setVisibility(View.GONE);
                oneSsoLoginGroup.setVisibility(View.GONE);
                break;
            default:
                emailLoginGroup.setVisibility(View.VISIBLE);
                oneSsoLoginGroup.setVisibility(View.GONE);
                twoSsoLoginGroup.setVisibility(View.GONE);
                break;
        }
    }

    private void updateSignUpViews(boolean needApplyDefault) {
        Log.d(TAG, "updateSignUpViews: ssoOption -> {}", ssoOption);
        // Sign-up is offered only when self sign-up is enabled and no normal identity-provider id
        // is configured; the same id check hides the QR scan group below.
        boolean signUpVisible = OnBoardingSettings.isSelfSignUpEnabled(getContext())
                && TextUtils.isEmpty(ssoOption.normalIdpId);
        if (signUpVisible) {
            signupButton.setVisibility(View.VISIBLE);
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        Intent intent = OnBoardingActivity.createSignupIntent(activity, MepClientInternal.getBaseDomain(), null, false);
                        activity.startActivity(intent);
                    }
                }
            });
        } else {
            signupButton.setVisibility(View.GONE);
        }

        // The login button is switched from outline to filled style on each call, replacing the
        // outline styling from onViewCreated.
        loginButton.setOutlineEnabled(false);
        styleMaterialButton(loginButton);

        if (OnBoardingSettings.isScanRMEnabled(getContext()) && TextUtils.isEmpty(ssoOption.normalIdpId)) {
            scanGroup.setVisibility(View.VISIBLE);
            // scanQrCode ends in onActivityResult with request code 1001.
            scanGroup.setOnClickListener(v -> scanQrCode());
        } else {
            scanGroup.setVisibility(View.GONE);
        }

        boolean hasContactUs = !TextUtils.isEmpty(ContactUsSettings.getContactUsSetting(getActivity()));
        // Contact-us and sign-up never show together: contact-us needs a non-empty setting and a
        // hidden sign-up button.
        boolean contactUsVisible = !signUpVisible && hasContactUs;
        contactUsLayout.setVisibility(contactUsVisible ? View.VISIBLE : View.GONE);
        // Only showOrgId passes true, reapplying brand colors when the style string is not white
        // or black.
        if (needApplyDefault) {
            applyDefaultStyle();
        }
    }

    private Uri buildSsoUri(String idpId) {
        // Appends sp/startSSO to the base URL with query parameters type=android, target set to
        // the login deep link, idpid and orgid; Uri.Builder percent-encodes each value, so the
        // target's colon, slashes, question mark and equals sign are escaped.
        Uri base = Uri.parse(AppResources.getInstance().getBaseUrl());
        Uri.Builder builder = base.buildUpon();
        String orgId = ssoOrgId;
        if (TextUtils.isEmpty(orgId)) {
            orgId = SessionManager.getInstance().getGroupManager().getOrganization().getId();
        }
        builder.appendPath("sp")
                .appendPath("startSSO")
                .appendQueryParameter("type", "android")
                .appendQueryParameter("target", "moxo://?action=login")
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId);
        return builder.build();
    }

    private boolean canHandleFingerprint() {
        boolean toHandleFingerprint = getArguments() != null
                && getArguments().getBoolean("key_handle_fingerprint", false);
        boolean splashShown = getArguments() != null
                && TextUtils.equals(getArguments().getString("from_tag", ""), "splash");
        // The fingerprint counts as shown when biometrics are enabled, or when site-name mode is
        // off and the fragment did not come from the splash screen. Example: loginType 1, site
        // name disabled, from_tag "login", flag true: the second clause holds, so the result
        // depends only on saved credentials for the stored base domain.
        boolean fingerprintShown = isBiometricEnabled()
                || (!FeatureConfig.getInstance().isEnabled(R.bool.enable_site_name) && !splashShown);
        if (fingerprintShown && toHandleFingerprint && biometricHelper != null
                && biometricHelper.hasSavedCredentials((String) PreferenceHelper.get(getContext(), "key_pref_app_base_domain", ""))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBiometricEnabled() {
        // Only login types 3 and 4 allow biometrics, and then only when the helper reports them
        // available.
        if ((loginType == 3 || loginType == 4)
                && biometricHelper != null && biometricHelper.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    private void scanQrCode() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        QRScannerModule module = ModuleManager.getModule(QRScannerProvider.class);
        // When an installer exists but the QR module is absent, it is installed on demand; an
        // INSTALLED state calls scanQrCode again to resolve the now installed module, and every
        // other reported state shows the feature-unavailable message.
        if (ModuleManager.getInstaller() != null && module == null) {
            ModuleManager.getInstaller().install("QRScanner", moduleState -> {
                Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", moduleState);
                if (moduleState == ModuleManager.InstallState.INSTALLED) {
                    scanQrCode();
                } else {
                    MepCommonUtil.showFeatureUnavailable(getActivity());
                }
            });
            return;
        }
        // No installer and no module: the feature is unavailable.
        if (module == null) {
            MepCommonUtil.showFeatureUnavailable(activity);
            return;
        }
        // Camera permission is requested first and the scan starts from the helper's callback with
        // request code 1001; permission results reach the helper through
        // onRequestPermissionsResult.
        permissionHelper.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, 1001,
                result -> module.scan(UnlockingFragment.this, 1001));
    }

    private boolean isUnlockingShown() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            Log.e(TAG, "appCompatActivity is null");
            return false;
        }
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        if (supportFragmentManager != null) {
            // True only if the fragment currently in fragment_container is an UnlockingFragment,
            // so the automatic biometric prompt is not raised over another screen.
            Fragment fragment = supportFragmentManager.findFragmentById(R.id.fragment_container);
            return fragment instanceof UnlockingFragment;
        } else {
            Log.w(TAG, "getActivity().getSupportFragmentManager() is null");
            return false;
        }
    }

    private void openContactUs() {
        String contactUs = ContactUsSettings.getContactUsSetting(getActivity());
        if (!TextUtils.isEmpty(contactUs)) {
            // The setting "true" opens the in-app contact form with request code 100; any other
            // non-empty value is opened as a URL in the in-app browser.
            if ("true".equals(contactUs)) {
                startActivityForResult(ContactUsActivity.newIntent(getActivity(), null), 100);
            } else {
                QuickLinkData data = new QuickLinkData();
                data.setTarget("default");
                data.setOpenType(1);
                data.setUrl(contactUs);
                startActivity(BrowserActivity.createIntent(getActivity(), data));
            }
        }
    }

    @Override
    public void showError(String error) {

    }

    @Override
    public void showProgress() {
        // Shown and hidden around each asynchronous step of checkSsoOptions.
        ProgressHelper.show(getActivity(), null, false);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.hide();
    }

    @Override
    public void loginWithCredentials(String account, String password, int loginType) {
        // Marks the login as pending before dispatching, so completeSwitch skips enrollment and
        // showLoginError stops the biometric helper.
        pendingSso = true;
        if (presenter != null) {
            // 100 is a password login at the saved base domain, 200 a token login using password
            // as the token, 300 a phone-number login; any other code takes the token path only for
            // the two special SSO user ids and the password path for everything else.
            switch (loginType) {
                case 100:
                    presenter.loginWithCredentials((String) PreferenceHelper.get(getContext(), "key_pref_app_base_domain", ""),
                            account, password, getString(R.string.moxo_client_id), true, true);
                    break;
                case 200:
                    loginWithSsoParams(account, null, password);
                    break;
                case 300:
                    String domain = (String) PreferenceHelper.get(getContext(), "key_pref_app_base_domain", "");
                    presenter.loginWithPhoneNumber(domain, account, password, getString(R.string.moxo_client_id), true);
                    break;
                default:
                    if ("pure_sso_login_user_id".equals(account) ||
                            "hybrid_sso_login_user_id".equals(account)) {
                        loginWithSsoParams(account, null, password);
                    } else {
                        presenter.loginWithCredentials((String) PreferenceHelper.get(getContext(), "key_pref_app_base_domain", ""),
                                account, password, getString(R.string.moxo_client_id), true, true);
                    }
                    break;
            }
        }
    }

    @Override
    public void finishLogin() {
        // Passes the activity intent to LoginFragment.handleNotificationIntent and notifies
        // MeetSdk before closing the hosting activity.
        LoginFragment.handleNotificationIntent(getActivity().getIntent());
        MeetSdk.onLoginFinished(getContext());
        getActivity().finish();
    }

    @Override
    public void updateLoginOptions(boolean hasSSO, boolean pwd) {
    }

    @Override
    public void onFailure(int errorCode, String msg) {
    }

    /**
     * Shared error dialog for every failed checkSsoOptions run started by the SSO buttons.
     */
    private void showConnectError() {
        AlertDialog.Builder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Unable_to_connect)
                .setMessage(R.string.This_was_likely_caused_by_a_temporary_network_issue);
        builder.setPositiveButton(R.string.OK, null).show();
    }

    @Override
    public void checkDomainSuccess() {
    }

    @Override
    public void showDomainError(String error) {
    }

    @Override
    public void showOrgId(String orgId) {
        // Stored statically so buildSsoUri uses it for later SSO starts.
        ssoOrgId = orgId;
        OnBoardingSettings.saveScanRMEnabled(getContext());
        // Re-evaluates sign-up, scan and contact-us visibility with default brand colors
        // reapplied.
        updateSignUpViews(true);
    }

    @Override
    public void completeSwitch(String orgId, String accessToken) {
        // Records the login as SSO and resets the saved base domain to the built-in default.
        PreferenceHelper.put(getContext(), "tag_sso_login", Boolean.TRUE);
        PreferenceHelper.put(getContext(), "key_pref_app_base_domain",
                AppResources.getString(R.string.moxo_base_domain));

        // Finishes at once when loginWithCredentials started the login, no org id came back, or
        // biometrics are off; otherwise org id and token are enrolled with code 200, the code
        // loginWithCredentials routes to loginWithSsoParams with account as user id and password
        // as token.
        if (pendingSso || TextUtils.isEmpty(orgId) || !isBiometricEnabled()) {
            pendingSso = false;
            finishLogin();
            return;
        }
        biometricHelper.enrollCredentials(getString(R.string.moxo_base_domain), orgId, accessToken,
                200, this);
    }

    @Override
    public void completeLogin(boolean isSwitch) {
        // A switch leaves the SSO login tag as it is; a plain login sets it.
        if (!isSwitch) {
            PreferenceHelper.put(getContext(), "tag_sso_login", Boolean.TRUE);
        }
        pendingSso = false;
        LoginFragment.handleNotificationIntent(getActivity().getIntent());
        MeetSdk.onLoginFinished(getContext());
        // If a meeting-link dialog is showing, its pending URI, host and session code go to
        // HandleJoinMeetActivity before this activity finishes.
        if (MeetUriHandler.getInstance().isDialogShowing()) {
            Uri uri = MeetUriHandler.getInstance().getPendingUri();
            String meetService = MeetUriHandler.getInstance().getPendingHost();
            String sessionKey = MeetUriHandler.getInstance().getPendingSessionCode();
            HandleJoinMeetActivity.launchWithDetection(getActivity(), uri, meetService, sessionKey, true);
        }
        getActivity().finish();
    }

    @Override
    public void showLoginError(int errorCode, boolean force) {
        // Only logins started through loginWithCredentials stop the biometric helper; other errors
        // are left alone here.
        if (pendingSso && biometricHelper != null) {
            biometricHelper.stop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results of either request code are only logged.
        if (resultCode != android.app.Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // 100 is the contact form from openContactUs and 1001 the QR scan from scanQrCode, whose
        // "result" extra is parsed as a URI and dispatched as an invite link.
        if (requestCode == 100) {
            ChatViewUtils.showSnackbar(getView(), R.string.Message_sent, -1);
        } else if (requestCode == 1001) {
            String result = data.getStringExtra("result");
            Log.d(TAG, "scan result: {}", result);
            InviteLinkHandler.dispatchUri(activity, Uri.parse(result));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The shared and client SSO buttons both start SSO with the normal identity provider; the
        // employee button uses the local one, except that login type 2 sends it to the onboarding
        // login screen.
        if (R.id.btn_login == id) {
            startOnBoarding();
        } else if (R.id.btn_shared_sso_login == id) {
            checkSsoOptions(new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    // ssoOption is read only after checkSsoOptions finishes, so options loaded
                    // during the check are used.
                    startSso(ssoOption.normalIdpId, null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    showConnectError();
                }
            });
        } else if (R.id.btn_client_sso_login == id) {
            checkSsoOptions(new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    startSso(ssoOption.normalIdpId, null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    showConnectError();
                }
            });
        } else if (R.id.btn_employee_sso_login == id) {
            if (loginType == 2) {
                startOnBoarding();
                return;
            }
            checkSsoOptions(new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    startSso(ssoOption.localIdpId, null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    showConnectError();
                }
            });
        } else if (R.id.btn_login_fingerprint == id) {
            if (biometricHelper != null) {
                biometricHelper.authenticate(getActivity(), getString(R.string.moxo_base_domain), UnlockingFragment.this);
            }
        } else if (R.id.btn_contact_us == id) {
            openContactUs();
        }
    }

    @Override
    public void restartSso() {
        // Restarts from the SSO login URL saved in preferences; startSso builds a fresh URI
        // instead when it is empty.
        String url = (String) PreferenceHelper.get(getContext(), "key_sso_login_url", "");
        startSso(null, url);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With the session ready, options are refreshed and the org id fetched now; otherwise
        // networkListener does both once the session reports connected.
        if (connectivityManager.isReady()) {
            if (isSsoEnabled()) {
                Log.d(TAG, "onStart, network connected, retrieve sso options...");
                ssoViewModel.loadSsoOptions(ssoOptionsCallback);
            }
            presenter.fetchOrgId();
        } else {
            connectivityManager.addReadyListener(networkListener);
        }
        // Runs on each start, so biometric visibility follows the latest loginType and the
        // automatic prompt is retried while the argument flag stays set.
        updateFingerprintVisibility();
        popupBiometricPrompt();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (biometricHelper != null) {
            // Biometric authentication is stopped whenever the fragment stops, whether it came
            // from the automatic prompt or the button.
            biometricHelper.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed here as well, covering a session that never became ready while
        // the fragment lived.
        connectivityManager.removeReadyListener(networkListener);
        ProgressHelper.release(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results so the helper can run the callback given in scanQrCode.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void loginWithSsoToken(String userId, String domain, String token) {
        Log.d(TAG, "onAchieveAccessToken(), user={}, domain={}", userId, domain);
        // Any running biometric authentication is stopped before the token login, and the button
        // visibility is refreshed.
        if (biometricHelper != null) {
            biometricHelper.stop();
        }
        updateFingerprintVisibility();
        loginWithSsoParams(userId, domain, token);
    }

    private final SessionManager.ReadyListener networkListener = new SessionManager.ReadyListener() {
        @Override
        public void onReady(boolean connected) {
            Log.d(TAG, "onNetworkStateChanged connected={}", connected);
            if (connected) {
                // Options are loaded only if no earlier load succeeded; the org id is fetched
                // every time.
                if (isSsoEnabled() && !optionsFetched) {
                    ssoViewModel.loadSsoOptions(ssoOptionsCallback);
                }
                presenter.fetchOrgId();
                // The listener removes itself after the first connected report, so this block runs
                // once per registration.
                connectivityManager.removeReadyListener(this);
            }
        }
    };

    private final Callback<SsoOptions> ssoOptionsCallback = new Callback<SsoOptions>() {
        @Override
        public void onCompleted(final SsoOptions response) {
            // Server options are treated as valid, unlike readLocalSsoOptions, which passes the
            // cached validity flag.
            ssoOption = response;
            loginType = OnBoardingSettings.getLoginType(ssoOption, true);
            Log.d(TAG, "updated {}", ssoOption);
            updateFingerprintVisibility();
            updateLoginViewGroups(loginType);
            updateSignUpViews(false);
            optionsFetched = true;
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // Errors only log, leaving the previous options and layout in place and optionsFetched
            // false, so the ready listener may load again.
            Log.w(TAG, "updateSSOOptions, errorCode={}, message={}", errorCode, errorMsg);
        }
    };
}
