/*
 * Screen callbacks the presenter drives: input mode, error reporting, and moving on once a reset
 * was requested.
 */
package com.belrazo.mepwl.password;

import com.belrazo.binder.core.mvp.BaseView;

interface ForgotPasswordView extends BaseView {
    void updateInputMode(boolean switchAvailable, boolean selectEmailInput);

    void showError(int errCode, String errMessage);

    void onResetRequested(String domain, String account, boolean isPhoneNumber);
}
