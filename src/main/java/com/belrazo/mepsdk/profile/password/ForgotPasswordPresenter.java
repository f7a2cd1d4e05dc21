/*
 * Presenter for the forgot-password screen. It reads the reset and verification flags from the
 * current session settings and returns the current user. It also asks the login interactor to send
 * a verification code, reporting progress, the destination and any error code back to the attached
 * view. Both interactors are fetched only in attachView, so attachView must run before
 * fetchVerificationCode or getUser.
 */
package com.belrazo.mepsdk.profile.password;

import android.text.TextUtils;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.core.SessionManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class ForgotPasswordPresenter
        extends BasePresenter<ForgotPasswordView, Void>
        implements ForgotPasswordContract {

    private static final String TAG = "ForgotPasswordPresenter";

    private UserInteractor loginInteractor;
    private MyProfileInteractor userInteractor;

    @Override
    public boolean canResetPassword() {
        // Read from the session on every call, so the result follows the current session's
        // settings rather than a value cached at attach time.
        return SessionManager.getInstance().getSession().getSettings().isResetAllowed();
    }

    @Override
    public boolean isAccountVerified() {
        return SessionManager.getInstance().getSession().getSettings().isVerified();
    }

    /**
     * Requests a verification code for the email, or for the phone number when no email is given.
     */
    @Override
    public void fetchVerificationCode(final String email, final String phoneNum) {
        Log.d(TAG, "fetchVerificationCode() email={}, phoneNum={}", email, phoneNum);

        if (view != null) {
            view.showProgress();
        }

        // Phone is used only when email is empty and a phone number is given; with both empty the
        // email branch runs with the empty email. For example, email="" and phoneNum="555" gives
        // sendByPhone=true.
        final boolean sendByPhone = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNum);

        Callback<Void> cb = new Callback<Void>() {

            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "fetchVerificationCode() onCompleted");
                if (view != null) {
                    view.hideProgress();
                    // Passes back the destination chosen above together with the phone flag.
                    view.showVerificationCodeSent(sendByPhone ? phoneNum : email, sendByPhone);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "fetchVerificationCode() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode);
                }
            }
        };
        // Both branches share one callback, so completion and errors are handled the same way
        // whichever destination was chosen.
        if (sendByPhone) {
            loginInteractor.setUserLevel(null, phoneNum, null, 2, cb);
        } else {
            loginInteractor.setUserRole(null, email, null, 2, cb);
        }
    }

    @Override
    public OrgMember getUser() {
        return userInteractor.getCurrentUser();
    }

    @Override
    public void attachView(ForgotPasswordView view) {
        super.attachView(view);
        userInteractor = MyProfileInteractorImpl.getInstance();
        loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();
    }

    @Override
    public void onResult(Void result) {

    }

    @Override
    protected void showProgress() {
        super.showProgress();
    }
}
