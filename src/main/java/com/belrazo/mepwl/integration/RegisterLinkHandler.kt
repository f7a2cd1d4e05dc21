/*
 * Handles a registration deep link whose query has action equal to "register" and a non-empty
 * token. start shows progress, retrieves the group for the link host and, only after that
 * succeeds, queries the member for the token. MemberCallback sends a missing or deleted member to
 * the app-link dialog and a pending member to onboarding with the token. An active member is
 * checked against stored accounts or the logged-in session. Dialog listeners and account callbacks
 * carry out the later steps. Most paths end in the listener's onFinish, while some failures call
 * onStart instead.
 */
package com.belrazo.mepwl.integration

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import app.link.base.LinkHandler
import app.link.DeepLinkUtil
import com.belrazo.binder.ui.util.ActivityTracker
import com.belrazo.binder.model.entity.AccountEntity
import com.belrazo.binder.model.entity.Contact
import com.belrazo.binder.model.entity.GroupEntity
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.core.GroupManager
import com.belrazo.core.SessionManager
import com.belrazo.mepsdk.MeetSdk
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.sdk.common.ApiCallback

class RegisterLinkHandler(uri: Uri, private val mCallback: LinkHandler.Listener) : LinkHandler(uri) {

    override fun isReady(): Boolean {
        val action: String? = mUri.getQueryParameter("action")
        // Calling equals on the literal keeps a null action safe, since it just returns false.
        if (!"register".equals(action)) {
            return false
        }
        val token: String? = mUri.getQueryParameter("token")
        return !TextUtils.isEmpty(token)
    }

    override fun start() {
        val token: String? = mUri.getQueryParameter("token")
        val original: Uri = mUri
        val host: String? = original.getHost()
        val groupManager: GroupManager = SessionManager.getInstance().getGroupManager()
        // hideProgress is called in the group-retrieval error branch and first thing in
        // MemberCallback, so progress stays visible across both requests.
        mCallback.showProgress()
        val memberCallback = MemberCallback(host, token)
        // host!! throws for a link without a host. If the group cannot be retrieved, the member
        // query is skipped and onStart is called rather than onFinish.
        groupManager.retrieveGroup(host!!, false, object : Callback<GroupEntity> {
            override fun onCompleted(groupEntity: GroupEntity) {
                MyProfileInteractorImpl.queryGroupByToken(host, token!!, memberCallback)
            }

            override fun onError(errorCode: Int, message: String) {
                mCallback.hideProgress()
                mCallback.onStart()
            }
        })
    }

