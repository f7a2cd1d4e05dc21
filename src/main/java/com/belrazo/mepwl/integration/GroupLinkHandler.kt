/*
 * Handles group signup and connect links, read from the action, rm, token and email query
 * parameters. They end in onboarding, an already-logged-in dialog, a joined chat or a
 * cancellation. start checks isReady. A signup link first fetches the invitee with
 * queryGroupByToken, then resolveGroupMember looks up the member named by rm; a connect link goes
 * straight to that lookup with no invitee. The member result goes to handleSignupLink or
 * handleConnectLink, which check login state and identity, and openChat joins through
 * InviteLinkHandler.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri
import app.link.base.LinkHandler
import com.belrazo.binder.model.entity.Contact
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.OrgMemberInteractor
import com.belrazo.isdk.util.StringUtils
import com.belrazo.mepsdk.MeetSdk
import com.belrazo.mepsdk.util.InviteLinkHandler
import com.belrazo.util.Log

class GroupLinkHandler(uri: Uri, private val mCallback: GroupLinkCallback) : LinkHandler(uri) {

    /**
     * Extends the link listener with onChatReady, which receives the chat id once the invite is
     * joined.
     */
    interface GroupLinkCallback : LinkHandler.Listener {
        fun onChatReady(chatId: String)
    }

    private fun openChat(inviteId: String) {
        // rm is passed as the invite id; a self-invite finishes, a failure reports onStart, and
        // progress events are relayed to the callback.
        InviteLinkHandler.handleInvite(inviteId, object : InviteLinkHandler.LinkCallback {
            override fun onJoinSucceeded(chatId: String) {
                mCallback.onChatReady(chatId)
            }

            override fun onSelfInvite() {
                mCallback.onFinish()
            }

            override fun onFailed(code: Int) {
                mCallback.onStart()
            }

            override fun hideProgress() {
                mCallback.hideProgress()
            }

            override fun showProgress() {
                mCallback.showProgress()
            }
        })
    }

    private fun handleConnectLink(member: Contact?) {
        val groupClientId = mUri.getQueryParameter("rm")
        val email = mUri.getQueryParameter("email")
        // A logged-out user goes to onboarding with the link's email and rm but no user id.
        if (!MeetSdk.isLoggedIn()) {
            MoxoSchemeActivity.openOnBoardingWithAppLink(mUri.host!!, email, null, groupClientId)
            mCallback.onFinish()
        } else {
            val currentUser = MyProfileInteractorImpl.getInstance().currentUser
            if (email != currentUser.email) {
                MoxoSchemeActivity.showAlreadyLoggedInDialog(DialogInterface.OnClickListener { _, _ -> mCallback.onFinish() })
            } else if (member == null || member.isMyself) {
                mCallback.onFinish()
            } else {
                openChat(groupClientId!!)
            }
        }
    }

    private fun handleSignupLink(invitee: Contact, member: Contact) {
        val groupClientId = mUri.getQueryParameter("rm")
        val token = mUri.getQueryParameter("token")
        if (!MeetSdk.isLoggedIn()) {
            // A pending-signup invitee onboards with the link token; others onboard with their
            // known email and user id.
            if (invitee.isPendingSignup()) {
                MoxoSchemeActivity.openOnBoarding(mUri.host!!, token!!, invitee, groupClientId)
            } else {
                MoxoSchemeActivity.openOnBoardingWithAppLink(mUri.host!!, invitee.email, invitee.userId, groupClientId)
            }
            mCallback.onFinish()
        } else if (!invitee.isMyself) {
            MoxoSchemeActivity.showAlreadyLoggedInDialog(DialogInterface.OnClickListener { _, _ -> mCallback.onFinish() })
        } else if (member.isMyself) {
            mCallback.onFinish()
        } else {
            openChat(groupClientId!!)
        }
    }

    private fun fetchGroupByToken() {
        val token = mUri.getQueryParameter("token")
        mCallback.showProgress()
        MyProfileInteractorImpl.queryGroupByToken(mUri.host, token!!, object : Callback<Contact> {
            override fun onCompleted(result: Contact?) {
                mCallback.hideProgress()
                // A null or invalid contact, like a query error, shows the app-link dialog and
                // finishes.
                if (result != null && !result.isInvalid()) {
                    resolveGroupMember(result)
                } else {
                    MoxoSchemeActivity.openApplinkDialog()
                    mCallback.onFinish()
                }
            }

            override fun onError(errorCode: Int, message: String) {
                mCallback.hideProgress()
                MoxoSchemeActivity.openApplinkDialog()
                mCallback.onFinish()
            }
        })
    }

    private fun resolveGroupMember(contact: Contact?) {
        mCallback.showProgress()
        val groupClientId = mUri.getQueryParameter("rm")
        // Captured before the async lookup; a non-null contact marks a signup link and selects
        // handleSignupLink.
        val hasContact = contact != null
        OrgMemberInteractor().getPersonByContact(mUri.host, groupClientId!!, object : Callback<Contact> {
            override fun onCompleted(member: Contact?) {
                mCallback.hideProgress()
                when {
                    member == null -> mCallback.onCancelled()
                    // Members who are client users are cancelled, so only other members reach the
                    // signup or connect handlers.
                    member.isClientUser() -> {
                        Log.d(TAG, "handleLink failed, client link/QR code is NOT supported!")
                        mCallback.onCancelled()
                    }
                    hasContact -> handleSignupLink(contact!!, member)
                    else ->
                        handleConnectLink(member)
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.i(TAG, "handleLink failed, retrieve group member error[code={}, msg={}]", errorCode, message)
                mCallback.hideProgress()
                mCallback.onCancelled()
            }
        })
    }

    override fun start() {
        // isReady guarantees rm, plus token for signup, which the later !! assertions rely on.
        if (isReady()) {
            if (isSignupLink(mUri)) {
                fetchGroupByToken()
            } else {
                resolveGroupMember(null)
            }
        } else {
            mCallback.onCancelled()
        }
    }

    override fun isReady(): Boolean {
            val action = mUri.getQueryParameter("action")
            val groupClientId = mUri.getQueryParameter("rm")
            // For example ?action=connect&rm=g&email=e returns true, while action=signup without a
            // token returns false, as does any other action.
            when (action) {
                null ->
                    return false
                "signup" -> {
                    val token = mUri.getQueryParameter("token")
                    return !StringUtils.isEmpty(groupClientId) && !StringUtils.isEmpty(token)
                }
                "connect" -> {
                    val email = mUri.getQueryParameter("email")
                    return !StringUtils.isEmpty(groupClientId) && !StringUtils.isEmpty(email)
                }
                else -> return false
            }
        }

    companion object GroupLinkHelper {

        private val TAG = GroupLinkHandler::class.java.simpleName

        fun isSignupLink(uri: Uri): Boolean {
            val action = uri.getQueryParameter("action")
            return "signup" == action
        }
    }
}
