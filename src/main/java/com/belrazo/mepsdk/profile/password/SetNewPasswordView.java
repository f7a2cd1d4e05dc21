/*
 * Callbacks the set-new-password presenter uses for loaded rules, success, and separate error
 * paths for token and code resets.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.isdk.json.JsonData;

public interface SetNewPasswordView extends BaseView {

    void showPasswordRules(JsonData data);

    void showResetError(int errorCode, String errorMsg);

    void showResetCodeError(int errorCode, String errorMsg);

    void onPasswordReset();
}
