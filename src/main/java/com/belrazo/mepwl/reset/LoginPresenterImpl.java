/*
 * Runs sign-up and login for one base domain through the login interactor, the SDK and
 * AccountManager. Entry methods record email and phoneMode in fields and start a request;
 * callbacks update the view, schedule retries on error 3000 through retryAfterDelay, or pass to
 * routeLogin after registration. routeLogin chooses a direct SDK link in performLogin, adding and
 * switching an account in signInAndSync, or a log-out prompt whose outcomes lead back to those
 * two. Callbacks check view first, because cleanup can clear it while a request is pending. The
 * cached group user answers the boolean queries.
 */
package com.belrazo.mepwl.reset;

import android.app.Activity;
import android.text.TextUtils;

import app.link.DeepLinkUtil;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.util.SafeTask;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.config.ServerConfig;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

class LoginPresenterImpl implements LoginPresenter {
    private static final String TAG = "LoginPresenterImpl";
    final private String baseDomain;
    /**
     * Serves the status, registration, verification and account-check requests; group refreshes go
     * through SessionManager and linking goes through the SDK.
     */
    private final UserInteractor loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();

    /**
     * Set by attachView and cleared only by cleanup; detachView leaves it in place, so callbacks
     * still reach a detached view until cleanup runs.
     */
    LoginView view;
    /**
     * Holds the login identifier in either mode; with phoneMode true it is a phone number, which
     * is why showDuplicateAccount receives it in the phone slot.
     */
    private String email;
    private boolean phoneMode;
    /**
     * Set only by the invite constructor; registerUser reads it, so that method needs a presenter
     * built that way.
     */
    private Contact contact;
    private String accountKey;
    /**
     * Set only by the first constructor; registerAccount sends this field, not its own region
     * parameter, to registerUser.
     */
    private String region;
    /**
     * Set only by the invite constructor and sent by registerUser.
     */
    private String inviteCode;
    /**
     * Captured at construction; initialize replaces it only when the refresh returns a non-null
     * group.
     */
    private GroupEntity user = SessionManager.getInstance().getGroupManager().getOrganization();

    /**
     * Constructor for a known email or phone; contact and inviteCode stay null.
     */
    LoginPresenterImpl(String baseDomain, String accountKey, String region, String email, boolean phoneMode) {
        this.baseDomain = baseDomain;
        this.accountKey = accountKey;
        this.region = region;
        this.email = email;
        this.phoneMode = phoneMode;
    }

    /**
     * Invite constructor; email and region stay null and phoneMode false until setEmail,
     * loginWithEmail or loginWithPhone sets them.
     */
    LoginPresenterImpl(final String baseDomain, final String inviteCode, final Contact contact, String accountKey) {
        this.baseDomain = baseDomain;
        this.inviteCode = inviteCode;
        this.contact = contact;
        this.accountKey = accountKey;
    }

