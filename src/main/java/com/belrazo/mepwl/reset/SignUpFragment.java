/*
 * Runs a multi-page sign-up flow inside one ViewFlipper. The pages are entering an email or phone
 * number, checking a verification code, an invitation screen, a profile and password form, an
 * account-already-exists screen and a cannot-sign-up screen. onCreate reads the argument Bundle
 * built by the static create*Args factories, decides whether those arguments are usable, and
 * builds a LoginPresenterImpl. onViewCreated binds every page's widgets and only then attaches
 * this fragment as the presenter's LoginView, whose callbacks switch pages, several of them after
 * a 1.5 second delay posted on one shared Handler. That Handler also runs the resend countdown
 * held in pendingTask, which is removed whenever it is replaced, finished or the view is
 * destroyed.
 */
package com.belrazo.mepwl.reset;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.base.push.BaseRegistrar;
import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputLayout;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameFormatter;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.MXCompoundedLogoView;
import com.belrazo.mepsdk.widget.MXPasswordView;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.biometric.BiometricHelper;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.util.Log;

import app.link.DeepLinkUtil;

import java.net.URL;
import java.util.Objects;

/**
 * Implements LoginView so the presenter can drive the pages and error states, and
 * CommonDialog.OnClickListener so the terms-of-service dialog's two buttons come back here, where
 * they are routed by the dialog tag KEY_TERMS_OF_SERVICES.
 */
public class SignUpFragment extends BaseFragment implements LoginView, CommonDialog.OnClickListener {
    public static final String TAG = SignUpFragment.class.getSimpleName();

    /**
     * Bundle keys written by the create*Args factories and read back in onCreate, showPage,
     * hasInviteCode and continueSignIn; both sides must use the same key for each value.
     */
    private static final String ARGS_DOMAIN = "domain";
    private static final String ARGS_PHONE_NUMBER = "is_phone_number";
    private static final String ARGS_CONTACT_OBJECT_ID = "object_id";
    private static final String ARGS_CONTACT_ITEM_ID = "item_id";
    private static final String ARGS_QR_TOKEN = "qr_token";
    private static final String ARGS_SIGN_UP_TOKEN = "sign_up_token";
    private static final String ARGS_SIGN_UP_TYPE = "type";
    private static final String ARGS_CODE = "code";
    private static final String ARGS_NORMAL_USER = "is_normal_user";
    private static final String ARGS_ACCOUNT = "account";

    /**
     * Sign-up modes stored under ARGS_SIGN_UP_TYPE. A Bundle without that key yields getInt 0,
     * which matches neither value, so illegalArguments stays true and onViewCreated backs out of
     * the page.
     */
    private static final int TYPE_DEFAULT = 100;
    private static final int TYPE_INVITED = 200;

    /**
     * Tag given to the terms dialog in showTermsDialog and compared in onClickPositive and
     * onClickNegative to recognise that dialog's buttons.
     */
    private static final String KEY_TERMS_OF_SERVICES = "terms_of_service";

    /**
     * Child indices passed straight to viewFlipper.setDisplayedChild by showPage and compared with
     * getDisplayedChild in handleBack, so they must follow the order of the flipper's children in
     * R.layout.fragment_signup.
     */
    private static final int PAGE_EMAIL = 0;
    private static final int PAGE_VERIFY = 1;
    private static final int PAGE_INVITE = 2;
    private static final int PAGE_SUBMIT = 3;
    private static final int PAGE_EXISTED = 4;
    private static final int PAGE_CONFLICT = 5;

    /**
     * Start value of ResendCountdownTask in seconds: it shows 60, 59 … 1 once per second and on
     * the following run, about 60 seconds later, calls showSignInOptions to bring back the resend
     * button.
     */
    private static final int MAX_VERIFICATION_WAIT_TIME = 60;

    /**
     * Time the verify page's confirmed indicator stays on screen before the delayed runnables in
     * setPhoneLogin, showUserDialog and showDuplicateAccount move to another page.
     */
    private static final int TIME_1500MS = 1500; // ms
    /**
     * Delay after showVerifyEmail before ResetCountdownTask hides the code-sent notice and brings
     * back the resend button.
     */
    private static final long TIME_2S = 2000L; // ms
    /**
     * Credential type handed to enrollCredentials for phone sign-ups; email sign-ups pass
     * TYPE_DEFAULT in the same position.
     */
    private static final int PHONE_TYPE = 300;

    /**
     * Token from the arguments; passed to the presenter's constructor and to continueSignIn, which
     * drops it for normal users.
     */
    private String qrToken = null;
    /**
     * Package-private; when empty, the logo loader and the group lookup on submit fall back to
     * MepClientInternal.getBaseDomain().
     */
    String domain;
    /**
     * Account prefilled from the invited contact or ARGS_ACCOUNT. showPage clears it on the email
     * page, and getEmailInput and getPhoneInput then fall back to what the user typed.
     */
    private String email;
    private String phoneNumber;

    private LoginPresenter presenter;
    /**
     * Set from ARGS_CODE or when the code view is complete, cleared on partial input and in
     * setProgress; submitSignUp passes its current value to the default-flow presenter calls.
     */
    private String verificationCode = null;

    private Contact invitedUser;
    /**
     * Tied to the looper of the thread that constructs the fragment. Every delayed page switch and
     * both countdown tasks are posted on it, so removeCallbacks here cancels them.
     */
    private final Handler handler = new Handler();

    private int signUpType = TYPE_DEFAULT;
    /**
     * Set in onCreate. When true, onViewCreated returns before any view field is bound, so those
     * fields stay null for the life of this instance.
     */
    private boolean illegalArguments;
    private boolean isNormalUser = false;
    /**
     * The countdown runnable currently queued on handler, or null. ResendCountdownTask checks it
     * on every tick and stops rescheduling itself once it is cleared.
     */
    private Runnable pendingTask = null;

    // Toolbar
    private Toolbar toolbar;

    // Main
    private ViewFlipper viewFlipper;

    // Email page
    private TextView emailErrorText;
    private View emailGroup;
    private EmailPhoneNumberSwitch emailPhoneSwitch;
    private EditPhoneNumberView phoneNumberView;
    private EditText emailEdit;
    private View emailContinueButton;

    // Verify page
    private TextView verifySubtitle;
    private TextView verifyErrorText;
    private View verifyConfirmedView;
    private TextView verifyCountText;
    private View codeSentView;
    private MXVerifyCodeView verifyCodeView;
    private TextView resendButton;

    // Submit page
    private BrandingTextInputLayout firstNameLayout;
    private BrandingTextInputLayout lastNameLayout;
    private BrandingTextInputLayout jobTitleLayout;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText jobTitleEdit;
    private MXPasswordView passwordView;
    private View submitButton;

    private BrandingTextInputLayout invitedIdLayout;
    private EditText invitedIdEdit;
    private TextView submitTitle;

