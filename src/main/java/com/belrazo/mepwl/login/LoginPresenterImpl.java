/*
 * Presenter for the add-account and login screen, driving an AddAccountView through domain lookup,
 * email or credential login, token login, and logout. Email and credential logins are wrapped in a
 * LoginTask or PhoneLoginTask and handed to a ConnectionHelper, which runs them once a connection
 * is available. Each task refreshes the group and then links the account, reporting through the
 * ApiCallback built here. initialize must run before those two logins, since they return silently
 * while loginHelper is null. detachView cancels the helper and clears both it and the view, so
 * callbacks that arrive later skip all UI work.
 */
package com.belrazo.mepwl.login;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.avatar.ConnectionHelper;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

public class LoginPresenterImpl extends BasePresenter<AddAccountView, String> implements AddAccountPresenter, ConnectionHelper.ConnectionListener {

    private final static String TAG = "LoginPresenterImpl";

    /**
     * Set only when a loginWithEmail lookup succeeds with a non-null group; isPhoneLoginEnabled
     * prefers it over the session's organization.
     */
    private GroupEntity domainInfo;
    /**
     * Created in initialize and cancelled and nulled in detachView; loginWithDomain and
     * loginWithCredentials do nothing while it is null.
     */
    private ConnectionHelper loginHelper;

    @Override
    public void initialize(String data) {
        // The presenter registers itself as the connection listener, so a connection lost during a
        // wait reaches onConnectionChanged.
        loginHelper = new ConnectionHelper(this, 100);
    }

    @Override
    public void loginWithDomain(String baseDomain, String email, String password, String apiUrl, boolean showProgress, boolean saveSession) {
        // Before initialize or after detach this returns without showing progress or starting
        // anything.
        if (loginHelper == null)
            return;

        if (view != null && showProgress)
            view.showProgress();

        Log.i(TAG, "login: baseDomain={}", baseDomain);
        // An empty domain leaves the SDK's current base domain in place.
        if (!TextUtils.isEmpty(baseDomain)) {
            MeetSdk.setBaseDomain(baseDomain, com.belrazo.mepwl.config.ServerConfig.get());
        }

        // Travels inside the LoginTask to the link call. Error 3000 only hides progress; any other
        // code is shown with the flag false, while loginWithCredentials passes true.
        ApiCallback<Void> cb = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted()");
                if (view != null) {
                    view.hideProgress();
                    view.completeLogin(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view == null)
                    return;

                if (errorCode == 3000) {
                    view.hideProgress();
                } else {
                    view.hideProgress();
                    view.showLoginError(errorCode, false);
                }
            }
        };

