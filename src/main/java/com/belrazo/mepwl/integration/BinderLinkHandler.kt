/*
 * Opens a transaction's detail screen from a deep link with id and transaction_id query
 * parameters, or falls back to the app or a session switch when the link's account is not the
 * active one. start rejects links missing either parameter. joinBinder then asks
 * TransactionProcessor whether the transaction is assigned before opening it. openApp covers no
 * matching account or a logged-out phone, and handleUnjoined covers a stored account that is not
 * the current user. Outcomes reach the listener as onFinish, onCancelled or onStart.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import app.link.DeepLinkUtil
import app.link.base.LinkHandler
import com.belrazo.binder.ui.util.ActivityTracker
import com.belrazo.binder.model.entity.AccountEntity
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.flow.transaction.detail.TransactionProcessor
import com.belrazo.mepsdk.MeetSdk
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.util.MepUiUtil
import com.belrazo.util.Log

class BinderLinkHandler(uri: Uri, private val mCallback: LinkHandler.Listener) : LinkHandler(uri) {

    override fun start() {
        Log.d(TAG, "handleLink...")
        val id = mUri.getQueryParameter("id")
        val transactionId = mUri.getQueryParameter("transaction_id")
        // TextUtils.isEmpty treats null and "" alike, so a link missing either parameter is
        // cancelled before any account lookup, and the later !! assertions hold.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(transactionId)) {
            mCallback.onCancelled()
            return
        }
        if (DeepLinkUtil.isTablet()) {
            val account = AccountManager.getInstance().findAccountByDomain(mUri.host)
            if (account == null) {
                openApp()
            } else {
                // If the host matches the current user's id the transaction opens directly;
                // otherwise the stored account must be joined first.
                if (DeepLinkUtil.isCurrentUserId(mUri.host!!)) {
                    joinBinder(id!!, transactionId!!)
                } else {
                    handleUnjoined(account)
                }
            }
        } else {
            if (MeetSdk.isLoggedIn()) {
                joinBinder(id!!, transactionId!!)
            } else {
                openApp()
            }
        }

    }

    /**
     * Needs action=view plus non-empty id and transaction_id; for example ?action=view&id=a
     * returns false because transaction_id is missing.
     */
    override fun isReady(): Boolean {
            val isView = "view" == mUri.getQueryParameter("action")
            if (!isView) {
                return false
            }
            return !(TextUtils.isEmpty(mUri.getQueryParameter("id")) || TextUtils.isEmpty(mUri.getQueryParameter("transaction_id")))
        }

    private fun joinBinder(clientId: String, transactionId: String) {
        mCallback.showProgress()
        TransactionProcessor.checkTransactionAssigned(clientId, transactionId, object : Callback<Boolean> {
            override fun onCompleted(result: Boolean) {
                mCallback.hideProgress()
                // true means the transaction is assigned, so its detail opens; false cancels
                // without opening anything.
                if (result) {
                    MoxoSchemeActivity.openTransactionDetail(clientId, transactionId)
                    mCallback.onFinish()
                } else {
                    mCallback.onCancelled()
                }
            }

            // hideProgress is called on both completion and error, pairing it with the
            // showProgress made before the check.
            override fun onError(errorCode: Int, message: String) {
                mCallback.hideProgress()
                mCallback.onStart()
            }
        })
    }

    private fun openApp() {
        // On a tablet, start reaches openApp only when no account matches, and the link host is
        // chosen when binders exist, else the app-link screen; phones get the app-link screen.
        if (DeepLinkUtil.isTablet()) {
            val hasBinders = DeepLinkUtil.hasBinders()
            if (hasBinders) {
                MoxoSchemeActivity.openLinkHost(mUri, false)
            } else {
                MoxoSchemeActivity.openAppLink(mUri)
            }
        } else {
            MoxoSchemeActivity.openAppLink(mUri)
        }
        mCallback.onFinish()
    }

    private fun handleUnjoined(account: AccountEntity) {
        // With no foreground activity nothing happens and the listener receives no callback.
        val at = ActivityTracker.getInstance().currentActivity
        if (at != null) {
            DeepLinkUtil.joinEntity(at, account, object : DeepLinkUtil.SessionCallback() {
                override fun onConflict() {
                    DeepLinkUtil.confirmLeave(account, DialogInterface.OnClickListener { dialog, which ->
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            MoxoSchemeActivity.openLinkHost(mUri, false)
                        }
                        mCallback.onFinish()
                    })
                }

                override fun onTimeout() {
                    MepUiUtil.hideSessionTimeout()
                    DeepLinkUtil.showSessionExpired(account, DialogInterface.OnClickListener { dialog, which ->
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
                    // hand the link on to the registered listener
                    val listener = MepClientInternal.getUriListener()
                    listener?.onResult(mUri)
                    mCallback.onFinish()
                }

                override fun onFailure(errorCode: Int, errorMsg: String?) {
                    mCallback.onStart()
                }
            })
        }
    }

    companion object {
        private val TAG = BinderLinkHandler::class.java.simpleName
    }
}
