/*
 * Drives the add-account login form. With multi-account enabled, logins go through an
 * AccountViewModel shared by the host activity instead of the base LoginFragment flow; otherwise
 * every entry point defers to the base class. Between onStart and onStop it observes two streams:
 * the add-account result and the switch-account result. A completed add either finishes in place
 * while a meeting runs or is handed to setCurrentAccount. A completed switch stores the account
 * and completes the login. finishLogin then queues any follow-up task from the launching intent
 * and opens the loading screen or home before finishing the activity.
 */
package com.belrazo.mepwl.login;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import app.link.DeepLinkUtil;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.ActivityAction;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.mepsdk.account.AccountData;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.AccountViewModel;
import com.belrazo.mepsdk.account.LoadingActivity;
import com.belrazo.mepsdk.data.Resource;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

public class AddAccountFragment extends LoginFragment {

    static final String TAG = "AddAccountFragment";

    /**
     * Package-visible so AccountSwitchListener can set it and AddAccountActivity can read it in
     * onDestroy; it is cleared when Log Out is chosen in the dialog and when finishLogin runs
     * outside a meeting.
     */
    boolean mIsAccountSwitched = false;

    private AccountViewModel accountViewModel;
    /**
     * Filled from a completed switch; finishLogin starts LoadingActivity for it, or shows home
     * when it is still null.
     */
    private AccountEntity mAccount; // selected