        // apiUrl is stored as the task's token, and the Void argument is null.
        LoginTask loginTask = new LoginTask(this, null, email, password,
                apiUrl, saveSession, cb);
        loginHelper.waitForConnection(loginTask, null);
    }

    @Override
    public void loginWithPhone(String baseDomain, final String user, final String phoneNumber, boolean showProgress) {
        if (view != null && showProgress)
            view.showProgress();

        Log.d(TAG, "login: baseDomain={}, user={}", baseDomain, user);
        if (!StringUtils.isEmpty(baseDomain)) {
            MeetSdk.setBaseDomain(baseDomain, com.belrazo.mepwl.config.ServerConfig.get());
        }

        MeetSdk.loginWithToken(phoneNumber, new ApiCallback<Void>() {

            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted()");
                if (view != null) {
                    view.hideProgress();
                    view.completeSwitch(user, phoneNumber);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view == null)
                    return;

                if (errorCode == 3000) {
                    view.hideProgress();
                } else if (errorCode == 6) {
                    view.hideProgress();
                    view.restartSso();
                } else {
                    view.hideProgress();
                    view.showLoginError(errorCode, false);
                }
            }
        });
    }

    @Override
    public void prepareLogin(String domain) {

        SessionManager.getInstance().getGroupManager().retrieveGroupByDomain("https://" + domain, new Callback<GroupEntity>() {

            @Override
            public void onCompleted(GroupEntity groupEntity) {
                if (groupEntity != null) {
                    String logo = groupEntity.getRectangleLogoUrl();
                    if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(logo)) {
                        if (logo.startsWith("/")) {
                            logo = String.format("https://%s%s", domain, logo);
                        } else {
                            logo = String.format("https://%s/%s", domain, logo);
                        }

                        if (view != null) {
                            view.showDomainError(logo);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) { }

        });
    }

    @Override
    public void attachView(AddAccountView view) {
        super.attachView(view);
        // Also assigns the field directly after the base call, so view is set here whatever the
        // base class does.
        this.view = view;
    }

    @Override
    public void checkAccountStatus(String domain) {
        Log.d(TAG, "checkDomain(), baseDomain={}", domain);
        if(view != null) {
            view.showProgress();
        }

        final String domainSSL = "https://" + domain;
        // Progress shown above stays on screen until loginWithEmail's callback hides it; on
        // failure the view gets both onFailure and login error 3000.
        SessionManager.getInstance().getGroupManager().readOrgByDomain(domain, new Callback<Void>() {

            @Override
            public void onCompleted(Void aVoid) {
                loginWithEmail(domain);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.onFailure(errorCode, message);
                    view.showLoginError(3000, false);
                }
            }

        });
    }

    @Override
    public void loginWithEmail(String domain) {

        // On success the group is cached and drives the login options. If the group comes back
        // null, nothing is called and the progress stays shown.
        SessionManager.getInstance().getGroupManager().retrieveGroupByDomain("https://" + domain, new Callback<GroupEntity>() {

            @Override
            public void onCompleted(GroupEntity groupEntity) {
                if (view != null && groupEntity != null) {
                    view.hideProgress();
                    domainInfo = groupEntity;
                    view.updateLoginOptions(groupEntity.isPhoneNumberSignUpEnabled(), groupEntity.canSignUpWithPhone());
                    view.checkDomainSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    // A lookup failure still completes the domain check, with both phone options
                    // turned off.
                    view.updateLoginOptions(false, false);
                    view.checkDomainSuccess();
                }
            }

        });
    }

    @Override
    public boolean isPhoneLoginEnabled() {
        // Falls back to the session's organization until a domain lookup has succeeded.
        return domainInfo != null ? domainInfo.isPhoneNumberSignUpEnabled() :
                SessionManager.getInstance().getGroupManager().getOrganization().isPhoneNumberSignUpEnabled();
    }

    @Override
    public void logoutAndSwitch(String domain, AccountManager.AccountActionCallback callback) {
        // If no account matches the domain, only a warning is logged and the callback is never
        // invoked.
        AccountEntity account = AccountManager.getInstance().findAccountByDomain(domain);
        if (account != null) {
            AccountManager.getInstance().logoutAccount(account, callback);
        } else {
            Log.w(TAG, "logout: account not found!");
        }
    }

    @Override
    public void loginWithCredentials(String baseDomain, String userName, String password, String apiUrl, boolean saveSession) {
        if (loginHelper == null)
            return;

        if (view != null)
            view.showProgress();

        Log.d(TAG, "loginWithPhoneNumber: baseDomain={}, phoneNumber={}", baseDomain, userName);
        if (!TextUtils.isEmpty(baseDomain)) {
            MeetSdk.setBaseDomain(baseDomain, com.belrazo.mepwl.config.ServerConfig.get());
        }

        ApiCallback<Void> cb = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "loginWithPhoneNumber onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.completeLogin(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "loginWithPhoneNumber onError, errorCode={}, message={}", errorCode, errorMessage);
                if (view == null)
                    return;

                if (errorCode == 3000) {
                    view.hideProgress();
                } else {
                    view.hideProgress();
                    view.showLoginError(errorCode, true);
                }
            }
        };

        // userName becomes the task's phone number, password its code, and apiUrl its token.
        PhoneLoginTask loginTask = new PhoneLoginTask(this, null, userName, password,
                apiUrl, saveSession, cb);

        loginHelper.waitForConnection(loginTask, null);
    }

    @Override
    public void detachView() {
        if (loginHelper != null) {
            // Cancels any task still waiting for a connection before dropping the helper.
            loginHelper.cancel();
            loginHelper = null;
        }
        view = null;
    }

    @Override
    public void onConnectionStarted() {
    }

    @Override
    public void onConnectionCancelled() {
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Only a drop in connection is reported, as login error 3000; regaining the connection is
        // ignored.
        if (!connected && view != null) {
            view.hideProgress();
            view.showLoginError(3000, false);
        }
    }

}
