/*
 * Lets the user choose a new password, either with a reset-link token or with an account plus
 * verification code, both read from the arguments the two factory methods build. onCreate creates
 * the presenter, onViewCreated attaches it and reads the arguments, onStart asks it for the
 * password rules, and onDestroyView detaches it. The submit button validates the entry and sends
 * the matching reset request. The presenter answers through onPasswordReset or one of two error
 * handlers, which turn error codes into dialogs, the invalid-link screen or a resend request to
 * the listener.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.button.MaterialButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.ActivityAction;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXPasswordView;

public class SetNewPasswordFragment extends BaseFragment implements SetNewPasswordView, View.OnClickListener {

    /**
     * Argument keys shared by the factory methods and onViewCreated; the domain key is written as
     * the literal "domain" in both places and must stay in sync.
     */
    private static String ACCOUNT_KEY = "account";
    private static String IS_PHONE_NUMBER_KEY = "is_phone_number";
    private static String VERIFICATION_CODE_KEY = "verification_code";
    private static String TOKEN_KEY = "token";
    private static String FROM_PROFILE_KEY = "from_profile";

    /**
     * onResult(true) reports a successful reset; onResult(false) comes from the resend button of
     * the session-expired dialog.
     */
    public static interface OnResultListener {
        void onResult(boolean reSend);
    }

    private SetNewPasswordPresenter presenter;
    private String domain;
    private String account;
    private boolean isPhoneNumber;
    private String verificationCode;
    private String token;
    private MXPasswordView passwordView;
    private MaterialButton submitButton;
    private OnResultListener listener;

    /**
     * Token mode: only domain and token go into the arguments, so onViewCreated reads account and
     * code as null and onClick takes the token branch.
     */
    public static SetNewPasswordFragment newInstanceWithToken(String domain, String token, OnResultListener listener) {
        SetNewPasswordFragment fragment = new SetNewPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        bundle.putString(TOKEN_KEY, token);
        fragment.setArguments(bundle);
        // The listener is kept only in this field, not in the arguments. A fragment recreated by
        // the system therefore has a null listener, and onPasswordReset falls back to
        // ActivityQueue.
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Code mode: fromProfile only changes the toolbar style in onViewCreated.
     */
    public static SetNewPasswordFragment newInstanceWithCode(String domain, String account, String verificationCode, boolean isPhoneNum, boolean fromProfile, OnResultListener listener) {
        SetNewPasswordFragment fragment = new SetNewPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        bundle.putString(ACCOUNT_KEY, account);
        bundle.putBoolean(IS_PHONE_NUMBER_KEY, isPhoneNum);
        bundle.putString(VERIFICATION_CODE_KEY, verificationCode);
        bundle.putBoolean(FROM_PROFILE_KEY, fromProfile);
        fragment.setArguments(bundle);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onViewCreated, so one presenter lasts as long as the
        // fragment while it is attached and detached with each view.
        presenter = new SetNewPasswordPresenterImpl();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_new_password, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after onViewCreated, so domain has been read from the arguments and attachView has
        // created the interactor that loadPasswordRules uses; the rules are requested again on
        // every start.
        presenter.loadPasswordRules(domain);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);

        Bundle args = getArguments();
        boolean fromProfile = false;
        // Without arguments every field keeps its default, so onClick can send no reset request.
        if (null != args) {
            domain = args.getString("domain", null);
            account = args.getString(ACCOUNT_KEY);
            verificationCode = args.getString(VERIFICATION_CODE_KEY);
            isPhoneNumber = args.getBoolean(IS_PHONE_NUMBER_KEY, false);
            token = args.getString(TOKEN_KEY);
            fromProfile = args.getBoolean(FROM_PROFILE_KEY, false);
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar_set_new_password);
        // Opened from the profile: a back arrow, the Forgot password title and a 4dp toolbar
        // elevation; otherwise a close icon with no title.
        if (fromProfile) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back);
            toolbar.setTitle(R.string.Forgot_password);
            // View.setElevation exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setElevation(UiUtils.dpToPx(getContext(), 4.0F));
            }
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close);
            toolbar.setTitle(null);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    // Both icons lead to the host's back handling; nothing happens when the
                    // fragment has no host.
                    getHostActivity().onBackPressed();
                }
            }
        });

        passwordView = view.findViewById(R.id.password_view);
        passwordView.setHintText(AppResources.getString(R.string.Hint_New_Password));
        passwordView.reset();
        submitButton = view.findViewById(R.id.btn_set_new_password_change);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_set_new_password_change) {
            // Clears any earlier error before revalidating, so a corrected entry no longer shows
            // it.
            passwordView.clearError();
            if (!passwordView.isValidPassword(passwordView.getPassword())) {
                passwordView.showError(true);
            } else {
                String newPassword = passwordView.getPassword();
                // Code mode wins when account and code are both present; the token is used only
                // otherwise, and with neither the click does nothing.
                if (!TextUtils.isEmpty(account)
                        && !TextUtils.isEmpty(verificationCode)) {
                    presenter.resetPasswordWithCode(domain, account, isPhoneNumber, verificationCode, newPassword);
                } else if (!TextUtils.isEmpty(token)) {
                    presenter.resetPasswordWithToken(domain, token, newPassword);
                }
            }
        }
    }

    @Override
    public void onPasswordReset() {
        // A listener set by a factory method gets onResult(true) and handles the success itself.
        if (listener != null) {
            listener.onResult(true);
        } else {
            // Without a listener, registers a callback that shows the success snackbar on the
            // activity ActivityQueue runs it on.
            ActivityQueue.getInstance().enqueue(new ActivityAction() {

                @Override
                public void run(Activity activity) {
                    final View view = activity.findViewById(android.R.id.content);
                    if (view == null) {
                        return;
                    }

                    ChatViewUtils.showSnackbar(view, R.string.Your_password_was_successfully_updated, 0);
                }
            });
        }
    }

    @Override
    public void showPasswordRules(JsonData data) {
        // passwordView is assigned only in onViewCreated; the check skips rules that arrive while
        // it is still null.
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(data);
        }
    }

    @Override
    public void showResetError(int errorCode, String errorMsg) {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        // 404, 401 and 2000 go to the invalid-link screen, 3000 shows a retry dialog that depends
        // on connectivity, and any other code shows the Invalid Link dialog; errorMsg is never
        // displayed.
        switch (errorCode) {
            case 404:
            case 401:
            case 2000: {
                navigateToInvalidLink();
                break;
            }
            case 3000: {
                int alertMsgResId;
                int alertTitleResId;
                // Connectivity is checked when the error is handled: for example, 3000 while
                // offline gives the No Internet Connection title.
                if (!CommonHelper.isNetworkConnected(getHostActivity())) {
                    alertMsgResId = R.string.Please_try_again_once_you_have_a_network_connection;
                    alertTitleResId = R.string.No_Internet_Connection;
                } else {
                    alertMsgResId = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                    alertTitleResId = R.string.Something_went_wrong;
                }
                builder.setTitle(alertTitleResId)
                        .setMessage(alertMsgResId)
                        .setPositiveButton(R.string.OK, null);
                builder.show();
                break;
            }
            default: {
                showInvalidLinkDialog();
            }
        }
    }

    @Override
    public void showResetCodeError(int errorCode, String errorMsg) {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        // Unlike token errors, unknown codes here show the generic Something went wrong dialog
        // instead of an invalid-link message.
        switch (errorCode) {
            case 2070: { // session expired
                showSessionExpiredDialog();
                break;
            }
            case 3000: {
                int alertMsgResId;
                int alertTitleResId;
                // Same connectivity check as in showResetError.
                if (!CommonHelper.isNetworkConnected(getHostActivity())) {
                    alertMsgResId = R.string.Please_try_again_once_you_have_a_network_connection;
                    alertTitleResId = R.string.No_Internet_Connection;
                } else {
                    alertMsgResId = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                    alertTitleResId = R.string.Something_went_wrong;
                }
                builder.setTitle(alertTitleResId)
                        .setMessage(alertMsgResId)
                        .setPositiveButton(R.string.OK, null);
                builder.show();
                break;
            }
            default: {
                int alertMsgResId = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                int alertTitleResId = R.string.Something_went_wrong;
                builder.setTitle(alertTitleResId)
                        .setMessage(alertMsgResId)
                        .setPositiveButton(R.string.OK, null);
                builder.show();
            }
        }
    }

    /**
     * Builds the dialog from getContext and shows it at once; the Dismiss button only closes it.
     */
    private void showInvalidLinkDialog(){
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(R.string.Invalid_Link)
                .setMessage(R.string.We_could_not_recognize_this_link)
                .setPositiveButton(R.string.Dismiss, null)
                .show();
    }

    private void navigateToInvalidLink() {
        final Activity activity = getHostActivity();
        if (activity != null) {
            // The invalid-link screen is shown first, then this activity is finished so back does
            // not return to the reset form.
            ActivityRegistry.showFragment(activity, InvalidResetPasswordLinkFragment.class, null);
            activity.finish();
        }
    }


    private void showSessionExpiredDialog(){
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(R.string.Session_Expired)
                .setMessage(R.string.Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again)
                .setPositiveButton(R.string.Send_New_Verification_Code, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resend goes only through the listener; a fragment without one, such as
                        // after recreation, just closes the dialog.
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                })
                .show();
    }
}
