/*
 * Collects a name, an email and an optional password for joining a meet without signing in, and
 * passes them to AnonymousEnterNameDefaultPresenter. Its arguments come from
 * AnonymousEnterNameActivity: a wrapped meet, if any, and a domain string. onViewCreated binds the
 * views, unwraps the meet and sets field visibility and hints. onStart asks the presenter to query
 * the meet again by session key, and the presenter pushes the result back through setMeet. Tapping
 * join validates the inputs, then either sets up the domain on tablets, lets BinderHelper take
 * over, or asks the presenter to join, which answers through the view methods implemented here.
 */
package com.belrazo.mepwl.anonymous;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.button.MaterialButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.link.DeepLinkUtil;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.BinderHelper;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.util.BelrazoLogoHelper;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.config.ServerConfig;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class AnonymousEnterNameFragment extends BaseFragment implements
        AnonymousEnterNameView, View.OnClickListener {
    /**
     * Set in onViewCreated; joinMeet does nothing while it is null.
     */
    private Bundle arguments;
    private MaterialButton joinButton;
    private EditText nameInput;
    private EditText emailInput;
    private EditText passwordInput;
    /**
     * Filled from the arguments in onViewCreated and replaced by setMeet when the presenter's
     * query returns; joinMeet needs it for the session key and the password flag.
     */
    private UserBinder meet;
    private TextView titleView;
    private TextInputLayout passwordLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private ImageView poweredByView;
    /**
     * Created in onCreate, so it is already set in every later lifecycle callback that uses it.
     */
    private AnonymousEnterNamePresenter presenter;

    public static AnonymousEnterNameFragment newInstance() {
        return new AnonymousEnterNameFragment();
    }

    private void joinMeet() {
        // Each guard quietly ignores the tap when there are no arguments, no meet or no presenter.
        if (arguments == null) {
            return;
        }
        if (meet == null) {
            return;
        }

        if (presenter == null) {
            return;
        }

        String domain = arguments.getString("domain");
        String sessionCode = meet.getMeetSessionKey();
        String name = nameInput.getText().toString().trim();
        // An email that fails validation is passed on as null rather than rejected, which makes
        // email optional.
        String email = null;
        if (StringHelper.isValidEmail(emailInput.getText().toString().trim())) {
            email = emailInput.getText().toString().trim();
        }
        String password = null;
        // The password is read only for a protected meet; otherwise null is passed on.
        boolean isPasswordProtected = meet.isPasswordProtected();
        if (isPasswordProtected) {
            password = passwordInput.getText().toString().trim();
        }
        Log.d("AnonymousEnterNameFragment", "joinAnonymousMeet, domain={}, sessionCode={}, email={}", domain, sessionCode, email);
        // Errors are only flagged here, and the method returns below once either layout has its
        // error enabled, so both fields can be marked by one tap.
        if (isPasswordProtected && TextUtils.isEmpty(password)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getResources().getString(R.string.Required_field));
        }

        // A hidden name field is never required, for example when MeetSdk hides the user info
        // inputs.
        if (TextUtils.isEmpty(name) && nameLayout.getVisibility() == View.VISIBLE) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.Required_field));
        }

        // The error-enabled state lasts until the user edits the field, because only the text
        // watchers clear it. An error set by showIncorrectPassword therefore also blocks joining
        // until the password is changed.
        if (passwordLayout.isErrorEnabled() || nameLayout.isErrorEnabled()) return;
        boolean isTablet = DeepLinkUtil.isTablet();
        // The domain is set up before joining only on tablets, and only when a domain was passed.
        if (isTablet && !TextUtils.isEmpty(domain)) {
            MeetSdk.setupDomain(domain, ServerConfig.get());
        }
        // When BinderHelper handles the join itself it returns true, and the presenter is not
        // called.
        if (BinderHelper.interceptJoinMeet(meet, getContext(), email, name,
                password, sessionCode)) {
            return;
        }
        presenter.joinAnonymously(email, name, password, sessionCode);

    }

    @Override
    public void finish() {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    @Override
    public void showJoinError(int errCode, String errMsg) {
        // Error code 106 switches to the meet-ended text; any other code keeps the generic failure
        // text, and errMsg is never shown.
        String msg = AppResources.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        if (errCode == 106) {
            msg = AppResources.getString(R.string.Meet_ended);
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        builder.setMessage(msg).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK also closes the host activity.
                if (getHostActivity() != null)
                    getHostActivity().finish();
            }
        });
        builder.show();
    }

    @Override
    public void showIncorrectPassword() {
        passwordLayout.setErrorEnabled(true);
        passwordLayout.setError(getResources().getString(R.string.Incorrect_meeting_password));
    }

    @Override
    public void setMeet(UserBinder meet) {
        // The meet is stored even when the view is gone, and password visibility is updated only
        // once the layout exists; the hints set in onViewCreated are not recomputed here.
        this.meet = meet;
        if (meet != null && passwordLayout != null) {
            passwordLayout.setVisibility(meet.isPasswordProtected() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_join) {
            joinMeet();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new AnonymousEnterNameDefaultPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_anonymous_enter_name, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // destroy cancels any meet query still waiting from onStart.
        presenter.cleanup();
        presenter.destroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Queries again on every start, so the meet is refreshed after returning to the screen;
        // with no meet from the arguments nothing is queried.
        if (meet != null) {
            String sessionCode = meet.getMeetSessionKey();
            presenter.queryMeet(sessionCode);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
        // The branding of the org signed in before is dropped before the anonymous flow begins.
        BrandingManager.getInstance().reset();
        arguments = getArguments();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        passwordInput = view.findViewById(R.id.edit_password);
        passwordLayout = view.findViewById(R.id.input_layout_password);
        nameInput = view.findViewById(R.id.edit_name);
        nameLayout = view.findViewById(R.id.input_layout_name);
        emailInput = view.findViewById(R.id.edit_email);
        emailLayout = view.findViewById(R.id.input_layout_email);
        joinButton = view.findViewById(R.id.btn_join);
        joinButton.setOnClickListener(this);
        titleView = view.findViewById(R.id.tv_title);
        poweredByView = view.findViewById(R.id.iv_powered_by_belrazo);
        poweredByView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BelrazoLogoHelper.openLogoUrl(getHostActivity(), false);
            }
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (nameLayout.isErrorEnabled()) {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordLayout.isErrorEnabled()) {
                    passwordLayout.setError(null);
                    passwordLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The night-mode logo is swapped only on API 29 and above with an attached context;
        // otherwise the default drawable stays.
        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (CommonHelper.isNightMode(getContext())) {
                poweredByView.setImageResource(R.drawable.powered_by_belrazo_white);
            }
        }

        // The meet key holds the Parceler-wrapped UserBinderVO written by
        // AnonymousEnterNameActivity.start, which is converted back into a UserBinder.
        if (arguments != null && arguments.containsKey("meet")) {
            UserBinderVO binderVO = Parcels.unwrap(arguments.getParcelable
                    ("meet"));
            meet = binderVO.toUserBinder();
        }

        boolean hideUserInfoInputView = MeetSdk.isUserInfoInputHidden();
        // Hiding the name layout also turns off the name check in joinMeet, because that check
        // requires the layout to be visible.
        if (hideUserInfoInputView) {
            nameLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
        }

        if (meet != null) {
            String name = meet.getName();
            if (!TextUtils.isEmpty(name))
                titleView.setText(name);
            boolean isPasswordProtected = meet.isPasswordProtected();
            passwordLayout.setVisibility(isPasswordProtected ? View.VISIBLE : View.GONE);
        }

        // The hints follow the password field's visibility set just above. Without a meet, that
        // field keeps the layout's default visibility.
        if (passwordLayout.getVisibility() == View.VISIBLE) {
            nameLayout.setHint(getResources().getString(R.string.Full_name));
            emailLayout.setHint(getResources().getString(R.string.Email_Address_Optional));
        } else {
            nameLayout.setHint(getResources().getString(R.string.Full_Name_Required));
            emailLayout.setHint(getResources().getString(R.string.Email_Address));
        }

        // The view was already attached at the top of this method; initialize does nothing in the
        // default presenter, and attachView runs again after it.
        if (presenter != null) {
            presenter.initialize(null);
            presenter.attachView(this);
        }
    }

    @Override
    public void showParticipantLimitReached() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        // OK only dismisses the dialog, so unlike showJoinError the screen stays open for another
        // attempt.
        builder.setMessage(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo)
                .setPositiveButton(R.string.OK, null);
        builder.show();
    }
}
