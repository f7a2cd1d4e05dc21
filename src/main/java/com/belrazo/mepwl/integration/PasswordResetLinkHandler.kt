/*
 * Handles a password-reset deep link. isReady accepts the link only when its query has action
 * equal to "changepass" and a non-empty token. start looks up the user for the link host and that
 * token. It opens the set-new-password screen for a found, non-deleted member, and the
 * change-password screen when no member is found, the member is deleted or the lookup fails. Both
 * callback paths end with the listener's onFinish.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import android.text.TextUtils
import app.link.base.LinkHandler
import com.belrazo.binder.model.entity.Contact
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.UserInteractor
import com.belrazo.sdk.common.impl.InteractorFactory
import com.belrazo.util.Log

class PasswordResetLinkHandler(uri: Uri, private val mCallback: LinkHandler.Listener) : LinkHandler(uri) {

    override fun isReady(): Boolean {
        val action: String? = mUri.getQueryParameter("action")
        val token: String? = mUri.getQueryParameter("token")
        // The comparison is exact and case-sensitive. For example, "?action=changepass&token="
        // returns false because the token is empty, and "?action=ChangePass&token=x" returns false
        // too.
        return "changepass" == action && !TextUtils.isEmpty(token)
    }

    override fun start() {
        val token: String? = mUri.getQueryParameter("token")
        val loginInteractor: UserInteractor = InteractorFactory.getInstance().makeLoginInteractor()
        // token!! relies on isReady having passed, because a link without a token throws here.
        loginInteractor.findUser(mUri.getHost(), token!!, object : Callback<Contact?> {
            override fun onCompleted(bizGroupMember: Contact?) {
                Log.d(TAG, "decodeEmailToken() onCompleted, bizGroupMember={}", bizGroupMember)
                if (bizGroupMember != null && !bizGroupMember.isDeleted()) {
                    // The host is asserted non-null here only, after the lookup has already used
                    // it.
                    MoxoSchemeActivity.openSetNewPassword(mUri.getHost()!!, token)
                } else {
                    MoxoSchemeActivity.openChangePassword()
                }
                mCallback.onFinish()
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "decodeEmailToken() onError, errorCode={}, message={}", errorCode, message)
                MoxoSchemeActivity.openChangePassword()
                mCallback.onFinish()
            }
        })
    }

    companion object {
        private const val TAG = "UserLinkHandler"
    }
}
