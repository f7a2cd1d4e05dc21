/*
 * Collects an email address or phone number, enables sending only for valid input, and submits it
 * through a ForgotPasswordPresenter, which reports back through the ForgotPasswordView methods.
 * The presenter is created in onCreate, attached in onViewCreated and cleaned up in onDestroyView.
 * Which input is used follows the EmailPhoneNumberSwitch: when isEmailSelected returns true the
 * phone number field is shown, validated and sent, otherwise the email field. A successful request
 * hands the domain and account to the host activity's showResetPassword.
 */
package com.belrazo.mepwl.password;

import android.os.Bundle;
import android.support.constraint.Group;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.i18n.phonenumbers.Phonenumber;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputEditText;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;

public class SendResetLinkFragment extends BaseFragment implements ForgotPasswordView, View.OnClickListener, TextWatcher, EditPhoneNumberView.PhoneNumberWatcher {
    private String domain;
    private TextInputLayout emailInputLayout;
    private BrandingTextInputEditText emailEditText;
    private Button sendButton;
    private TextView hintText;
    private TextView errorMessage;
    private Group errorGroup;
    private EditPhoneNumberView phoneNumberView;
    private EmailPhoneNumberSwitch emailPhoneSwitch;
    private ForgotPasswordPresenter presenter;

    /**
     * The domain is stored under "key_domain" and read back in onCreate with an empty-string
     * default.
     */
    public static SendResetLinkFragment newInstance(String domain) {
        SendResetLinkFragment fragment = new SendResetLinkFragment();
        Bundle args = new Bundle();
        args.putString("key_domain", domain);
        fragment.setArguments(args);
        return fragment;
    }

    private void sendResetLink() {
        // checkNetworkWithRetry is passed this method as its retry action; a false result stops
        // the send here.
        if (!CommonHelper.checkNetworkWithRetry(getContext(), () -> sendResetLink())) {
            return;
        }
        // The switch state picks which field is sent, and the other argument is passed as null:
        // with isEmailSelected true the E.164 phone number goes, otherwise the trimmed email.
        if (emailPhoneSwitch.isEmailSelected()) {
            String phoneNumber = phoneNumberView.getE164Number();
            presenter.submitReset(domain, null, phoneNumber);
        } else {
            String email = emailEditText.getText().toString().trim();
            presenter.submitReset(domain, email, null);
        }
        CommonHelper.hideSoftKeyboard(getActivity(), emailEditText);
    }

    private void updateSendButton(boolean isEmail) {
        if (isEmail) {
            sendButton.setEnabled(phoneNumberView.isValidNumber());
        } else {
            String email = emailEditText.getText().toString().trim();
            sendButton.setEnabled(StringHelper.isValidEmail(email));
        }
    }

    private void hideErrorGroup(boolean shouldHide) {
        // Visibility is only changed when hiding is asked for and the group is currently shown.
        if (shouldHide &&
                errorGroup.isShown()) {
            errorGroup.setVisibility(View.GONE);
        }
    }

    //Imp ForgotPasswordView
    @Override
    public void updateInputMode(boolean switchAvailable, boolean selectEmailInput) {
        // Without the switch only the email hint fits. selectEmailInput true calls
        // setEmailSelected(true), the state in which this fragment shows the phone number field;
        // false leaves the current selection as it is.
        if (!switchAvailable) {
            hintText.setText(AppResources.getString(R.string.Enter_the_email_associated_with_your_account_to_continue));
        } else {
            hintText.setText(AppResources.getString(R.string.Enter_the_email_or_phone_number_associated_with_your_account_to_continue));
        }
        emailPhoneSwitch.setVisibility(switchAvailable ? View.VISIBLE : View.GONE);
        if (selectEmailInput) {
            emailPhoneSwitch.setEmailSelected(true);
        }
    }

    @Override
    public void onPhoneNumberChanged(Phonenumber.PhoneNumber phoneNumber) {
        updateSendButton(true);
        hideErrorGroup(true);
    }