    // Account in use page
    private TextView existedSubtitle;
    private View existedLoginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting from true means any sign-up type other than the two known ones leaves the
        // arguments rejected, because neither branch below runs.
        illegalArguments = true;
        Bundle bundle = getArguments();
        // A missing Bundle is replaced by an empty one, so every lookup returns its default: type
        // 0, null strings, false flags, and the page then exits.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // Initialize
        signUpType = bundle.getInt(ARGS_SIGN_UP_TYPE);
        qrToken = bundle.getString(ARGS_QR_TOKEN);
        String signUpToken = bundle.getString(ARGS_SIGN_UP_TOKEN);
        domain = bundle.getString(ARGS_DOMAIN);
        verificationCode = bundle.getString(ARGS_CODE);
        isNormalUser = bundle.getBoolean(ARGS_NORMAL_USER, false);
        String account = bundle.getString(ARGS_ACCOUNT);
        boolean isPhoneNumber = bundle.getBoolean(ARGS_PHONE_NUMBER, false);

        String contactObjectId = bundle.getString(ARGS_CONTACT_OBJECT_ID);
        String contactItemId = bundle.getString(ARGS_CONTACT_ITEM_ID);
        // Both contact ids are needed to build the contact. Its email, phone and normal-user flag
        // then replace what came from ARGS_NORMAL_USER.
        if (!TextUtils.isEmpty(contactObjectId) && !TextUtils.isEmpty(contactItemId)) {
            invitedUser = new Contact(contactObjectId, contactItemId);
            email = invitedUser.getEmail();
            phoneNumber = invitedUser.getPhoneNumber();
            isNormalUser = invitedUser.isNormalUser();
        }

        if (signUpType == TYPE_DEFAULT) {
            if (TextUtils.isEmpty(verificationCode)) {
                illegalArguments = false;
            } else {
                if (invitedUser != null) {
                    illegalArguments = false;
                } else {
                    if (TextUtils.isEmpty(account)) {
                        illegalArguments = true;
                    } else {
                        if (isPhoneNumber) {
                            phoneNumber = account;
                            illegalArguments = false;
                        } else {
                            email = account;
                            illegalArguments = false;
                        }
                    }
                }
            }
        } else if (signUpType == TYPE_INVITED) {
            // Invited flow needs both the sign-up token and the contact; missing either one
            // rejects the arguments.
            if (invitedUser != null) {
                isNormalUser = invitedUser.isNormalUser();
            }
            illegalArguments = TextUtils.isEmpty(signUpToken) || invitedUser == null;
        }

        // Default flow: normal users get the QR token in the constructor's third argument and
        // non-normal users in its second, with null in the other slot. The account passed is
        // phoneNumber when ARGS_PHONE_NUMBER was true and email otherwise.
        if (isTypeDefault()) {
            if (isNormalUser) {
                presenter =
                        new LoginPresenterImpl(
                                domain,
                                null,
                                qrToken,
                                isPhoneNumber ? phoneNumber : email,
                                isPhoneNumber);
            } else {
                presenter =
                        new LoginPresenterImpl(
                                domain,
                                qrToken,
                                null,
                                isPhoneNumber ? phoneNumber : email,
                                isPhoneNumber);
            }
        } else {
            // Any type that is not default, including the rejected type 0, reaches this
            // invited-flow constructor with the sign-up token, contact and QR token.
            presenter = new LoginPresenterImpl(domain, signUpToken, invitedUser, qrToken);
        }
        // Initialised here because onViewCreated queries the presenter (hasActiveSubscription,
        // hasPendingInvite, getUserName, hasCompletedProfile) before attachView is called.
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is the root field kept by BaseFragment.
        mRootView = inflater.inflate(R.layout.fragment_signup, container, false);
        // Tablets use the onboarding background colour and phones plain white; the toolbar and
        // applyContentBackground follow the same tablet rule.
        mRootView.setBackgroundColor(
                getResources()
                        .getColor(
                                DeepLinkUtil.isTablet()
                                        ? R.color.clr_m0_onboarding_background
                                        : R.color.white));
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops a queued countdown, whose later runs would otherwise keep reposting and write to
        // the destroyed view's text fields.
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final FragmentActivity activity = getActivity();
        // Leaves through the activity's back handling before binding anything, so no listener or
        // presenter attachment is set up for rejected arguments.
        if (illegalArguments) {
            Log.w(TAG, "Illegal arguments, exit this page!");
            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }

