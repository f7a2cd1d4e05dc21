/*
 * Presenter behind the set-new-password screen; it gets the login interactor in attachView, so
 * that call must come before any other. It loads password rules through getUserStatus. It resets a
 * password through verifyCode for a token or through updateAccount for an account and code. Each
 * reset shows progress and hides it on either outcome. Success goes to onPasswordReset and failure
 * to the error method for that kind of reset, and the view is skipped when none is attached.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class SetNewPasswordPresenterImpl extends BasePresenter<SetNewPasswordView, Void> implements SetNewPasswordPresenter {

    private static final String TAG = "SetNewPasswordPresenter";

    private UserInteractor interactor;

    @Override
    public void attachView(SetNewPasswordView view) {
        super.attachView(view);
        interactor = InteractorFactory.getInstance().makeLoginInteractor();
    }

    @Override
    public void loadPasswordRules(String domain) {
        // Rule loading is best effort: errors are dropped and a null result is ignored, leaving
        // the password view without rules.
        interactor.getUserStatus(domain, new Callback<JsonData>() {
            @Override
            public void onCompleted(JsonData data) {
                if (data != null && view != null) {
                    view.showPasswordRules(data);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    @Override
    public void onResult(Void result) {

    }

    @Override
    public void resetPasswordWithToken(String domain, String token, String password) {
        // Logs a fixed mask instead of the token, so the reset token stays out of the log output.
        Log.d(TAG, "resetPassword() token={}", "***");

        // With no view attached the request is still sent; only the progress display is skipped.
        if (view != null) {
            view.showProgress();
        }

        interactor.verifyCode(domain, token, password, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "resetPassword onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.onPasswordReset();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "resetPassword onError, errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    // Token failures go to showResetError, which sends link errors such as 401 or
                    // 404 to the invalid-link screen.
                    view.showResetError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void resetPasswordWithCode(String domain, String account, boolean isPhoneNum, String verificationCode, String newPassword) {
        // The verification code is masked, while account and isPhoneNum are logged as given.
        Log.d(TAG, "resetPassword(), account={}, isPhoneNum={}, verificationCode={},", account, isPhoneNum, "***");

        if (view != null) {
            view.showProgress();
        }
        interactor.updateAccount(domain, account, isPhoneNum, verificationCode, newPassword, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "resetPassword onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.onPasswordReset();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "resetPassword onError, errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    // Code failures use the separate showResetCodeError, so codes such as 2070 get
                    // their own handling.
                    view.showResetCodeError(errorCode, errorMsg);
                }
            }
        });
    }
}
