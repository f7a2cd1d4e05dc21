/*
 * Presents the unlocking screen's login options on top of a ConnectionHelper that initialize
 * creates and that also loads the org once its wait resolves. Credential and phone logins wait on
 * that helper before calling MepClientInternal, while token login calls MeetSdk directly. Each of
 * the three first sets the base domain when a non-empty one is given. Results reach the view
 * through hideProgress, a completion call or showLoginError, each behind a null check on view. The
 * presenter is also the helper's listener, so a dropped connection ends any shown progress with a
 * login error.
 */
package com.belrazo.mepwl.onboarding.unlock;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.avatar.ConnectionHelper;
import com.belrazo.mepsdk.domain.ResultHandler;
import com.belrazo.mepwl.config.ServerConfig;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

public class UnlockingPresenterImpl extends BasePresenter<UnlockingView, String>
        implements UnlockingPresenter, ConnectionHelper.ConnectionListener {
    private static final String TAG = "UnlockingPresenterImpl";
    /**
     * Created in initialize, which the fragment calls in onCreate.
     */
    private ConnectionHelper unlockTask;

    @Override
    public void initialize(final String foo) {
        // Passing this presenter as listener routes connection changes to onConnectionChanged
        // below; once the wait resolves, the org is loaded with no callback, so its result is not
        // shown here.
        unlockTask = new ConnectionHelper(this, 10);
        if (unlockTask != null) {
            unlockTask.waitForConnection(new ResultHandler<String, Void>(null) {
                @Override
                public void onResult(String ret) {
                    MyProfileInteractorImpl.getInstance().loadOrg(null, null);
                }
            }, null);
        }
    }

    @Override
    public void loginWithAccessToken(final String domain, final String userId, String accessToken, final boolean force) {
        Log.d(TAG, "login: baserDomain={}, user={}", domain, userId);
        // Progress appears only when force is true, yet both callbacks call hideProgress whatever
        // force was.
        if (view != null && force) {
            view.showProgress();
        }
        // The base domain must be set before the login call so the request goes to it. When
        // StringUtils.isEmpty(domain) is true, the domain set earlier is kept.
        if (!StringUtils.isEmpty(domain)) {
            MeetSdk.setBaseDomain(domain, ServerConfig.get());
        }
        // No connection wait is made on this path, unlike the other two logins; on success the
        // view receives the same userId and accessToken to complete the switch.
        MeetSdk.loginWithToken(accessToken, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.completeSwitch(userId, accessToken);

                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}",
                        errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    // Error 6 restarts SSO from the saved URL instead of showing an error message.
                    if (errorCode == 6) {
                        view.restartSso();
                    } else {
                        view.showLoginError(errorCode, false);
                    }
                }
            }
        });
    }

    @Override
    public void loginWithCredentials(final String domain, final String email, final String password,
                                     final String region, final boolean force, final boolean isJoin) {
        if (view != null && force) {
            view.showProgress();
        }
        Log.i(TAG, "login: baseDomain={}", domain);
        if (!StringUtils.isEmpty(domain)) {
            MeetSdk.setBaseDomain(domain, ServerConfig.get());
        }
        // Precondition: initialize has run. Otherwise a progress indicator shown above is never
        // hidden.
        if (unlockTask != null) {
            // The link call is issued only from the helper's handler, so it runs after the wait
            // resolves; isJoin is forwarded, force is not.
            unlockTask.waitForConnection(new ResultHandler<String, Void>(null) {
                @Override
                public void onResult(String foo) {
                    MepClientInternal.linkWithEmail(email, password, region, isJoin, new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            Log.i(TAG, "onCompleted()");
                            if (view != null) {
                                view.hideProgress();
                                view.completeLogin(true);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                            if (view != null) {
                                view.hideProgress();
                                // Error 6 only hides progress and shows nothing; any other code
                                // shows the login error with false, whereas the phone path passes
                                // true.
                                if (errorCode != 6) {
                                    view.showLoginError(errorCode, false);
                                }
                            }
                        }
                    });
                }
            }, null);
        }
    }

    @Override
    public void loginWithPhoneNumber(final String domain, final String phoneNumber,
                                     final String region, final String mobileCode, final boolean force) {
        // Unlike the other two logins, progress is shown whatever force is, and force is instead
        // passed on to linkWithPhoneNumber.
        if (view != null) {
            view.showProgress();
        }
        Log.i(TAG, "loginWithPhoneNumber: baseDomain={}, phoneNumber", domain, phoneNumber);
        if (!StringUtils.isEmpty(domain)) {
            MeetSdk.setBaseDomain(domain, ServerConfig.get());
        }
        if (unlockTask != null) {
            unlockTask.waitForConnection(new ResultHandler<String, Void>(null) {
                @Override
                public void onResult(String foo) {
                    MepClientInternal.linkWithPhoneNumber(phoneNumber, region, mobileCode, force, new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            Log.i(TAG, "loginWithPhoneNumber onCompleted");
                            if (view != null) {
                                view.hideProgress();
                                view.completeLogin(true);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "loginWithPhoneNumber onError, errorCode={}, message={}", errorCode, message);
                            if (view != null) {
                                view.hideProgress();
                                if (errorCode != 6) {
                                    view.showLoginError(errorCode, true);
                                }
                            }
                        }
                    });
                }
            }, null);
        }
    }

    @Override
    public void fetchOrgId() {
        // Branding is reset before the org loads; only a non-null group reaches the view, and
        // errors are only logged.
        BrandingManager.getInstance().reset();
        MyProfileInteractorImpl.getInstance().loadOrg(null, new Callback<GroupEntity>() {
            @Override
            public void onCompleted(GroupEntity group) {
                if (group != null) {
                    if (view != null) {
                        view.showOrgId(group.getId());
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchMockOrgId(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void attachView(UnlockingView view) {
        super.attachView(view);
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void onConnectionStarted() {

    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // A connected value of true is ignored; a drop hides progress and reports error 3000
        // through the normal login-error path.
        if (!connected) {
            if (view != null) {
                view.hideProgress();
                view.showLoginError(3000, false);
            }
        }
    }

    @Override
    public void onConnectionCancelled() {

    }
}