        // Toolbar
        toolbar = v.findViewById(R.id.signup_toolbar);
        // The toolbar arrow behaves like the system back key, which lets the host reach
        // handleBack.
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            activity.onBackPressed();
                        }
                    }
                });
        toolbar.setBackgroundColor(
                getResources()
                        .getColor(
                                DeepLinkUtil.isTablet()
                                        ? R.color.clr_m0_onboarding_background
                                        : R.color.white));
        ImageView iv_belrazo_logo = v.findViewById(R.id.iv_belrazo_logo);
        // On Android 10 and later the logo is kept out of forced dark mode and, in night mode,
        // swapped for the white drawable; phones hide it completely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            iv_belrazo_logo.setForceDarkAllowed(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && CommonHelper.isNightMode(getActivity())) {
            iv_belrazo_logo.setImageResource(R.drawable.ic_m0_belrazo_logo_white);
        }
        iv_belrazo_logo.setVisibility(DeepLinkUtil.isTablet() ? View.VISIBLE : View.GONE);

        // Main
        viewFlipper = v.findViewById(R.id.signup_viewflipper);

        // Email page
        View emailContentView = v.findViewById(R.id.email_content_view);
        applyContentBackground(emailContentView);

        MXCompoundedLogoView emailPageBinderInfo =
                v.findViewById(R.id.signup_email_page_logo);
        setupPageLogo(emailPageBinderInfo);

        emailErrorText = v.findViewById(R.id.signup_email_page_error);

        emailGroup = v.findViewById(R.id.signup_email_page_email_group);
        emailEdit = v.findViewById(R.id.signup_email_page_email);
        // Each keystroke hides any earlier error and enables Continue only when the trimmed text
        // is a valid email.
        emailEdit.addTextChangedListener(
                new SimpleTextWatcher() {
                    @Override
                    public void onTextChanged(
                            CharSequence s, int start, int before, int count) {
                        emailErrorText.setVisibility(View.GONE);
                        emailContinueButton.setEnabled(
                                StringHelper.isValidEmail(s.toString().trim()));
                    }
                });
        phoneNumberView = v.findViewById(R.id.signup_email_page_edit_phone_number);
        phoneNumberView.setFragmentManager(getFragmentManager());
        // Phone counterpart of the email watcher: Continue follows
        // phoneNumberView.isValidNumber().
        phoneNumberView.setPhoneNumberWatcher(
                new EditPhoneNumberView.PhoneNumberWatcher() {
                    @Override
                    public void onPhoneNumberChanged(com.google.i18n.phonenumbers.Phonenumber.PhoneNumber number) {
                        emailErrorText.setVisibility(View.GONE);
                        emailContinueButton.setEnabled(phoneNumberView.isValidNumber());
                    }
                });
        emailPhoneSwitch = v.findViewById(R.id.signup_email_page_switch);
        emailContinueButton = v.findViewById(R.id.signup_email_page_continue);
        // Continue starts disabled and only the two watchers or the switch listener enable it.
        emailContinueButton.setEnabled(false);
        emailContinueButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the switch reports isEmailSelected, the phone field is the one on
                        // screen (see the switch listener below), so the E.164 number goes to
                        // loginWithPhone. Otherwise the email is used: with a completed profile it
                        // is stored and verification is skipped for the submit page, else
                        // loginWithEmail is called.
                        if (emailPhoneSwitch.isEmailSelected()) {
                            presenter.loginWithPhone(phoneNumberView.getE164Number());
                        } else {
                            if (presenter.hasCompletedProfile()) {
                                String email = getTrimmedText(emailEdit);
                                presenter.setEmail(email);
                                showPage(PAGE_SUBMIT);
                            } else {
                                String email = getTrimmedText(emailEdit);
                                presenter.loginWithEmail(email);
                            }
                        }
                    }
                });
        // isEmailSelected true shows the phone field and false shows the email group; Continue is
        // then re-evaluated for whichever field became visible.
        EmailPhoneNumberSwitch.OnSwitchListener emailPhoneSwitchListener =
                new EmailPhoneNumberSwitch.OnSwitchListener() {
                    @Override
                    public void onSwitched(boolean isEmailSelected) {
                        if (isEmailSelected) {
                            emailGroup.setVisibility(View.GONE);
                            phoneNumberView.setVisibility(View.VISIBLE);
                            emailContinueButton.setEnabled(phoneNumberView.isValidNumber());
                        } else {
                            emailGroup.setVisibility(View.VISIBLE);
                            phoneNumberView.setVisibility(View.GONE);
                            emailContinueButton.setEnabled(
                                    StringHelper.isValidEmail(getTrimmedText(emailEdit)));
                        }
                    }
                };
        emailPhoneSwitch.setOnSelectedListener(emailPhoneSwitchListener);

        // Initial mode comes from the presenter: hasActiveSubscription shows the phone field and
        // sets the switch to the matching state, and hasPendingInvite decides whether the switch
        // is offered at all.
        emailGroup.setVisibility(presenter.hasActiveSubscription() ? View.GONE : View.VISIBLE);
        phoneNumberView.setVisibility(presenter.hasActiveSubscription() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setVisibility(presenter.hasPendingInvite() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setEmailSelected(presenter.hasActiveSubscription());

        // Signup verify page
        View verificationContent = v.findViewById(R.id.verification_content_view);
        applyContentBackground(verificationContent);

        MXCompoundedLogoView verifyPageBinderInfo =
                v.findViewById(R.id.signup_verify_page_logo);
        setupPageLogo(verifyPageBinderInfo);

        verifyCountText = v.findViewById(R.id.signup_verify_page_count);
        verifySubtitle = v.findViewById(R.id.signup_verify_page_subtitle);
        verifyCodeView = v.findViewById(R.id.signup_verify_page_code);
        verifyCodeView.setFocusable(true);
        // When a cell of the code view gains focus while no digits are entered,
        // hideVerificationDialog clears the old error and the confirmed indicator.
        verifyCodeView.setOnChildFocusChangeListener(
                hasFocus -> {
                    if (hasFocus) {
                        if (verifyCodeView.isEmpty()) {
                            hideVerificationDialog();
                        }
                    }
                });
        // Partial codes only clear state. Once the length equals verifyCodeView.getmEtNumber(),
        // the code is stored, input and resend are locked, and checkAccount sends it. Both stay
        // locked until a later view callback such as setProgress or showSignInOptions enables
        // them.
        verifyCodeView.setOnCodeChangeListener(
                new MXVerifyCodeView.OnCodeChangeListener() {
                    @Override
                    public void onCodeChanged(String oldCode, String newCode) {
                        verifyErrorText.setVisibility(View.GONE);
                        if (newCode.length() != verifyCodeView.getmEtNumber()) {
                            verificationCode = null;
                            verifyCodeView.setErrorEnabled(false);
                        } else {
                            verificationCode = newCode;
                            verifyCodeView.setEnabled(false);
                            resendButton.setEnabled(false);
                            presenter.checkAccount(newCode);
                        }
                    }
                });
        verifyConfirmedView = v.findViewById(R.id.signup_verify_page_confirmed);
        verifyErrorText = v.findViewById(R.id.signup_verify_page_error);
        resendButton = v.findViewById(R.id.signup_verify_page_send);
        resendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled at once to block repeated taps; showSignInOptions or
                        // setProgress enables it again.
                        resendButton.setEnabled(false);
                        presenter.retryVerification();
                    }
                });
        codeSentView = v.findViewById(R.id.signup_verify_page_code_sent);

        // Invited user page
        View invitedContentView = v.findViewById(R.id.invited_content_view);
        applyContentBackground(invitedContentView);

        MXCompoundedLogoView invitedPageBinderInfo =
                v.findViewById(R.id.signup_invited_page_logo);
        setupPageLogo(invitedPageBinderInfo);

        View invitedContinueButton = v.findViewById(R.id.signup_invited_page_continue);
        // The invitation page always continues to the submit page, which showPage fills from
        // invitedUser.
        invitedContinueButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPage(PAGE_SUBMIT);
                    }
                });

        // Signup submit page
        View submitContentView = v.findViewById(R.id.submit_content_view);
        applyContentBackground(submitContentView);

        MXCompoundedLogoView submitPageBinderInfo =
                v.findViewById(R.id.signup_submit_page_logo);
        setupPageLogo(submitPageBinderInfo);

        // Shared IME handler for the Next key: invited id moves to password, password to first
        // name, and first name to last name. Other views or actions return false so the platform's
        // default handling applies.
        TextView.OnEditorActionListener onEditorActionListener =
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        boolean handled = false;
                        switch (actionId) {
                            case EditorInfo.IME_ACTION_NEXT:
                                {
                                    // handle next by pressing virtual keyboard
                                    switch (v.getId()) {
                                        case R.id.signup_submit_page_invited_id:
                                            {
                                                passwordView.requestFocus();
                                                handled = true;
                                                break;
                                            }
                                        case R.id.et_password:
                                            {
                                                firstNameEdit.requestFocus();
                                                handled = true;
                                                break;
                                            }
                                        case R.id.signup_submit_page_first_name:
                                            {
                                                lastNameEdit.requestFocus();
                                                handled = true;
                                                break;
                                            }
                                    }
                                    break;
                                }
                        }
                        return handled;
                    }
                };

        submitTitle = v.findViewById(R.id.signup_submit_page_title);

        // This layout is also the target of setEmailError, which shows the duplicate-account error
        // on the submit page.
        invitedIdLayout = v.findViewById(R.id.signup_submit_page_invited_id_group);
        invitedIdLayout.setHintDisabledColorEnabled(false);
        invitedIdLayout.setCustomErrorColor(getResources().getColor(R.color.warning_red));
        invitedIdEdit = v.findViewById(R.id.signup_submit_page_invited_id);

        passwordView = v.findViewById(R.id.password_view);
        passwordView.setHintText(AppResources.getString(R.string.Password));
        passwordView.setOnEditorActionListener(onEditorActionListener);

        firstNameLayout = v.findViewById(R.id.signup_submit_page_first_name_group);
        firstNameEdit = v.findViewById(R.id.signup_submit_page_first_name);
        firstNameEdit.setOnEditorActionListener(onEditorActionListener);
        // Typing in the first name clears the Required field error that validateForm may have set;
        // the focus listener below does the same when the field is entered.
        firstNameEdit.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(
                            CharSequence s, int start, int before, int count) {
                        firstNameLayout.setErrorEnabled(false);
                        firstNameLayout.setError(null);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });
        firstNameEdit.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            firstNameLayout.setErrorEnabled(false);
                            firstNameLayout.setError(null);
                        }
                    }
                });
        lastNameLayout = v.findViewById(R.id.signup_submit_page_last_name_group);
        lastNameEdit = v.findViewById(R.id.signup_submit_page_last_name);
        // Same error-clearing behaviour as the first name, for the last name field.
        lastNameEdit.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(
                            CharSequence s, int start, int before, int count) {
                        lastNameLayout.setErrorEnabled(false);
                        lastNameLayout.setError(null);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });
        lastNameEdit.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            lastNameLayout.setErrorEnabled(false);
                            lastNameLayout.setError(null);
                        }
                    }
                });
        // Shown only for normal users; showPage sets its visibility from isNormalUser each time
        // the submit page opens.
        jobTitleLayout = v.findViewById(R.id.signup_submit_page_job_title_group);
        jobTitleEdit = v.findViewById(R.id.signup_submit_page_job_title);

        submitButton = v.findViewById(R.id.signup_submit_page_submit);
        // Only a valid form proceeds: it clears any duplicate error, then looks up the group for
        // the domain, or the base domain when none is set, with a LoginCheckCallback that holds
        // this fragment.
        submitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (validateForm()) {
                            setEmailError(false, null);
                            SessionManager.getInstance()
                                    .getGroupManager()
                                    .retrieveGroupByDomain(
                                            TextUtils.isEmpty(domain)
                                                    ? MepClientInternal.getBaseDomain()
                                                    : domain,
                                            new LoginCheckCallback(SignUpFragment.this));
                        }
                    }
                });

        // Account already in use page
        View existedContentView = v.findViewById(R.id.existed_content_view);
        applyContentBackground(existedContentView);

        MXCompoundedLogoView existedPageBinderInfo =
                v.findViewById(R.id.signup_existed_page_logo);
        setupPageLogo(existedPageBinderInfo);

        existedSubtitle = v.findViewById(R.id.signup_existed_page_subtitle);
        existedLoginButton = v.findViewById(R.id.signup_existed_page_login);

        // The existed page greets with the presenter's user name when there is one, and a generic
        // welcome-back message otherwise.
        String userName = presenter.getUserName();
        if (TextUtils.isEmpty(userName)) {
            existedSubtitle.setText(R.string.Welcome_back_Please_log_in_to_continue);
        } else {
            existedSubtitle.setText(
                    getString(R.string.Welcome_back_to_x_Please_log_in_to_continue, userName));
        }

        // Can not sign up page
        View conflictContentView = v.findViewById(R.id.conflict_content_view);
        applyContentBackground(conflictContentView);

        MXCompoundedLogoView conflictPageBinderInfo =
                v.findViewById(R.id.signup_conflict_page_logo);
        setupPageLogo(conflictPageBinderInfo);

        View contactUsButton = v.findViewById(R.id.signup_conflict_page_contact_us);
        // Leads from the cannot-sign-up page to ContactUsActivity, built from the activity
        // captured at the top of this method.
        contactUsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(ContactUsActivity.newIntent(activity, null));
                    }
                });

        // First page: invited sign-ups and default sign-ups that arrived with ARGS_CODE start on
        // the submit form. For example createVerifyArgs with a code opens submit, while
        // createEmailArgs opens the email page.
        if (isTypeInvite()) {
            showPage(PAGE_SUBMIT);
        } else {
            if (hasInviteCode()) {
                showPage(PAGE_SUBMIT);
            } else {
                showPage(PAGE_EMAIL);
            }
        }

        // Attached only after every field above is bound, because the view callbacks write
        // straight to those widgets.
        presenter.attachView(this);
        presenter.fetchBinderInfo(domain);
    }

    /**
     * Tablets draw the onboarding background behind each page's content and phones a white colour.
     */
    private void applyContentBackground(View view) {
        if (DeepLinkUtil.isTablet()) {
            view.setBackgroundResource(R.drawable.on_boarding_bg);
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Tablets load the logo for the domain, or the base domain when empty, aligned start and
     * centred vertically; phones hide the logo view.
     */
    private void setupPageLogo(MXCompoundedLogoView logoView) {
        if (DeepLinkUtil.isTablet()) {
            logoView.loadBinderLogo(
                    Gravity.START | Gravity.CENTER_VERTICAL,
                    false,
                    true,
                    TextUtils.isEmpty(domain) ? MepClientInternal.getBaseDomain() : domain);
        } else {
            logoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAccountLocked() {
        // Any locked or mismatched account ends on the cannot-sign-up page.
        showPage(PAGE_CONFLICT);
    }

    @Override
    public void setPhoneLogin(boolean isPhoneLogin) {
        // Shows the confirmed indicator, then after 1.5 s restores the resend options. In the
        // default flow it also returns to the email page with Continue disabled and an
        // inactive-account message chosen by isPhoneLogin; the invited flow stays where it is.
        verifyConfirmedView.setVisibility(View.VISIBLE);
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        showSignInOptions();
                        if (isTypeDefault()) {
                            emailContinueButton.setEnabled(false);
                            emailErrorText.setText(
                                    isPhoneLogin
                                            ? R.string
                                                    .The_account_associated_with_this_phone_number_is_no_longer_active
                                            : R.string
                                                    .The_account_associated_with_this_email_address_is_no_longer_active);
                            emailErrorText.setVisibility(View.VISIBLE);
                            showPage(PAGE_EMAIL);
                        }
                    }
                },
                TIME_1500MS);
        // Input and resend are locked right away so nothing new is entered during the 1.5 s wait.
        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);
    }

    @Override
    public void onCancelled() {
        // No-op when already detached; otherwise the whole activity closes.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.finish();
    }

    @Override
    public void showError() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            CommonHelper.showErrorAlert(activity, null);
        }
    }

    @Override
    public void showBinder(JsonData data) {
        // Null-checked because binding never happens for rejected arguments; the data sets the
        // password rules the form shows and checks.
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(data);
        }
    }

    @Override
    public void showUserDialog(final Contact user) {
        // The contact is adopted only when its normal-user flag matches this sign-up. After the
        // delay, no contact goes to submit, a matching one to the invitation page and a mismatched
        // one to the cannot-sign-up page.
        if (user != null && user.isNormalUser() == isNormalUser) {
            invitedUser = user;
        }
        verifyConfirmedView.setVisibility(View.VISIBLE);
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        showSignInOptions();
                        if (user == null) {
                            showPage(PAGE_SUBMIT);
                        } else {
                            if (user.isNormalUser() == isNormalUser) {
                                showPage(PAGE_INVITE);
                            } else {
                                showAccountLocked();
                            }
                        }
                    }
                },
                TIME_1500MS);
        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);
    }

    @Override
    public void showLimitReached() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A dismiss-only alert; input state on the verify page is left unchanged.
        new AlertDialogBuilder(activity)
                .setTitle(R.string.Too_Many_Requests)
                .setMessage(R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code)
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    @Override
    public void showDuplicateAccount(final String email, final String phone) {
        // Invited flow: a known email or phone puts an inline error on the invited-id field and
        // stays on submit; with neither, the existed page opens. Default flow: with a code or a
        // completed profile the existed page opens at once, otherwise after the confirmed
        // indicator's delay.
        if (isTypeInvite()) {
            if (!TextUtils.isEmpty(this.email)) {
                setEmailError(true, getString(R.string.Email_already_in_use));
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                setEmailError(true, getString(R.string.Phone_number_already_in_use));
            } else {
                // The listener is set on each call, so the login button always signs in with the
                // email and phone of the latest duplicate report.
                existedLoginButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                continueSignIn(email, phone);
                            }
                        });
                showPage(PAGE_EXISTED);
            }
        } else {
            if (hasInviteCode()) {
                existedLoginButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                continueSignIn(email, phone);
                            }
                        });
                showPage(PAGE_EXISTED);
                return;
            }
            if (presenter.hasCompletedProfile()) {
                existedLoginButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                continueSignIn(email, phone);
                            }
                        });
                showPage(PAGE_EXISTED);
            } else {
                // This path comes from code verification, so the confirmed indicator shows first
                // and the verify page is locked during the delay.
                verifyConfirmedView.setVisibility(View.VISIBLE);
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                showSignInOptions();
                                existedLoginButton.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                continueSignIn(email, phone);
                                            }
                                        });
                                showPage(PAGE_EXISTED);
                            }
                        },
                        TIME_1500MS);
                verifyCodeView.setEnabled(false);
                resendButton.setEnabled(false);
            }
        }
    }

    @Override
    public void showSignInOptions() {
        // Cancels any countdown and returns the verify page to its idle state: count and code-sent
        // notice hidden, resend shown and enabled.
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }

        verifyCountText.setVisibility(View.GONE);
        codeSentView.setVisibility(View.GONE);
        resendButton.setVisibility(View.VISIBLE);
        resendButton.setEnabled(true);
    }

    @Override
    public void setLoggedIn(boolean isLoggedIn) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Enrols the new credentials with BiometricHelper. Its finishLogin registers the device
        // for push and opens home, and onError takes no action.
        BiometricHelper biometricHelper = new BiometricHelper(activity);
        final String password = passwordView.getPassword();
        final BiometricHelper.BiometricCallback callback =
                new BiometricHelper.BiometricCallback() {
                    @Override
                    public void onError(String title, String message, int code) {}

                    @Override
                    public void finishLogin() {
                        // the new user's device is registered for push, as after a log-in
                        ((BaseRegistrar) MepClientInternal.getAppListener()).register(null);
                        DeepLinkUtil.openHome("signup");
                    }
                };

        // Phone is used either when the default flow's switch is in phone mode (see the continue
        // button) or when only a phone number came from the contact or arguments. An email from
        // them takes priority, as on the submit page.
        boolean isSignUpWithPhone =
                (isTypeDefault() && emailPhoneSwitch.isEmailSelected())
                        || (TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNumber));
        // The domain is stored under this preference key and read back, with an empty default, as
        // the first argument of enrollCredentials.
        PreferenceHelper.put(getContext(), "key_pref_app_base_domain", domain);
        if (isSignUpWithPhone) {
            biometricHelper.enrollCredentials(
                    (String) PreferenceHelper.get(getContext(), "key_pref_app_base_domain", ""),
                    getPhoneInput(),
                    password,
                    PHONE_TYPE,
                    callback);
        } else {
            biometricHelper.enrollCredentials(
                    (String) PreferenceHelper.get(getContext(), "key_pref_app_base_domain", ""),
                    getEmailInput(),
                    password,
                    TYPE_DEFAULT,
                    callback);
        }
    }

    @Override
    public void showPhoneVerification() {
        // Replaces any queued countdown with a new 60-second one that starts immediately, so only
        // one countdown runs at a time.
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }
        pendingTask = new ResendCountdownTask();
        handler.post(pendingTask);

        verifyCountText.setVisibility(View.VISIBLE);
        codeSentView.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
    }

    @Override
    public void showVerifyEmail() {
        // Email codes get no visible count: the code-sent notice shows, and after 2 s
        // ResetCountdownTask brings back the resend button.
        pendingTask = new ResetCountdownTask();
        handler.postDelayed(pendingTask, TIME_2S);

        verifyCountText.setVisibility(View.GONE);
        codeSentView.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);
    }

    @Override
    public void setProgress(int progress) {
        // Any code result reported here discards the stored code. Value 100 shows the
        // incorrect-code message, 200 the expired-code message, and other values only re-enable
        // input with error styling and leave the text as it was.
        verificationCode = null;
        if (progress == 100) {
            verifyErrorText.setText(R.string.Incorrect_verification_code_Please_try_again);
            verifyErrorText.setVisibility(View.VISIBLE);
        } else if (progress == 200) {
            verifyErrorText.setText(
                    R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue);
            verifyErrorText.setVisibility(View.VISIBLE);
        }

        verifyCodeView.setErrorEnabled(true);
        verifyCodeView.setEnabled(true);
        resendButton.setEnabled(true);
    }

    @Override
    public boolean handleBack() {
        // Back is handled here only in the default flow without ARGS_CODE. The email page returns
        // false so the activity handles it, the verify page also resets the countdown, and submit
        // with an invited contact goes back to the invitation page. Every other page returns to
        // email, and the other flows return false.
        if (isTypeDefault() && !hasInviteCode()) {
            int currentPage = viewFlipper.getDisplayedChild();
            if (currentPage == PAGE_EMAIL) {
                return false;
            } else if (currentPage == PAGE_VERIFY) {
                showSignInOptions();
            } else if (currentPage == PAGE_SUBMIT && invitedUser != null) {
                showPage(PAGE_INVITE);
                return true;
            }
            showPage(PAGE_EMAIL);
            return true;
        }
        return false;
    }

    @Override
    public void retryAfterDelay(final Runnable retry) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        MXAlertDialog.showConfirmDialog(
                activity,
                getResources().getString(R.string.No_Internet_Connection),
                getResources()
                        .getString(
                                R.string.Please_try_again_once_you_have_a_network_connection),
                R.string.Retry,
                R.string.Dismiss,
                new MXAlertDialog.DialogActionCallback() {
                    @Override
                    public void onPositiveClick() {
                        new Handler().post(retry);
                    }

                    @Override
                    public void onNegativeClick() {}
                });
    }

    @Override
    public void onSubmitSuccess() {
        showPage(PAGE_VERIFY);
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
        super.onClickNegative(dialog);

        String key = dialog.getTag();
        if (KEY_TERMS_OF_SERVICES.equals(key)) {
            URL termsUrl = AppResources.getInstance().getTermsUrl();
            if (termsUrl != null) {
                UiUtils.openUrl(getActivity(), termsUrl);
            }
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);

        String key = dialog.getTag();
        if (KEY_TERMS_OF_SERVICES.equals(key)) {
            submitSignUp();
        }
    }

    public static SignUpFragment newInstance(Bundle args) {
        SignUpFragment signUpFragment = new SignUpFragment();
        signUpFragment.setArguments(args);
        return signUpFragment;
    }

    /**
     * Default type with the contact's ids and a code; ARGS_ACCOUNT is left out because the contact
     * supplies the account. invitedUser must not be null, since its ids are read here.
     */
    public static Bundle createVerifyArgs(
            String domain, Contact invitedUser, boolean isPhoneNumber, String code) {
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString(ARGS_DOMAIN, domain);
        }
        args.putInt(ARGS_SIGN_UP_TYPE, TYPE_DEFAULT);
        args.putString(ARGS_CONTACT_OBJECT_ID, invitedUser.getObjectId());
        args.putString(ARGS_CONTACT_ITEM_ID, invitedUser.getId());
        args.putBoolean(ARGS_PHONE_NUMBER, isPhoneNumber);
        args.putString(ARGS_CODE, code);
        return args;
    }

    /**
     * No code is stored, so onCreate always accepts these arguments and the flow starts on the
     * email page.
     */
    public static Bundle createEmailArgs(String domain, String token, boolean isNormalUser) {
        Bundle args = new Bundle();
        args.putInt(ARGS_SIGN_UP_TYPE, TYPE_DEFAULT);
        if (!TextUtils.isEmpty(domain)) {
            args.putString(ARGS_DOMAIN, domain);
        }
        if (!TextUtils.isEmpty(token)) {
            args.putString(ARGS_QR_TOKEN, token);
        }
        args.putBoolean(ARGS_NORMAL_USER, isNormalUser);
        return args;
    }

    /**
     * Carries a typed account with a code. onCreate rejects an empty account when the code is
     * non-empty and no contact is given.
     */
    public static Bundle createLoginArgs(
            String domain,
            String account,
            boolean isPhoneNumber,
            boolean isNormalUser,
            String code,
            String token) {
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString(ARGS_DOMAIN, domain);
        }
        args.putInt(ARGS_SIGN_UP_TYPE, TYPE_DEFAULT);
        args.putString(ARGS_ACCOUNT, account);
        args.putBoolean(ARGS_PHONE_NUMBER, isPhoneNumber);
        args.putBoolean(ARGS_NORMAL_USER, isNormalUser);
        args.putString(ARGS_QR_TOKEN, token);
        args.putString(ARGS_CODE, code);
        return args;
    }

    /**
     * Invited type; onCreate accepts it only when token is non-empty, and invitedUser must not be
     * null because its ids are read here.
     */
    public static Bundle createSignUpTokenArgs(
            String domain, String token, Contact invitedUser, String qrToken) {
        Bundle args = new Bundle();
        args.putInt(ARGS_SIGN_UP_TYPE, TYPE_INVITED);

        if (!TextUtils.isEmpty(domain)) {
            args.putString(ARGS_DOMAIN, domain);
        }
        args.putString(ARGS_SIGN_UP_TOKEN, token);
        args.putString(ARGS_CONTACT_OBJECT_ID, invitedUser.getObjectId());
        args.putString(ARGS_CONTACT_ITEM_ID, invitedUser.getId());
        if (!TextUtils.isEmpty(qrToken)) {
            args.putString(ARGS_QR_TOKEN, qrToken);
        }
        return args;
    }

    private void showPage(int index) {
        viewFlipper.setDisplayedChild(index);
        if (index == PAGE_EMAIL) {
            setBackButtonVisible(true);
            // Going back to the email page drops the prefilled identity and restores isNormalUser
            // from the arguments rather than from the contact, so later steps use only what is
            // typed.
            invitedUser = null; // reset the invited user
            email = null;
            phoneNumber = null;
            isNormalUser = getArguments().getBoolean(ARGS_NORMAL_USER, false);
        } else if (index == PAGE_VERIFY) {
            setBackButtonVisible(true);
            // The subtitle names the email, or for phone logins either the typed international
            // number when no stored phone exists or the stored one formatted. Both cases use the
            // same string resource.
            String number;
            if (!presenter.isPhoneLogin()) {
                number = getEmailInput();
            } else {
                number =
                        TextUtils.isEmpty(phoneNumber)
                                ? phoneNumberView.getInternationalNumber()
                                : NameFormatter.formatPhoneNumber(phoneNumber);
            }
            String text = getResources().getString(R.string.We_just_sent_a_verification_code_to_your_email, number);
            verifySubtitle.setText(text);
            hideVerificationDialog();
        } else if (index == PAGE_SUBMIT) {
            // The back arrow is hidden on the submit page and any earlier duplicate error is
            // cleared.
            setBackButtonVisible(false);
            setEmailError(false, null);
            // Invited sign-ups see the read-only identity field: labelled Email Address with the
            // email, or, when only a phone exists, labelled Phone Number with
            // NameFormatter.formatContactName(invitedUser).
            if (isTypeInvite()) {
                submitTitle.setText(R.string.Create_your_account);
                invitedIdLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(email)) {
                    invitedIdLayout.setHint(getResources().getString(R.string.Email_Address));
                    invitedIdEdit.setText(email);
                } else {
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        invitedIdLayout.setHint(getResources().getString(R.string.Phone_Number));
                        invitedIdEdit.setText(NameFormatter.formatContactName(invitedUser));
                    }
                }
            } else {
                submitTitle.setText(R.string.Setup_your_profile);
                invitedIdLayout.setVisibility(View.GONE);
            }
            if (invitedUser != null) {
                firstNameEdit.setText(invitedUser.getFirstName());
                lastNameEdit.setText(invitedUser.getLastName());
                jobTitleEdit.setText(invitedUser.getJobTitle());
                // For a managed profile, the names are editable only when presenter.isUnrestricted()
                // allows it. Otherwise they stay as the contact provided them.
                if (invitedUser.isProfileManaged()) {
                    // When the contact's profile is managed, the name fields are enabled only if
                    // presenter.isUnrestricted() returns true.
                    boolean isAdminExemptPasswordPolicy = presenter.isUnrestricted();
                    firstNameLayout.setEnabled(isAdminExemptPasswordPolicy);
                    lastNameLayout.setEnabled(isAdminExemptPasswordPolicy);
                } else {
                    firstNameLayout.setEnabled(true);
                    lastNameLayout.setEnabled(true);
                }
            } else {
                // Without a contact the form starts empty and fully editable.
                firstNameEdit.setText("");
                lastNameEdit.setText("");
                jobTitleEdit.setText("");
                firstNameLayout.setEnabled(true);
                lastNameLayout.setEnabled(true);
            }
            jobTitleLayout.setVisibility(isNormalUser ? View.VISIBLE : View.GONE);
            // The password field is reset each time the form opens.
            passwordView.reset();
        } else {
            setBackButtonVisible(true);
        }
    }

    /**
     * Builds "icon  Required field" and replaces the first four characters with the error icon
     * span, so the layout shows the icon, two spaces and the message.
     */
    private void showRequiredError(TextInputLayout layout) {
        String errorMsg = "icon" + "  " + AppResources.getString(R.string.Required_field);
        SpannableString spanString = new SpannableString(errorMsg);
        ImageSpan iconSpan =
                new ImageSpan(getContext(), R.drawable.verify_password_error_icon, ImageSpan.ALIGN_BASELINE);
        spanString.setSpan(iconSpan, 0, "icon".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        layout.setErrorEnabled(true);
        layout.setErrorTextAppearance(R.style.TextInputErrorTextAppearance2);
        layout.setError(spanString);
    }

    private void setEmailError(boolean show, String error) {
        // Returns early when the error is already in the requested state. A second call with show
        // true and a different message therefore keeps the first message.
        if (invitedIdLayout.isErrorEnabled() == show) {
            return;
        }

        if (show) {
            invitedIdLayout.setErrorEnabled(true);
            invitedIdLayout.setError(error);

            // mutate() gives this drawable its own state, so the tint does not reach other users
            // of the same resource. The filter multiplies every colour by black and then adds
            // warning_red, which turns the icon's visible pixels into warning red.
            Drawable innerDrawable = getResources().getDrawable(R.drawable.ic_meet_warning).mutate();
            innerDrawable.setBounds(
                    0,
                    0,
                    innerDrawable.getIntrinsicWidth(),
                    innerDrawable.getIntrinsicHeight());
            LightingColorFilter lightingColorFilter =
                    new LightingColorFilter(
                            Color.BLACK, getResources().getColor(R.color.warning_red));

            innerDrawable.setColorFilter(lightingColorFilter);
            invitedIdEdit.setCompoundDrawables(null, null, innerDrawable, null);
        } else {
            invitedIdLayout.setErrorEnabled(false);
            invitedIdEdit.setCompoundDrawables(null, null, null, null);
        }
    }

    private void setBackButtonVisible(boolean visible) {
        if (visible) {
            // A null icon removes the arrow; the click listener set in onViewCreated stays
            // attached.
            toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    final void showTermsDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        UiUtils.hideKeyboard(activity);

        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(activity);
        builder.setTitle(R.string.Terms_of_Service);
        builder.setMessage(R.string.By_creating_an_account_you_agree);
        builder.setNegativeButton(R.string.View_terms_policies, SignUpFragment.this);
        builder.setPositiveButton(getString(R.string.I_agree).toUpperCase(), SignUpFragment.this);
        super.showDialog(builder.build(), KEY_TERMS_OF_SERVICES);
    }

    /**
     * Three presenter paths: invited sign-ups call registerUser without a code, default normal
     * users call registerWithInvite with the stored code and job title, and other default users
     * call joinWithInvite without a job title. The client id comes from a string resource.
     */
    final void submitSignUp() {
        String password = passwordView.getPassword();
        String inputFirstName = getTrimmedText(firstNameEdit);
        String inputLastName = getTrimmedText(lastNameEdit);
        String clientId = getString(R.string.moxo_client_id);
        String inputJobTitle = getTrimmedText(jobTitleEdit);
        if (isTypeInvite()) {
            presenter.registerUser(password, inputFirstName, inputLastName, inputJobTitle, clientId);
        } else {
            if (isNormalUser) { // signup with verification, normal user
                presenter.registerWithInvite(
                        verificationCode,
                        inputFirstName,
                        inputLastName,
                        inputJobTitle,
                        password,
                        clientId);
            } else {
                presenter.joinWithInvite(
                        verificationCode,
                        inputFirstName,
                        inputLastName,
                        password,
                        clientId);
            }
        }
    }

    /**
     * Every check runs even after one fails, so all errors show together. Focus is cleared before
     * each name check because the focus listeners remove the error when a field gains focus.
     */
    private boolean validateForm() {
        final FragmentActivity activity = getActivity();
        UiUtils.hideKeyboard(activity);

        passwordView.clearError();
        boolean ret = true;
        if (!passwordView.isValidPassword(passwordView.getPassword())) {
            ret = false;
            passwordView.showError(true);
        }

        firstNameEdit.clearFocus();
        if (TextUtils.isEmpty(getTrimmedText(firstNameEdit))) {
            ret = false;
            showRequiredError(firstNameLayout);
        }

        lastNameEdit.clearFocus();
        if (TextUtils.isEmpty(getTrimmedText(lastNameEdit))) {
            ret = false;
            showRequiredError(lastNameLayout);
        }

        return ret;
    }

    @Override
    public void hideVerificationDialog() {
        verifyCodeView.clear();
        verifyCodeView.setEnabled(true);
        verifyCodeView.setErrorEnabled(false);
        verifyErrorText.setVisibility(View.GONE);
        verifyConfirmedView.setVisibility(View.GONE);
    }

    /**
     * A stored email from the contact or arguments wins over the typed field, which is read only
     * when none is stored.
     */
    private String getEmailInput() {
        if (TextUtils.isEmpty(email)) {
            return getTrimmedText(emailEdit);
        }
        return email;
    }

    /**
     * Stored phone first, otherwise the typed number in E.164 form.
     */
    private String getPhoneInput() {
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumberView.getE164Number();
        }
        return phoneNumber;
    }

    /**
     * Returns an empty string for a null Editable, so callers can pass the result to
     * TextUtils.isEmpty or the presenter without null checks.
     */
    private static String getTrimmedText(EditText edit) {
        Editable text = edit.getText();
        if (text == null) {
            return "";
        }
        return text.toString().trim();
    }

    private void continueSignIn(final String email, final String phoneNumber) {
        // The QR token is dropped when one exists and the ARGS_NORMAL_USER flag is true; the
        // current isNormalUser is used only as the default when the key is absent.
        String token = qrToken;
        if (!TextUtils.isEmpty(token) && getArguments().getBoolean(ARGS_NORMAL_USER, isNormalUser)) {
            token = null;
        }

        // Tablets check the stored account for the domain, and phones compare with the session
        // that is currently logged in.
        if (DeepLinkUtil.isTablet()) {
            handleExistingAccount(email, phoneNumber, token);
        } else {
            handleLoggedInAccount(email, phoneNumber, token);
        }
    }

    public void handleLoggedInAccount(final String email, final String phoneNumber, final String token) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Not logged in opens onboarding with this identity. Logged in as another email or phone
        // asks to log out first, and its positive button logs out with a callback carrying the
        // identity. The same user just closes the activity.
        if (!MeetSdk.isLoggedIn()) {
            MoxoSchemeActivity.openOnBoardingWithAppLink(domain, email, phoneNumber, token);
        } else {
            OrgMember user = MyProfileInteractorImpl.getInstance().getCurrentUser();
            // Objects.equals treats two nulls as equal, so a null email on both sides still counts
            // as the same user.
            if (!Objects.equals(user.getEmail(), email) || !Objects.equals(user.getPhoneNumber(), phoneNumber)) {
                MoxoSchemeActivity.showAlreadyLoggedInDialog(
                        (DialogInterface.OnClickListener)
                                (dialog, which) -> {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        MeetSdk.logoutAccount(
                                                new SchemeCompletionCallback(SignUpFragment.this, email, phoneNumber, token));
                                    }
                                });
            } else {
                activity.finish();
            }
        }
    }

    private void handleExistingAccount(final String email, final String phoneNumber, final String token) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // No stored account for the domain opens the link target when any binders exist, and
        // onboarding otherwise. A stored account with the same email and phone is reused. Any
        // other account asks to log out first.
        final AccountEntity account = AccountManager.getInstance().findAccountByDomain(domain);
        if (account == null) {
            if (DeepLinkUtil.hasBinders()) {
                MoxoSchemeActivity.openLinkTarget(domain, email, phoneNumber, token, false);
            } else {
                MoxoSchemeActivity.openOnBoardingWithAppLink(domain, email, phoneNumber, token);
            }
        } else if (Objects.equals(account.getEmail(), email)
                && Objects.equals(account.getPhone(), phoneNumber)) {
            // If that account is already the current user the activity just closes; otherwise
            // joinEntity switches to it.
            if (DeepLinkUtil.isCurrentUserId(domain)) {
                activity.finish();
            } else {
                DeepLinkUtil.joinEntity(
                        activity,
                        account,
                        new DeepLinkUtil.SessionCallback() {
                            @Override
                            public void onSuccess() {
                                DeepLinkUtil.openHome(null);
                            }

                            @Override
                            public void onCancel() {
                                activity.finish();
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage) {
                                SignUpFragment.this.showError();
                            }

                            @Override
                            public void onTimeout() {
                                DeepLinkUtil.showSessionExpired(
                                        account,
                                        (dlg, which) -> {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                MoxoSchemeActivity.openLinkTarget(domain, email, phoneNumber, token, true);
                                            }
                                        });
                            }

                            @Override
                            public void onConflict() {
                                DeepLinkUtil.confirmLeave(
                                        account,
                                        (dialog, which) -> {
                                            if (which == DialogInterface.BUTTON_NEUTRAL) {
                                                MoxoSchemeActivity.openLinkTarget(domain, email, phoneNumber, token, false);
                                            }
                                        });
                            }
                        });
            }
        } else {
            MoxoSchemeActivity.showAlreadyLoggedInDialog(
                    (DialogInterface.OnClickListener)
                            (dialog, which) -> {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    AccountManager.getInstance().logoutAccount(
                                            account, new SchemeSignInCallback(SignUpFragment.this, email, phoneNumber, token));
                                }
                            });
        }
    }

    @Override
    public void showServerBusy() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Session-expired alert whose only button requests a new code for the stored or typed
        // phone or email, then switches to the verify page at once without waiting for the
        // presenter's answer.
        new AlertDialogBuilder(activity)
                .setTitle(R.string.Session_Expired)
                .setMessage(
                        R.string
                                .Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again)
                .setPositiveButton(
                        R.string.Send_New_Verification_Code,
                        (dialog, which) -> {
                            if (presenter.isPhoneLogin()) {
                                presenter.loginWithPhone(getPhoneInput());
                            } else {
                                presenter.loginWithEmail(getEmailInput());
                            }
                            onSubmitSuccess();
                        })
                .show();
    }

    /**
     * Self-rescheduling one-second countdown. Each run shows the remaining seconds and reposts
     * itself. It stops silently when pendingTask has been cleared or the fragment has no context,
     * and at zero it hands over to showSignInOptions.
     */
    private final class ResendCountdownTask implements Runnable {
        private int remainingSeconds = MAX_VERIFICATION_WAIT_TIME;

        @Override
        public void run() {
            if (remainingSeconds <= 0) {
                showSignInOptions();
            } else {
                if (pendingTask != null && getContext() != null) {
                    verifyCountText.setText(
                            getResources().getString(R.string.Resend_in_xs, remainingSeconds));
                    remainingSeconds--;
                    handler.postDelayed(this, 1000L);
                }
            }
        }
    }

    /**
     * Single-shot task: after TIME_2S it restores the resend options that showVerifyEmail hid.
     */
    private final class ResetCountdownTask implements Runnable {
        @Override
        public void run() {
            showSignInOptions();
        }
    }

    /**
     * Reads ARGS_CODE from the arguments rather than the verificationCode field, so it stays true
     * after partial edits or setProgress clear that field.
     */
    private boolean hasInviteCode() {
        return isTypeDefault() && !TextUtils.isEmpty(getArguments().getString(ARGS_CODE));
    }

    private boolean isTypeDefault() {
        return signUpType == TYPE_DEFAULT;
    }

    private boolean isTypeInvite() {
        return signUpType == TYPE_INVITED;
    }

    /**
     * No-op beforeTextChanged and afterTextChanged, so the email watcher only needs to override
     * onTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    }
}
