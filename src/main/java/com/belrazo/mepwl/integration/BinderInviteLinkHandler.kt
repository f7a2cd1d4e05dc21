/*
 * Routes an invite deep link for a binder to the right screen and reports the outcome through the
 * listener given at construction. On tablets the URI host picks a stored account. With none, the
 * link opens in the host or app-link screen. With one that is not the current user, joinEntity
 * switches sessions and its callbacks choose the next screen. On phones only a logged-out user is
 * sent to the app-link screen, and isReady returns true, so start runs with no query checks.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri
import app.link.DeepLinkUtil
import app.link.base.LinkHandler
import com.belrazo.binder.ui.util.ActivityTracker
import com.belrazo.mepsdk.MeetSdk
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.util.MepUiUtil

class BinderInviteLinkHandler(uri: Uri, private val mCallback: LinkHandler.Listener) : LinkHandler(uri) {

    override fun start() {
        if (DeepLinkUtil.isTablet()) {
            val account = AccountManager.getInstance().findAccountByDomain(mUri.host)
            if (account == null) {
                val hasBinders = DeepLinkUtil.hasBinders()
                if (hasBinders) {
                    MoxoSchemeActivity.openLinkHost(mUri, false)
                } else {
                    MoxoSchemeActivity.openAppLink(mUri)
                }
                mCallback.onFinish()
            } else {
                if (DeepLinkUtil.isCurrentUserId(mUri.host!!)) {
                    mCallback.onFinish()
                    return
                }
                // With no foreground activity the method returns without calling the listener, so
                // neither finish nor start is reported.
                val at = ActivityTracker.getInstance().currentActivity ?: return
                DeepLinkUtil.joinEntity(at, account, object : DeepLinkUtil.SessionCallback() {
                    override fun onConflict() {
                        DeepLinkUtil.confirmLeave(account, DialogInterface.OnClickListener { _, which ->
                            if (which == DialogInterface.BUTTON_NEUTRAL) {
                                MoxoSchemeActivity.openLinkHost(mUri, false)
                            }
                            mCallback.onFinish()
                        })

                    }

                    override fun onTimeout() {
                        MepUiUtil.hideSessionTimeout()
                        DeepLinkUtil.showSessionExpired(account, DialogInterface.OnClickListener { _, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                MoxoSchemeActivity.openLinkHost(mUri, true)
                            }
                            mCallback.onFinish()
                        })
                    }

                    override fun onCancel() {
                        mCallback.onFinish()
                    }

                    override fun onSuccess() {
                        DeepLinkUtil.openHome(null)
                        mCallback.onFinish()
                    }

                    // A failed join reports onStart rather than onFinish, unlike the other session
                    // callbacks here.
                    override fun onFailure(errorCode: Int, errorMsg: String?) {
                        mCallback.onStart()
                    }
                })
            }
        } else {
            // The phone path calls onFinish whether or not the app-link screen was opened.
            if (!MeetSdk.isLoggedIn()) {
                MoxoSchemeActivity.openAppLink(mUri)
            }
            mCallback.onFinish()
        }
    }

    override fun isReady(): Boolean = true
}
