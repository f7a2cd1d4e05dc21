package com.belrazo.mepwl.invitation

import android.app.Activity
import com.belrazo.binder.core.mvp.BaseView
import com.belrazo.binder.model.entity.Contact

/**
 * This interface is to define the view of the business card page.
 */
interface BusinessCardView : BaseView {
    /**
     * the method to show a message to user
     *
     */
    fun showMessage(message: String)


    /**
     * the method to show the member
     */
    fun showMember(member: Contact, bcAdmin: String)

    /**
     * the method to show an invitation
     */
    fun showInvitation(domain: String, bcAdmin: String?)

    /**
     * the method to show a business card
     */
    fun showBusinessCard(avatar: String, bcAdmin: String?, butToken: String?,
                         butId: String?, isQrCode: Boolean)


    /**
     * the method to show loading
     *
     */
    fun showLoading()

    /**
     * the method to show an error message with error code
     *
     */
    fun showError(code: Int)

    /**
     * Returns an Activity rather than a Context, so callers can use activity-only APIs such as
     * starting activities for a result.
     */
    fun getActivity(): Activity?
}
