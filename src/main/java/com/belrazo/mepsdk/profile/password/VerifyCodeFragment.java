/*
 * Builds a code-entry screen from its arguments, checks the typed code through the interactor and,
 * on success, looks up the domain's group before reporting both to the listener. The factory
 * methods put domain, account, channel flag and token into the arguments, onCreate reads them
 * back, and onViewCreated wires the code view so that a full-length entry starts verify. Verify
 * sends the code over signIn for phone numbers and login otherwise; a failure marks the code view
 * and shows a message. Resend clears the entry first, then calls the interactor again with the
 * same domain, account and token.
 */
package com.belrazo.mepsdk.profile.password;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.sdk.common.impl.InteractorFactory;

/**
 * The code sent to reset a password: checked once all its digits are typed, then handed on with
 * the org of the domain and the contact the code belongs to. The code can be sent again.
 */
public class VerifyCodeFragment extends BaseFragment {
    public static final String TAG = "VerifyCodeFragment";

    public interface OnVerifiedListener {
        void onVerified(GroupEntity entity, String code, Contact contact);
    }

    /**
     * Built once per fragment instance; verify and resend share it.
     */
    private final UserInteractor interactor = InteractorFactory.getInstance().makeLoginInteractor();
    /**
     * Held only in this field, not in the arguments, so a fragment rebuilt from its arguments has
     * none; verify checks for null before each call.
     */
    private OnVerifiedListener listener;
    private String domain;
    private String account;
    private boolean isPhoneNumber;
    private String qrToken;
    private MXVerifyCodeView codeView;
    private TextView errorText;

    public static VerifyCodeFragment newInstanceForEmail(String domain, String email, String qrToken, OnVerifiedListener listener) {
        return newInstance(domain, email, false, qrToken, listener);
    }

    public static VerifyCodeFragment newInstanceForPhoneNumber(String domain, String phoneNumber, String qrToken, OnVerifiedListener listener) {
        return newInstance(domain, phoneNumber, true, qrToken, listener);
    }

    private static VerifyCodeFragment newInstance(String domain, String account, boolean isPhoneNumber, String qrToken,
                                                  OnVerifiedListener listener) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString("account", account);
        args.putBoolean("is_phone_number", isPhoneNumber);
        args.putString("qr_token", qrToken);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty bundle, so each field gets its type's default (null strings,
        // false flag) instead of failing when no arguments were set.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        domain = args.getString("domain");
        account = args.getString("account");
        isPhoneNumber = args.getBoolean("is_phone_number");
        qrToken = args.getString("qr_token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_verify_code);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        TextView subtitle = view.findViewById(R.id.tv_verify_code_subtitle);
        subtitle.setText(getString(R.string.We_just_sent_a_verification_code_to_your_email, account));
        errorText = view.findViewById(R.id.tv_verify_code_error);
        codeView = view.findViewById(R.id.verify_code_view);
        // Every edit hides the previous error, so a rejected code's message disappears as soon as
        // the user changes a digit.
        codeView.setOnCodeChangeListener((oldCode, newCode) -> {
            errorText.setVisibility(View.GONE);
            codeView.setErrorEnabled(false);
            // Verification starts only when the entered length equals getmEtNumber(); a shorter
            // entry just updates the view.
            if (newCode.length() == codeView.getmEtNumber()) {
                verify(newCode);
            }
        });
        view.findViewById(R.id.btn_verify_code_resend).setOnClickListener(v -> resend());
    }

    /** Empties the code, e.g. when the code was rejected later on. */
    public void resetCode() {
        if (codeView != null) {
            codeView.clear();
            codeView.setErrorEnabled(false);
            errorText.setVisibility(View.GONE);
        }
    }

    private void verify(String code) {
        // The progress indicator is hidden on every path of both callbacks below.
        ProgressHelper.show(getActivity(), null, false);
        Callback<Contact> callback = new Callback<Contact>() {
            @Override
            public void onCompleted(Contact contact) {
                // The group lookup happens only after the code is accepted, and its result is
                // passed on with the code and contact.
                SessionManager.getInstance().getGroupManager().retrieveGroup(domain, true, new Callback<GroupEntity>() {
                    @Override
                    public void onCompleted(GroupEntity group) {
                        ProgressHelper.hide();
                        if (listener != null) {
                            listener.onVerified(group, code, contact);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        ProgressHelper.hide();
                        if (listener != null) {
                            // A failed group lookup still reports the verified code and contact,
                            // with a null group.
                            listener.onVerified(null, code, contact);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                ProgressHelper.hide();
                // The view may already be gone when the reply arrives, since codeView is set only
                // in onViewCreated.
                if (codeView != null) {
                    codeView.setErrorEnabled(true);
                    // Error code 2070 picks the expired-code message; every other error shows the
                    // incorrect-code message.
                    errorText.setText(errorCode == 2070 ? R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue
                            : R.string.Incorrect_verification_code_Please_try_again);
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        };
        // One callback serves both calls; isPhoneNumber, set by the factory, picks signIn for
        // phone numbers and login for email.
        if (isPhoneNumber) {
            interactor.signIn(domain, account, code, callback);
        } else {
            interactor.login(domain, account, code, callback);
        }
    }

    private void resend() {
        // Clearing first removes the old digits and any error before the user types the new code.
        resetCode();
        Callback<Void> callback = new Callback<Void>() {
            // Success needs no UI change; the user just types the new code when it arrives.
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
                if (errorText != null) {
                    errorText.setText(R.string.Something_went_wrong);
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        };
        // Same split as verify: setUserLevel for phone numbers and setUserRole for email, each
        // with qrToken and the value 2.
        if (isPhoneNumber) {
            interactor.setUserLevel(domain, account, qrToken, 2, callback);
        } else {
            interactor.setUserRole(domain, account, qrToken, 2, callback);
        }
    }
}