    /**
     * REQUESTING shows progress. FAILED hides progress and finishes the host with RESULT_OK and no
     * data.
     */
    private final Observer<Resource<AccountEntity>> switchAccountObserver = resource -> {
        if (resource == null)
            return;
        Resource.Status state = resource.getStatus();
        Log.d(TAG, "switchAccountObserver: state={}", state);
        if (state == Resource.Status.REQUESTING) {
            showProgress();
        } else if (state == Resource.Status.COMPLETED) {
            hideProgress();
            mAccount = resource.getData();
            // Whether to complete as a switch or a login comes from the view model's current
            // account data, not from this resource: enabled data gives completeSwitch with its
            // name and email, anything else gives completeLogin(true). finishAccountFlow follows
            // either way.
            AccountData accountData = accountViewModel.getAccountData().getValue();
            if (accountData != null && accountData.isEnabled()) {
                super.completeSwitch(accountData.getAccountName(), accountData.getAccountEmail());
            } else {
                super.completeLogin(true);
            }
            accountViewModel.finishAccountFlow();
        } else if (state == Resource.Status.FAILED) {
            hideProgress();
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK, null);
                getActivity().finish();
            }
        }
    };

    /**
     * Handles the result of login, loginWithToken and their variants; null updates are ignored.
     */
    private final Observer<AccountData> addAccountObserver = accountData -> {
        if (accountData == null)
            return;
        Resource.Status state = accountData.getStatus();
        Log.d(TAG, "addAccountObserver: state={}", state);
        if (state == Resource.Status.REQUESTING) {
            showProgress();
        } else if (state == Resource.Status.COMPLETED) {
            hideProgress();
            AccountEntity account = accountData.getAccount();
            // During a live meeting the new account is not made current, and the flow completes
            // and finishes at once. Otherwise the account goes to setCurrentAccount without
            // calling finishAccountFlow here.
            if (LiveMeetManager.isMeetInProgress()) {
                if (accountData.isEnabled()) {
                    super.completeSwitch(accountData.getAccountName(), accountData.getAccountEmail());
                } else {
                    super.completeLogin(true);
                }
                accountViewModel.finishAccountFlow();
            } else {
                accountViewModel.setCurrentAccount(account, false);
            }
        } else if (state == Resource.Status.FAILED) {
            hideProgress();
            int errorCode = accountData.getErrorCode();
            // Error code 1 opens the already-logged-in dialog; any other code goes to
            // showLoginError with the SMS flag computed as in attemptLogin.
            if (errorCode == 1) {
                showAlreadyLoggedInDialog();
            } else {
                showLoginError(errorCode, loginPresenter.isPhoneLoginEnabled() && emailPhoneSwitch.isEmailSelected());
            }
        }
    };

    public static AddAccountFragment newInstance(String domain, String email, String phone, Bundle appLink, boolean sessionExpired) {
        AddAccountFragment fragment = new AddAccountFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            Log.d(TAG, "newInstance: domain not empty");
            args.putString("domain", domain);
        }
        if (!TextUtils.isEmpty(email)) {
            args.putString("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            args.putString("phone", phone);
        }
        if (appLink != null) {
            args.putBundle("app_link", appLink);
        }
        args.putBoolean("session_expired", sessionExpired);
        fragment.setArguments(args);
        return fragment;
    }

    private void showAlreadyLoggedInDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(R.string.You_are_already_logged_in)
                .setMessage(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account)
                .setPositiveButton(R.string.Log_Out, (dialog, which) -> {
                    if (loginPresenter != null) {
                        mIsAccountSwitched = false;
                        loginPresenter.logoutAndSwitch(getPortalDomain(),
                                new AccountSwitchListener(this));
                    }
                }).setNegativeButton(R.string.Cancel, null);
        AlertDialog dialog1 = builder.show();
        // On Android 10 and later the system's force-dark recoloring is turned off for the Cancel
        // button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog1.getButton(DialogInterface.BUTTON_NEGATIVE).setForceDarkAllowed(false);
        }
    }

    @Override
    public void loginWithCredentials(String loginId, String password, int type) {
        // Single-account mode uses the base flow unchanged. When offline, the helper receives a
        // lambda that repeats this call with the same arguments, and this call returns.
        if (!MeetSdk.isMultiAccountEnabled()) {
            Log.d(TAG, "authSuccess: no accounts, use legacy login flow.");
            super.loginWithCredentials(loginId, password, type);
            return;
        }
        if (!CommonHelper.checkNetworkWithRetry(getContext(), () -> loginWithCredentials(loginId, password, type)))
            return;
        ssoLoginInProgress = true;
        // Type 300 calls login with its last flag true. Type 100 and any unknown type call it with
        // false. Type 200 treats loginId as the user id and password as the token, and its null
        // domain is replaced by getPortalDomain in multi-account mode.
        switch (type) {
            case 100:
                accountViewModel.login(getPortalDomain(), loginId, password, false);
                break;
            case 300:
                accountViewModel.login(getPortalDomain(), loginId, password, true);
                break;
            case 200:
                loginWithToken(loginId, null, password);
                break;
            default:
                accountViewModel.login(getPortalDomain(), loginId, password, false);
                break;
        }
    }

    @Override
    public boolean handleBackPressed() {
        return super.handleBackPressed();
    }

    @Override
    public void finishLogin() {
        Activity parentActivity = getActivity();
        Log.d(TAG, "jumpToMain: mAccount={}, parentActivity={}", mAccount, parentActivity);
        // During a meeting the activity only sets RESULT_OK and finishes, with no navigation or
        // queued task.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.d(TAG, "jumpToMain: meet in progress");
            if (parentActivity != null) {
                parentActivity.setResult(Activity.RESULT_OK, null);
            }
        } else {
            mIsAccountSwitched = false;
            Intent intent = (parentActivity != null) ? parentActivity.getIntent() : null;
            Log.d(TAG, "jumpToMain: intent={}", intent);
            // Extras are checked in order next_task_intent, next_task_uri, app_link, and only the
            // first one present is queued. Each queued action accepts only a MainActivity or
            // DashboardActivity.
            if (intent != null && intent.hasExtra("next_task_intent")) {
                final Intent nextIntent = intent.getParcelableExtra("next_task_intent");
                Log.d(TAG, "jumpToMain: will execute next intent");
                ActivityQueue.getInstance().enqueue(new ActivityAction() {
                    @Override
                    public boolean accepts(Activity activity) {
                        return activity instanceof MainActivity || activity instanceof DashboardActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        Log.d(TAG, "run: activity={}, nextIntent={}", activity, nextIntent);
                        activity.startActivity(nextIntent);
                    }
                });
            } else if (intent != null && intent.hasExtra("next_task_uri")) {
                final Uri nextUri = intent.getParcelableExtra("next_task_uri");
                ActivityQueue.getInstance().enqueue(new ActivityAction() {
                    @Override
                    public boolean accepts(Activity activity) {
                        return activity instanceof MainActivity || activity instanceof DashboardActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        // The saved URI is wrapped in a scheme-handling intent with the VIEW
                        // action and no animation, built from the activity that accepted the
                        // action.
                        Intent nextIntent = MoxoSchemeActivity.createIntent(activity, nextUri, false);
                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        nextIntent.setAction(Intent.ACTION_VIEW);
                        activity.startActivity(nextIntent);
                    }
                });
            } else if (intent != null && intent.hasExtra("app_link")) {
                final Bundle bundle = intent.getBundleExtra("app_link");
                ActivityQueue.getInstance().enqueue(new ActivityAction() {
                    @Override
                    public boolean accepts(Activity activity) {
                        return activity instanceof MainActivity || activity instanceof DashboardActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        DeepLinkUtil.handleLink(bundle);
                    }
                });
            }
            if (mAccount != null) {
                // The org query is started with no callback before the loading screen opens. Both
                // branches fall back to the application context when the fragment is detached.
                mAccount.queryOrgByAccount(null);
                LoadingActivity.start(parentActivity != null ? parentActivity : AppResources.getAppContext(), mAccount);
            } else {
                MepClientInternal.showHome(parentActivity != null ? parentActivity : AppResources.getAppContext());
            }
        }
        // The host activity is finished on every path, meeting or not.
        if (parentActivity != null) {
            parentActivity.finish();
        }
    }

    @Override
    protected void onContinueClicked() {
        // Repeats itself after a network retry. prepareLogin runs before any account lookup.
        if (!CommonHelper.checkNetworkWithRetry(getContext(), () -> onContinueClicked()))
            return;
        if (loginPresenter != null) {
            loginPresenter.prepareLogin(getPortalDomain());
        }
        AccountEntity account = AccountManager.getInstance().findAccountByDomain(getPortalDomain());
        Log.d(TAG, "performContinue: acct={}", account);
        if (account != null) {
            // check before jump next view.
            AccountManager.getInstance().queryAccountStatusByDomain(getPortalDomain(), new Callback<AccountEntity>() {
                @Override
                public void onCompleted(AccountEntity acct) {
                    Log.d(TAG, "queryAccountStatus(), account={}, state={}",
                            acct, (acct != null) ? acct.getStatus() : null);
                    if (acct != null && acct.getStatus() == AccountEntity.LoginStatus.LOGGED_OUT) {
                        AddAccountFragment.super.checkDomainSuccess();
                    } else {
                        AddAccountFragment.super.onContinueClicked();
                    }
                }
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.d(TAG, "queryAccountStatus(), errorCode={}, errorMsg={}", errorCode, errorMsg);
                    AddAccountFragment.super.onContinueClicked();
                }
            });
        } else {
            // try to login
            super.onContinueClicked();
        }
    }

    @Override
    protected void attemptLogin() {
        // Single-account mode uses the base flow. Otherwise the keyboard is hidden only after the
        // network check passes.
        if (!MeetSdk.isMultiAccountEnabled()) {
            Log.d(TAG, "performLogin: no accounts, use legacy login flow.");
            super.attemptLogin();
            return;
        }

        if (!CommonHelper.checkNetworkWithRetry(getContext(), () -> attemptLogin()))
            return;

        CommonHelper.hideSoftKeyboard(getActivity(), getView());
        String portalId = getPortalDomain();
        boolean useSms = loginPresenter.isPhoneLoginEnabled() && emailPhoneSwitch.isEmailSelected();
        // An empty portal domain skips the check; a non-empty one must match Patterns.WEB_URL or
        // error 3000 is shown.
        if (!TextUtils.isEmpty(portalId) && !Patterns.WEB_URL.matcher(portalId).matches()) {
            showLoginError(3000, useSms);
            return;
        }
        String pwd = passwordEditText.getText().toString();
        if (useSms) {
            String phoneNumber = phoneNumberView.getE164Number();
            accountViewModel.login(portalId, phoneNumber, pwd, true);
        } else {
            String email = emailEditText.getText().toString();
            if (!TextUtils.isEmpty(email)) {
                email = email.replaceAll(" ", "");
            }
            if (!StringHelper.isValidEmail(email)) {
                showLoginError(1234, false);
                return;
            }
            accountViewModel.login(portalId, email, pwd, false);
        }
    }

    @Override
    protected void loginWithToken(String userId, String domain, String token) {
        // In multi-account mode the domain argument is ignored and the current portal domain is
        // used.
        if (!MeetSdk.isMultiAccountEnabled()) {
            super.loginWithToken(userId, domain, token);
        } else {
            accountViewModel.loginWithToken(getPortalDomain(), userId, token);
        }
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
        // Every presenter failure is shown as login error 3000; errCode and errMsg are not passed
        // on.
        super.showLoginError(3000, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // Scoped to the host activity, so the view model is shared with anything else using that
        // activity's provider and outlives a replaced fragment. This needs the fragment attached
        // at onCreate. Icepick restores what onSaveInstanceState saved.
        accountViewModel = ViewModelProviders.of(getActivity()).get(AccountViewModel.class);
        icepick.Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        icepick.Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-observing on each start makes each LiveData deliver its latest value again to the
        // observer.
        accountViewModel.getAccountData().observe(this, addAccountObserver);
        accountViewModel.getSwitchAccountData().observe(this, switchAccountObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes every observer this fragment registered on the two streams, so no result is
        // handled while stopped.
        accountViewModel.getAccountData().removeObservers(this);
        accountViewModel.getSwitchAccountData().removeObservers(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        boolean sessionExpired = (args != null) && args.getBoolean("session_expired");
        // A fingerprint prompt opens only on a session-expired launch, with a helper present and
        // credentials saved for initialDomain; this fragment receives its result.
        if (fingerprintHelper != null && sessionExpired) {
            // check whether fingerprint is enabled for domain
            boolean fingerprintEnabled = fingerprintHelper.hasSavedCredentials(initialDomain);
            if (fingerprintEnabled) {
                fingerprintHelper.authenticate(getActivity(), initialDomain, this);
            }
        }
    }

    @Override
    public void checkDomainSuccess() {
        Log.d(TAG, "checkDomainSuccess: ");
        // The dialog appears only when no initial domain was passed in and the view model already
        // holds an account for the entered domain; a pre-filled domain goes straight to the base
        // check.
        if (TextUtils.isEmpty(initialDomain) && accountViewModel.hasAccountForDomain(getPortalDomain())) {
            showAlreadyLoggedInDialog();
        } else {
            super.checkDomainSuccess();
        }
    }

    // Runs the base implementation, skipping the already-logged-in check above.
    void superCheckDomainSuccess() {
        super.checkDomainSuccess();
    }
}