    @Override
    public void showError(int errCode, String errMessage) {
        // The defaults give a generic retry dialog with OK, kept for any unlisted code such as
        // 500. Code 413 swaps in the too-many-requests text with Dismiss, and 3000 uses the
        // no-connection text only when the device has no network, otherwise it keeps the generic
        // text.
        int title = R.string.Something_went_wrong;
        int message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, ok = R.string.OK;
        switch (errCode) {
            case 413:
                title = R.string.Too_Many_Requests;
                message = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code;
                ok = R.string.Dismiss;
                break;
            case 3000: { //no Internet connection
                if (!CommonHelper.isNetworkConnected(getActivity())) {
                    title = R.string.No_Internet_Connection;
                    message = R.string.Please_try_again_once_you_have_a_network_connection;
                }
                break;
            }
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(ok, null);
        builder.show();
    }

    @Override
    public void onResetRequested(String domain, String account, boolean isPhoneNumber) {
        // Errors and the keyboard are cleared before handing off; the host is asked for the verify
        // screen with force false, so a code already entered there is not reset.
        errorGroup.setVisibility(View.GONE);
        CommonHelper.hideSoftKeyboard(getActivity(), emailEditText);
        if (getActivity() instanceof ResetPasswordHost) {
            ((ResetPasswordHost) getActivity()).showResetPassword(domain, account, isPhoneNumber, false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_forgot_password_send) {
            sendResetLink();
        } else if (id == R.id.email_phone_number_switch_forgot_password) {
            // The switch's new state is whether the email layout is visible, so each click flips
            // it: with the email layout shown the switch is set to true, the state in which
            // onSwitched hides that layout and shows the phone number field.
            emailPhoneSwitch.setEmailSelected(emailInputLayout.isShown());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new presenter is made for each fragment instance; the view is attached later in
        // onViewCreated.
        presenter = new ForgotPasswordPresenterImpl();
        if (getArguments() != null) {
            domain = getArguments().getString("key_domain", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_reset_link, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is cleaned up with each view, and the next onViewCreated attaches the same
        // presenter instance again.
        presenter.cleanup();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each email keystroke revalidates the input for the current switch state and hides any
        // shown error.
        updateSendButton(emailPhoneSwitch.isEmailSelected());
        hideErrorGroup(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);

        emailInputLayout = view.findViewById(R.id.layout_forgot_password_email);
        emailEditText = view.findViewById(R.id.et_forgot_password_email);
        sendButton = view.findViewById(R.id.btn_forgot_password_send);
        hintText = view.findViewById(R.id.tv_forgot_password_hint);
        errorMessage = view.findViewById(R.id.tv_forgot_password_error_msg);
        errorGroup = view.findViewById(R.id.group_forgot_password_error_msg);
        phoneNumberView = view.findViewById(R.id.edit_phone_number_view_forgot_password);
        emailPhoneSwitch = view.findViewById(R.id.email_phone_number_switch_forgot_password);

        Toolbar toolbar = view.findViewById(R.id.toolbar_forgot_password);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        sendButton.setOnClickListener(this);
        // Sending stays disabled until a text, phone number or switch change runs
        // updateSendButton.
        sendButton.setEnabled(false);
        emailEditText.addTextChangedListener(this);
        emailPhoneSwitch.setOnClickListener(this);
        emailPhoneSwitch.setOnSelectedListener(new EmailPhoneNumberSwitch.OnSwitchListener() {
            @Override
            public void onSwitched(boolean isEmail) {
                if (isEmail) {
                    emailInputLayout.setVisibility(View.GONE);
                    phoneNumberView.setVisibility(View.VISIBLE);
                } else {
                    phoneNumberView.setVisibility(View.GONE);
                    emailInputLayout.setVisibility(View.VISIBLE);
                }
                updateSendButton(isEmail);
                hideErrorGroup(true);
            }
        });

        // The presenter sets the initial switch visibility and selection before loadDomain is
        // asked for the domain.
        emailPhoneSwitch.setVisibility(!presenter.isSwitchAvailable() ? View.GONE : View.VISIBLE);
        if (presenter.isPhoneNumberPreferred()) {
            emailPhoneSwitch.setEmailSelected(true);
        }
        phoneNumberView.setFragmentManager(getFragmentManager());
        phoneNumberView.setPhoneNumberWatcher(this);
        if (presenter != null) {
            presenter.loadDomain(domain);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