    /**
     * Keeps the link's host and token so the nested dialog listeners and callbacks can reuse them
     * after the member query returns.
     */
    private inner class MemberCallback(private val host: String?, private val token: String?) : Callback<Contact?> {
        override fun onCompleted(bizGroupMember: Contact?) {
            mCallback.hideProgress()
            // The checks run in this order: null or deleted, then not pending (active), and
            // whatever is left is pending.
            if (bizGroupMember == null || bizGroupMember.isDeleted()) {
                MoxoSchemeActivity.openApplinkDialog()
                mCallback.onFinish()
            } else if (!bizGroupMember.isPending()) {
                // On a tablet the stored account for the host is compared; otherwise the current
                // SDK login is compared.
                if (DeepLinkUtil.isTablet()) {
                    handleExistingMember(bizGroupMember)
                } else {
                    handleNewMember(bizGroupMember)
                }
            } else {
                MoxoSchemeActivity.openOnBoarding(host!!, token!!, bizGroupMember, null)
                mCallback.onFinish()
            }
        }

        override fun onError(errorCode: Int, message: String?) {
            mCallback.hideProgress()
            MoxoSchemeActivity.openApplinkDialog()
            mCallback.onFinish()
        }

        /**
         * With no stored account for the host, the member goes to the link target if any binders
         * exist and to onboarding if none do. The same user id finishes immediately when that
         * account is already current; otherwise the switch dialog is shown. A different user id
         * gets the already-logged-in dialog.
         */
        private fun handleExistingMember(bizGroupMember: Contact) {
            val binderAccount: AccountEntity? = AccountManager.getInstance().findAccountByDomain(host)
            if (binderAccount == null) {
                if (DeepLinkUtil.hasBinders()) {
                    MoxoSchemeActivity.openLinkTarget(host!!, bizGroupMember.getEmail(), bizGroupMember.getPhoneNumber(), null, false)
                } else {
                    MoxoSchemeActivity.openOnBoardingWithAppLink(host!!, bizGroupMember.getEmail(), bizGroupMember.getPhoneNumber(), null)
                }
                mCallback.onFinish()
            } else if (bizGroupMember.getUserId() == binderAccount.getUserId()) {
                if (DeepLinkUtil.isCurrentUserId(host!!)) {
                    mCallback.onFinish()
                } else {
                    // onFinish is not called here; JoinPromptCallback calls it once the join
                    // prompt resolves.
                    showSwitchDialog(binderAccount)
                }
            } else {
                MoxoSchemeActivity.showAlreadyLoggedInDialog(SwitchAccountListener(binderAccount, bizGroupMember))
            }
        }

        /**
         * If nobody is logged in, onboarding opens directly. If the logged-in user is this member,
         * the handler just finishes. Otherwise a dialog offers to log out first.
         */
        private fun handleNewMember(bizGroupMember: Contact) {
            if (!MeetSdk.isLoggedIn()) {
                MoxoSchemeActivity.openOnBoardingWithAppLink(host!!, bizGroupMember.getEmail(), bizGroupMember.getPhoneNumber(), null)
                mCallback.onFinish()
            } else {
                if (bizGroupMember.isMyself()) {
                    mCallback.onFinish()
                } else {
                    MoxoSchemeActivity.showAlreadyLoggedInDialog(InviteConfirmListener(bizGroupMember.getEmail(), bizGroupMember.getPhoneNumber()))
                }
            }
        }

        private inner class InviteConfirmListener(private val email: String?, private val phone: String?) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    MeetSdk.logoutAccount(InviteResultCallback())
                }
                // onFinish runs whatever button was pressed, so the handler finishes before logout
                // completes. Onboarding is then opened later by InviteResultCallback.
                mCallback.onFinish()
            }

            private inner class InviteResultCallback : ApiCallback<Void?> {
                override fun onCompleted(aVoid: Void?) {
                    MoxoSchemeActivity.openOnBoardingWithAppLink(host!!, email, phone, null)
                }

                /**
                 * If logout fails, no screen is opened.
                 */
                override fun onError(code: Int, errorMsg: String) {
                }
            }
        }

        private fun linkExistingAccount(account: AccountEntity, host: String, email: String?, phone: String?) {
            // The outcome of logging out the stored account picks the next screen through
            // AccountLinkListener.
            AccountManager.getInstance().logoutAccount(account, AccountLinkListener(host, email, phone))
        }

        // account dialog listener
        private inner class SwitchAccountListener(private val binderAccount: AccountEntity, private val bizGroupMember: Contact) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    linkExistingAccount(binderAccount, host!!, bizGroupMember.getEmail(), bizGroupMember.getPhoneNumber())
                }
                mCallback.onFinish()
            }
        }

        // account link callback
        private inner class AccountLinkListener(private val host: String?, private val email: String?, private val phone: String?) : AccountManager.AccountActionCallback {
            /**
             * This host field shadows MemberCallback's host, but it receives the same value.
             */
            override fun onSwitched(oldAccount: AccountEntity?, newAccount: AccountEntity?) {
                MoxoSchemeActivity.openLinkTarget(host, email, phone, null, false)
                mCallback.onFinish()
            }

            override fun onNoAccountLeft(oldAccount: AccountEntity?) {
                MoxoSchemeActivity.openOnBoardingWithAppLink(host, email, phone, null)
                mCallback.onFinish()
            }

            override fun onOtherAccountActive(oldAccount: AccountEntity?) {
                MoxoSchemeActivity.openLinkTarget(host, email, phone, null, false)
                mCallback.onFinish()
            }

            /**
             * On error, onStart is called and onFinish is not.
             */
            override fun onError(errorCode: Int, message: String?) {
                mCallback.onStart()
            }
        }
    }

    private fun showSwitchDialog(binderAccount: AccountEntity) {
        val activity: Activity? = ActivityTracker.getInstance().getCurrentActivity()
        // With no current activity, nothing is shown and the listener is never notified.
        activity?.let {
            DeepLinkUtil.joinEntity(it, binderAccount, JoinPromptCallback(binderAccount))
        }
    }

    // join entity callback
    private inner class JoinPromptCallback(private val binderAccount: AccountEntity) : DeepLinkUtil.SessionCallback() {
        /**
         * A conflict shows a leave confirmation, and a timeout shows a session-expired prompt.
         * Each routes its button choice through the listeners below.
         */
        override fun onConflict() {
            DeepLinkUtil.confirmLeave(binderAccount, NeutralChoiceListener())
        }

        override fun onTimeout() {
            DeepLinkUtil.showSessionExpired(binderAccount, PositiveChoiceListener())
        }

        override fun onSuccess() {
            DeepLinkUtil.openHome(null)
            mCallback.onFinish()
        }

        override fun onCancel() {
            mCallback.onFinish()
        }

        override fun onFailure(code: Int, message: String?) {
            mCallback.onStart()
        }

        private inner class NeutralChoiceListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Only the neutral button opens the link target; any other button just finishes.
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    MoxoSchemeActivity.openLinkTarget(binderAccount.getDomain(), binderAccount.getEmail(), binderAccount.getPhone(), null, false)
                }
                mCallback.onFinish()
            }
        }

        private inner class PositiveChoiceListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Only the positive button acts, passing true as the last argument, unlike the
                    // neutral path, which passes false.
                    MoxoSchemeActivity.openLinkTarget(binderAccount.getDomain(), binderAccount.getEmail(), binderAccount.getPhone(), null, true)
                }
                mCallback.onFinish()
            }
        }
    }
}
