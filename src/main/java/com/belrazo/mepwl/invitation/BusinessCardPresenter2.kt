/*
 * Loads the card's org for the domain and, when no member was passed in but a token was, looks the
 * member up by that token. The `done` flag records that the loading ended, whether it succeeded or
 * failed. The `show` method is called both when loading ends and when a view attaches, so the card
 * reaches the view whichever comes first. The `refresh` method is separate from this loading: on a
 * connect it joins through the invite handler and sets `loaded`.
 */
package com.belrazo.mepwl.invitation

import app.link.DeepLinkUtil
import com.belrazo.binder.common.mvp.BasePresenter
import com.belrazo.binder.model.entity.Contact
import com.belrazo.binder.model.entity.GroupEntity
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.OrgMemberInteractor
import com.belrazo.core.SessionManager
import com.belrazo.mepsdk.MeetSdk
import com.belrazo.mepsdk.util.InviteLinkHandler
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl

/**
 * The business card of an invitation: the org of the domain, and the member who invites, given or
 * found by the card's token. Connect joins a chat with the member.
 */
class BusinessCardPresenter2(private val domain: String, private val token: String?, private var member: Contact?,
                             override val isQrCode: Boolean) : BasePresenter<BusinessCardView, Void>(), BusinessCardPresenter {

    override var businessCard: GroupEntity? = null
        private set
    /**
     * Set once the `initialize` lookups end, on success or error, so `show` can tell a finished
     * load from one still running.
     */
    private var done = false
    /**
     * Set only by the invite callbacks in `refresh`, on a joined chat or a self-invite; read
     * through `isLoaded`.
     */
    private var loaded = false

    override fun isLoaded(): Boolean = loaded

    override fun initialize(data: Void?) {
        SessionManager.getInstance().groupManager.retrieveGroupByDomain(domain, object : Callback<GroupEntity> {
            override fun onCompleted(group: GroupEntity?) {
                businessCard = group
                // No lookup is needed when a member was passed in, or when there is no token to
                // search with. For example, a null or "" token ends here with the member still
                // null.
                if (member != null || token.isNullOrEmpty()) {
                    finish()
                    return
                }
                // The token is non-null here because `isNullOrEmpty` returned false.
                OrgMemberInteractor().getPersonByContact(domain, token, object : Callback<Contact> {
                    override fun onCompleted(contact: Contact?) {
                        member = contact
                        finish()
                    }

                    // A failed lookup still finishes; the member stays null.
                    override fun onError(errorCode: Int, message: String?) {
                        finish()
                    }
                })
            }

            // On an org error `businessCard` stays null, so `show` will not show the member.
            override fun onError(errorCode: Int, message: String?) {
                finish()
            }
        })
    }

    override fun attachView(view: BusinessCardView?) {
        super.attachView(view)
        // Replays the current state to a view attached after the callbacks have already run.
        show()
    }

    private fun finish() {
        done = true
        show()
    }

    private fun show() {
        // With no view, nothing happens; `attachView` calls `show` again later.
        val v = view ?: return
        val m = member
        if (m != null && businessCard != null) {
            // A member passed in with no token gets "" here.
            v.showMember(m, token ?: "")
        } else if (done) {
            v.showLoading()
        }
    }

    /**
     * Signed out, or with no member: sign up with the invitation. Signed in to another org on a
     * tablet: log in there with the card. Otherwise: connect with the member.
     */
    override fun refresh() {
        val v = view ?: return
        val m = member
        if (!MeetSdk.isLinked() || m == null) {
            v.showInvitation(domain, token)
        } else if (DeepLinkUtil.isTablet() && !domain.equals(ChatClientDelegateImpl.getInstance().baseDomain, ignoreCase = true)) {
            v.showBusinessCard(domain, token, m.objectId, m.id, isQrCode)
        } else {
            InviteLinkHandler.handleInvite(token, object : InviteLinkHandler.LinkCallback {
                override fun showProgress() {
                    // The view is read when the callback runs, since it may have been detached by
                    // then.
                    view?.showProgress()
                }

                override fun hideProgress() {
                    view?.hideProgress()
                }

                override fun onFailed(code: Int) {
                    view?.showError(code)
                }

                override fun onJoinSucceeded(binderId: String) {
                    loaded = true
                    view?.showMessage(binderId)
                }

                override fun onSelfInvite() {
                    loaded = true
                    // A self-invite shows the card again instead of opening a chat.
                    show()
                }
            })
        }
    }
}
