/*
 * Shows a contact form with name, email and message fields and submits it through
 * ContactUsPresenterImpl, which answers through the ContactUsView methods. The presenter is
 * created once in onCreate, attached to this view in onViewCreated and detached in onDestroyView,
 * so it outlives a recreated view. Each edit re-validates all three fields to enable the send
 * button. Sending reads the fields plus the domain argument and hands them to the presenter, which
 * toggles the progress bar and reports success or failure.
 */
package com.belrazo.mepwl.contactus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.lifecycle.ActivityStack;
import com.belrazo.binder.ui.util.ActivityAction;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.password.ForgotPasswordActivity;

/**
 * Fragment for contact us form submission.
 */
public class ContactUsFragment extends BaseFragment implements ContactUsView, TextWatcher {
    // presenter for this fragment.
    private ContactUsPresenter presenter;

    // UI elements
    private View progressBar;
    private Button sendButton;
    private EditText nameField;
    private EditText emailField;
    private EditText messageField;

    /**
     * Stores the domain in the arguments bundle under "domain", the same key submitForm reads it
     * back from.
     */
    public static ContactUsFragment newInstance(String domain) {
        ContactUsFragment fragment = new ContactUsFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        fragment.setArguments(args);
        return fragment;
    }

    private void submitForm() {
        // If the network check reports no connection, nothing is submitted. The lambda re-enters
        // submitForm, so a retry repeats the check and reads the fields afresh.
        boolean networkAvailable = CommonHelper.checkNetworkWithRetry(getContext(), () -> {
            submitForm();
        });
        if (!networkAvailable) {
            return;
        }

        String fullName = nameField.getText().toString();
        // Only the email is trimmed before sending, matching the trimmed value afterTextChanged
        // validated. Name and message go out as typed, surrounding spaces included.
        String email = emailField.getText().toString().trim();
        String comments = messageField.getText().toString();
        String domain = getArguments().getString("domain");
        presenter.submitContactUs(domain, email, fullName, comments);
        CommonHelper.hideSoftKeyboard(getActivity(), emailField);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgress() {
        // Progress and the send button swap visibility, so the button is hidden while a submission
        // is running.
        progressBar.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
    }

    /**
     * Shows the sent snackbar on the next activity that ActivityQueue runs it on, then
     * leaves the form. In SDK mode it returns to ForgotPasswordActivity; otherwise
     * OnBoardingActivity replaces the stack.
     */
    @Override
    public void onSubmitSucceeded() {
        // The action receives whichever activity the queue later runs it on. The snackbar
        // therefore attaches to that activity's content view rather than to this form's.
        ActivityQueue.getInstance().enqueue(new ActivityAction() {
            @Override
            public void run(Activity activity) {
                ChatViewUtils.showSnackbar(activity.findViewById(android.R.id.content),
                        R.string.Message_sent, -1);
            }
        });

        if (MeetSdk.isSdkMode()) {
            // For SDK mode, we need to return to forgot password activity.
            ActivityStack.getInstance().popTo(ForgotPasswordActivity.class);
            getActivity().finish();
        } else {
            ActivityStack.getInstance().replaceWith(OnBoardingActivity.class);
        }
    }

    @Override
    public void showSubmitError() {
        // With no activity attached there is no context for the dialog, so the error is dropped
        // without showing anything.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(activity);
        dlgBuilder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dlgBuilder.show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ignore
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // ignore
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The button is enabled only when all three checks pass. Example: a name of "  " with a
        // valid email and any message trims to an empty name, so the button stays disabled.
        boolean validName = nameField != null && nameField.getText().toString().trim().length() > 0;
        boolean validEmail =
                emailField != null && StringHelper.isValidEmail(emailField.getText().toString().trim());
        boolean validMessage =
                messageField != null && messageField.getText().toString().trim().length() > 0;
        sendButton.setEnabled(validName && validEmail && validMessage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onViewCreated, so one presenter serves every view this
        // fragment instance creates.
        presenter = new ContactUsPresenterImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with attachView in onViewCreated, so each created view is attached once and
        // released when destroyed.
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached before the fields are looked up. The presenter acts on the view only once
        // submitForm runs, and by then the fields are set.
        presenter.attachView(this);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_contact_us);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon behaves like the back key. The null check skips clicks that
                // arrive after the fragment has left its activity.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        progressBar = view.findViewById(R.id.layout_contact_us_progressbar);
        nameField = (EditText) view.findViewById(R.id.et_contact_us_name);
        emailField = (EditText) view.findViewById(R.id.et_contact_us_email);
        messageField = (EditText) view.findViewById(R.id.et_contact_us_message);

        sendButton = (Button) view.findViewById(R.id.btn_contact_us_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
        // Starts disabled because afterTextChanged runs only on edits, so nothing has validated
        // the fields until the user types.
        sendButton.setEnabled(false);

        // The same listener is on all three fields, so any edit re-runs the full validation in
        // afterTextChanged.
        nameField.addTextChangedListener(this);
        emailField.addTextChangedListener(this);
        messageField.addTextChangedListener(this);
    }
}