    /**
     * Asks the user to log out before continuing with another account, and returns with no dialog
     * when there is no view or activity. In the account callback, a switch or another active
     * account leads to signInAndSync, no account left leads to performLogin, and an error shows
     * the error view.
     */
    private void promptLogout(final AccountEntity acc, final String email, final boolean phoneMode,
                              final String user, final String phone) {
        final Activity context = view == null ? null : view.getActivity();
        if (context == null) {
            return;
        }
        final AccountManager.AccountActionCallback callback = new AccountManager.AccountActionCallback() {
            @Override
            public void onSwitched(AccountEntity oldAcc, AccountEntity newAcc) {
                signInAndSync(email, phoneMode, user, phone);
            }

            @Override
            public void onNoAccountLeft(AccountEntity oldAcc) {
                performLogin(email, phoneMode, user, phone);
            }

            @Override
            public void onOtherAccountActive(AccountEntity activeAcc) {
                signInAndSync(email, phoneMode, user, phone);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view == null) {
                    return;
                }
                view.showError();
            }
        };
        CommonHelper.showAlertDialog(context, R.string.You_Are_Already_Logged_In,
                R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account,
                R.string.Log_Out, (dialog, which) -> {
                    // With DeepLinkUtil.isTablet() true, only acc is logged out; otherwise the whole session is
                    // reset and ResetCallback continues.
                    if (DeepLinkUtil.isTablet()) {
                        AccountManager.getInstance().logoutAccount(acc, callback);
                    } else {
                        // Inside the lambda, this is the presenter, so ResetCallback receives it
                        // with the same four values.
                        MeetSdk.logoutAccount(new ResetCallback(this, email, phoneMode, user, phone));
                    }
                }, R.string.Cancel, (dialog, which) -> {
                    // Cancelling only notifies the view; no request is made.
                    if (view == null) {
                        return;
                    }
                    view.onCancelled();
                }, false);
    }

    /**
     * Sends setUserLevel in phone mode or setUserRole otherwise, both with accountKey and 1. It
     * reads email and phoneMode from the fields when it runs, so the delayed retry on 3000 uses
     * whatever values they hold when it fires.
     */
    private void submitLogin() {
        if (view != null) {
            view.showProgress();
        }
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.onSubmitSuccess();
                    if (phoneMode) {
                        view.showPhoneVerification();
                    } else {
                        view.showSignInOptions();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 3000) {
                        view.retryAfterDelay(() -> submitLogin());
                    } else if (errorCode == 413) {
                        view.showLimitReached();
                    } else {
                        view.showError();
                    }
                    // Runs after every error, including when a retry has just been scheduled, so
                    // sign-in options show while the retry waits.
                    view.showSignInOptions();
                }
            }
        };
        if (phoneMode) {
            loginInteractor.setUserLevel(baseDomain, email, accountKey, 1, callback);
        } else {
            loginInteractor.setUserRole(baseDomain, email, accountKey, 1, callback);
        }
    }

    /**
     * With feeRegistration true it calls registerUser with cc and the region field; with false it
     * calls updateProfile with accountKey and drops cc. On success routeLogin receives the region
     * parameter as its last argument. Error 3000 retries with the same arguments, while email and
     * phoneMode are read live.
     */
    private void registerAccount(final boolean feeRegistration, final String firstName,
                                 final String lastName, final String displayName, final String cc,
                                 final String phone, final String region) {
        final Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
                // Runs even when view is null, so a completed registration still goes on to
                // routing after cleanup.
                routeLogin(email, phoneMode, firstName, region);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}",
                        errorCode, errorMessage);
                if (view == null) {
                    return;
                }
                view.hideProgress();
                switch (errorCode) {
                    case 3000:
                        view.retryAfterDelay(() -> {
                            registerAccount(feeRegistration, firstName, lastName,
                                    displayName, cc, phone, region);
                        });
                        break;
                    case 2070:
                        view.showServerBusy();
                        break;
                    case 2086:
                        view.showAccountLocked();
                        break;
                    case 409:
                        // Example: phoneMode true with email holding a number gives
                        // showDuplicateAccount(null, number), and phoneMode false gives (email,
                        // null).
                        view.showDuplicateAccount(phoneMode ? null : email, phoneMode ? email : null);
                        break;
                    default:
                        view.showError();
                }
            }
        };
        if (feeRegistration) {
            loginInteractor.registerUser(baseDomain, email, phoneMode, firstName, lastName,
                    displayName, cc, this.region, phone, callback);
        } else {
            loginInteractor.updateProfile(baseDomain, email, phoneMode, firstName,
                    lastName, displayName, accountKey, phone, callback);
        }
    }

    /**
     * Adds an account for baseDomain, then switches to it. Progress stays shown across both calls
     * and is hidden only at the end or on either error. Success reports setLoggedIn(true), whereas
     * performLogin reports false.
     */
    private void signInAndSync(final String email, final boolean phoneMode, final String region, final String cc) {
        if (view != null) {
            view.showProgress();
        }
        AccountManager.getInstance().addAccountWithPhone(baseDomain, email, region, phoneMode,
                new Callback<AccountEntity>() {
                    @Override
                    public void onCompleted(AccountEntity acc) {
                        AccountManager.getInstance().switchAccount(acc, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                if (view == null) {
                                    return;
                                }
                                view.hideProgress();
                                view.setLoggedIn(true);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (view == null) {
                                    return;
                                }
                                view.hideProgress();
                                view.showError();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view == null) {
                            return;
                        }
                        view.hideProgress();
                        view.showError();
                    }
                });
    }

    /**
     * If DeepLinkUtil.isTablet() and DeepLinkUtil.hasBinders() are true: no account for baseDomain means sign in and sync, an
     * existing one means ask to log out. If DeepLinkUtil.isTablet() is true and DeepLinkUtil.hasBinders() false, log in directly. If
     * DeepLinkUtil.isTablet() is false, ask to log out only when MeetSdk.isMeetOnly().
     */
    private void routeLogin(String email, boolean phoneMode, String firstName, String lastName) {
        if (DeepLinkUtil.isTablet()) {
            AccountEntity acc = AccountManager.getInstance().findAccountByDomain(baseDomain);
            if (!DeepLinkUtil.hasBinders()) {
                performLogin(email, phoneMode, firstName, lastName);
            } else if (acc == null) {
                signInAndSync(email, phoneMode, firstName, lastName);
            } else {
                promptLogout(acc, email, phoneMode, firstName, lastName);
            }
        } else {
            if (MeetSdk.isMeetOnly()) {
                // acc is null here. The dialog's logout path uses acc only when DeepLinkUtil.isTablet() is true.
                promptLogout(null, email, phoneMode, firstName, lastName);
            } else {
                performLogin(email, phoneMode, firstName, lastName);
            }
        }
    }

    /**
     * Shows progress, points the SDK at baseDomain, then runs the link call inside a SafeTask:
     * linkWithPhoneNumber in phone mode, linkWithEmail otherwise, both with true as fourth
     * argument. Error 3000 reruns the whole method with the same arguments, base-domain step
     * included.
     */
    final void performLogin(final String email, final boolean phoneMode, final String firstName,
                            final String lastName) {
        final ApiCallback<Void> callback = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                view.setLoggedIn(false);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                switch (errorCode) {
                    case 3000:
                        view.retryAfterDelay(() -> performLogin(email, phoneMode, firstName, lastName));
                        break;
                    default:
                        view.showError();
                }
            }
        };

        if (view != null) {
            view.showProgress();
        }

        // Must come before the link call so the request goes to this presenter's domain and not to
        // one set earlier.
        MeetSdk.setBaseDomain(baseDomain, ServerConfig.get());
        new SafeTask() {
            @Override
            protected void doWork() {
                if (phoneMode) {
                    MepClientInternal.linkWithPhoneNumber(email, firstName, lastName, true, callback);
                } else {
                    MepClientInternal.linkWithEmail(email, firstName, lastName, true, callback);
                }
            }
        }.execute();
    }

    /**
     * Calls signIn in phone mode and login otherwise. A null or pending-sign-up contact opens the
     * user dialog, an existing contact switches the view to login in the current mode, and any
     * other contact reports a duplicate with the same slotting as registerAccount.
     */
    @Override
    public void checkAccount(String userKey) {
        if (view != null) {
            view.showProgress();
        }
        Callback<Contact> callback = new Callback<Contact>() {
            @Override
            public void onCompleted(Contact contact) {
                if (view != null) {
                    view.hideProgress();
                    if (contact == null) {
                        view.showUserDialog(contact);
                    } else if (contact.isExisting()) {
                        view.setPhoneLogin(phoneMode);
                    } else if (contact.isPendingSignup()) {
                        view.showUserDialog(contact);
                    } else {
                        view.showDuplicateAccount(phoneMode ? null : email, phoneMode ? email : null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    // Errors set progress to 100 for 400, 200 for 2070 and 0 for the rest; 3000
                    // also schedules a retry with the same userKey.
                    if (errorCode == 400) {
                        view.setProgress(100);
                    } else if (errorCode == 2070) {
                        view.setProgress(200);
                    } else if (errorCode == 3000) {
                        view.retryAfterDelay(() -> checkAccount(userKey));
                        view.setProgress(0);
                    } else {
                        view.showError();
                        view.setProgress(0);
                    }
                }
            }
        };
        if (phoneMode) {
            loginInteractor.signIn(baseDomain, email, userKey, callback);
        } else {
            loginInteractor.login(baseDomain, email, userKey, callback);
        }
    }

    @Override
    public void attachView(LoginView v) {
        view = v;
    }

    /**
     * Does nothing; cleanup is what clears view.
     */
    @Override
    public void detachView() {
    }

    /**
     * All five group queries here (isUnrestricted, hasPendingInvite, hasActiveSubscription,
     * hasCompletedProfile, getUserName) read user, so before initialize's refresh completes they
     * answer for the construction-time organization.
     */
    @Override
    public boolean isUnrestricted() {
        return !user.isDisableEditingClientName();
    }

    /**
     * Finishes an invite sign-up from contact; when its email is empty, its phone number becomes
     * the login account. Example: contact email empty and a phone number set give loginAccount
     * equal to that number, and routeLogin runs with phone mode true. The phoneMode field is not
     * changed.
     */
    @Override
    public void registerUser(String firstName, String lastName, String displayName, String countryCode, String phoneNumber) {
        String email = contact.getEmail();
        String region = contact.getPhoneNumber();
        boolean phoneProcess = TextUtils.isEmpty(email);
        String loginAccount = phoneProcess ? region : email;
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
                // Runs even with no view; the phoneNumber parameter, not the contact's number,
                // becomes routeLogin's last argument.
                routeLogin(loginAccount, phoneProcess, firstName, phoneNumber);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}",
                        errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 3000) {
                        view.retryAfterDelay(() -> registerUser(firstName, lastName, displayName, countryCode, phoneNumber));
                    } else if (errorCode == 2070) {
                        view.showServerBusy();
                    } else if (errorCode == 409) {
                        // Reports both the contact's email and number, rather than one slot chosen
                        // by mode.
                        view.showDuplicateAccount(email, region);
                    } else {
                        view.showError();
                    }
                }
            }
        };
        if (view != null) {
            view.showProgress();
        }
        loginInteractor.updateUserInfo(baseDomain, email, region, firstName, inviteCode,
                lastName, displayName, countryCode, null, callback);
    }

    @Override
    public void loginWithEmail(String email) {
        // The fields must be set first because submitLogin reads them instead of taking arguments.
        phoneMode = false;
        this.email = email;
        submitLogin();
    }

    @Override
    public boolean hasPendingInvite() {
        return user.isPhoneNumberSignUpEnabled();
    }

    @Override
    public boolean hasActiveSubscription() {
        return user.canSignUpWithPhone();
    }

    @Override
    public void fetchBinderInfo(String code) {
        // Only a non-null result reaches the view; errors are dropped.
        loginInteractor.getUserStatus(code, new Callback<JsonData>() {
            @Override
            public void onCompleted(JsonData jsonData) {
                if (jsonData != null) {
                    if (view != null) {
                        view.showBinder(jsonData);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    @Override
    public void initialize(Void data) {
        Callback<GroupEntity> callback = new Callback<GroupEntity>() {
            @Override
            public void onCompleted(GroupEntity group) {
                if (group != null) {
                    user = group;
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        };
        // TextUtils.isEmpty treats null as empty, so a missing domain refreshes the current group;
        // otherwise the group is fetched by domain. Errors leave user unchanged.
        if (TextUtils.isEmpty(baseDomain)) {
            SessionManager.getInstance().getGroupManager().refreshGroup(callback);
        } else {
            SessionManager.getInstance().getGroupManager().retrieveGroupByDomain(baseDomain, callback);
        }
    }

    @Override
    public boolean hasCompletedProfile() {
        return user.isIgnoreEmailVerification();
    }

    @Override
    public void cleanup() {
        // Afterwards pending callbacks skip all view updates, but routeLogin after a successful
        // registration still runs because it sits outside the view check.
        view = null;
    }

    @Override
    public boolean isPhoneLogin() {
        return phoneMode;
    }

    @Override
    public void setEmail(String email) {
        // Also forces email mode, so a later submitLogin or retryVerification uses setUserRole.
        this.email = email;
        phoneMode = false;
    }

    @Override
    public void joinWithInvite(String phone, String lastName, String displayName, String firstName, String region) {
        if (view != null) {
            view.showProgress();
        }
        // Takes the update-profile path, which does not use cc, so null is passed for it.
        registerAccount(false, firstName, lastName, displayName, null, phone, region);
    }

    @Override
    public String getUserName() {
        return user.getOrgBrandName();
    }

    @Override
    public void loginWithPhone(String email) {
        // Same as loginWithEmail but with phone mode, so submitLogin uses setUserLevel.
        phoneMode = true;
        this.email = email;
        submitLogin();
    }

    @Override
    public void registerWithInvite(String phone, String lastName, String displayName,
                                   String countryCode, String firstName, String region) {
        if (view != null) {
            view.showProgress();
        }
        // Takes the full registration path; countryCode is forwarded as cc.
        registerAccount(true, firstName, lastName, displayName, countryCode, phone, region);
    }

    /**
     * Sends the same level or role request as submitLogin, but success closes the verification
     * dialog and shows phone or email verification by mode. Every error closes the dialog and
     * shows sign-in options, even when a retry is scheduled.
     */
    @Override
    public void retryVerification() {
        if (view != null) {
            view.showProgress();
        }
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.hideVerificationDialog();
                    if (phoneMode) {
                        view.showPhoneVerification();
                    } else {
                        view.showVerifyEmail();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 3000) {
                        view.retryAfterDelay(() -> retryVerification());
                    } else {
                        view.showError();
                    }
                    view.hideVerificationDialog();
                    view.showSignInOptions();
                }
            }
        };
        if (phoneMode) {
            loginInteractor.setUserLevel(baseDomain, email, accountKey, 1, callback);
        } else {
            loginInteractor.setUserRole(baseDomain, email, accountKey, 1, callback);
        }
    }
}
