/*
 * Shows the business card behind an invitation link or QR code, and serves as the view side of a
 * BusinessCardPresenter2 through the BusinessCardView callbacks. onCreate rebuilds the presenter's
 * inputs from the arguments written by create, then constructs and initializes it. onViewCreated
 * binds the widgets before attaching the view, onDestroyView detaches it, and onDestroy cleans it
 * up, so the presenter outlives any single view. The show* callbacks either fill in the card, the
 * invalid-card group or an error alert, or hand off to another screen. Back presses are held until
 * the user confirms the leave dialog.
 */
package com.belrazo.mepwl.invitation

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.belrazo.binder.core.base.BaseActivity2
import com.belrazo.binder.ui.common.CommonDialog.OnClickListener as DialogListener
import com.belrazo.binder.common.base.BaseFragment
import com.belrazo.binder.theme.BrandingManager
import com.belrazo.binder.core.config.FeatureConfig
import com.belrazo.binder.model.entity.Contact
import com.belrazo.binder.ui.app.AppResources
import com.belrazo.binder.ui.common.CommonDialog
import com.belrazo.binder.ui.util.AvatarUtils
import com.belrazo.binder.ui.util.CommonHelper
import com.belrazo.binder.ui.util.ShareUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.MeetSdk
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.mepsdk.util.BelrazoLogoHelper
import com.belrazo.mepsdk.widget.MXCompoundedLogoView
import com.belrazo.mepwl.R
import com.belrazo.mepwl.integration.MoxoSchemeActivity
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import app.link.DeepLinkUtil

/**
 * Implements the dialog listener so the leave dialog's positive button reports here, and the
 * back-press handler so the host activity asks before going back.
 */
class BusinessCardFragment : BaseFragment(), BusinessCardView, DialogListener, BaseActivity2.BackPressedHandler {

    companion object {
        @JvmField
        val TAG: String = BusinessCardFragment::class.java.simpleName

        @JvmStatic
        fun create(domain: String, qrToken: String?, member: Contact?, isQrCode: Boolean): BusinessCardFragment {
            val fragment = BusinessCardFragment()
            val argument = Bundle()
            argument.putString("domain", domain)
            argument.putString("qr_token", qrToken)
            // onCreate rebuilds a Contact only when both objectId and id are non-empty, so a
            // member with either value missing arrives as no member at all.
            if (member != null) {
                argument.putString("object_id", member.objectId)
                argument.putString("item_id", member.id)
            }
            argument.putBoolean("is_qr_code", isQrCode)
            fragment.arguments = argument
            return fragment
        }
    }

    private lateinit var mCardGroup: View
    private lateinit var mInvalidCardGroup: View
    private lateinit var mAvatarView: ImageView
    private lateinit var mNameView: TextView
    private lateinit var mTitleView: TextView
    private lateinit var mTextView: TextView
    private lateinit var mSubtextView: TextView
    private lateinit var mLoginLinkView: TextView
    private lateinit var mConnectButton: Button
    private lateinit var mScrollView: ScrollView

    private var logoView: MXCompoundedLogoView? = null

    private lateinit var mPresenter: BusinessCardPresenter
    private var domain: String? = null
    private var qrToken: String? = null
    private var isQrCode = false
    /**
     * Set only by a positive click on the leave dialog. Once true, handleBackPressed lets every
     * later back press through.
     */
    private var leaveConfirmed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        qrToken = arguments?.getString("qr_token")
        isQrCode = arguments?.getBoolean("is_qr_code", false) ?: false
        domain = arguments?.getString("domain")
        val objectId: String? = arguments?.getString("object_id")
        val itemId: String? = arguments?.getString("item_id")
        // Example: objectId "a" with itemId "" gives member = null, so the presenter receives no
        // member.
        val member = if (TextUtils.isEmpty(objectId) || TextUtils.isEmpty(itemId)) null else Contact(objectId, itemId)
        // An empty domain leaves the page before the presenter is created. mPresenter then stays
        // uninitialized, which is why onDestroy and onDestroyView check isInitialized.
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "Illegal arguments, exit this page!")
            activity?.onBackPressed()
            return
        }
        // domain is non-null here because the empty check above returned otherwise.
        mPresenter = BusinessCardPresenter2(domain!!, qrToken, member, isQrCode)
        mPresenter.initialize(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_business_card, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // the presenter is not created when the page exits early for missing arguments
        if (::mPresenter.isInitialized) {
            mPresenter.cleanup()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the attachView made in onViewCreated. The presenter itself is kept until
        // onDestroy.
        if (::mPresenter.isInitialized) {
            mPresenter.detachView()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view lifecycle still runs after an early return in onCreate. This repeated guard
        // keeps the code from reaching attachView on an uninitialized mPresenter.
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "Illegal arguments, exit this page!")
            activity?.onBackPressed()
            return
        }
        val toolbar = view.findViewById<Toolbar>(R.id.business_card_toolbar)!!
        // The toolbar and the scroll view take the same background, chosen by the site-name flag.
        if (CommonHelper.isSiteNameEnabled(this.context)) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this.context!!, R.color.clr_m0_onboarding_background))
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this.context!!, R.color.clr_onboarding_background))
        }
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity?.onBackPressed()
            }
        });

        mScrollView = view.findViewById<ScrollView>(R.id.scrollview)!!
        if (CommonHelper.isSiteNameEnabled(this.context)) {
            mScrollView.setBackgroundColor(ContextCompat.getColor(this.context!!, R.color.clr_m0_onboarding_background))
        } else {
            mScrollView.setBackgroundColor(ContextCompat.getColor(this.context!!, R.color.clr_onboarding_background))
        }

        mCardGroup = view.findViewById(R.id.business_card_group)!!
        mInvalidCardGroup = view.findViewById(R.id.business_card_invalid_group)!!
        logoView = view.findViewById(R.id.business_card_logo)
        mAvatarView = view.findViewById(R.id.business_card_avatar)!!
        mNameView = view.findViewById(R.id.business_card_name)!!
        mTitleView = view.findViewById(R.id.business_card_title)!!
        mTextView = view.findViewById(R.id.business_card_text)!!
        mSubtextView = view.findViewById(R.id.business_card_subtext)!!
        mLoginLinkView = view.findViewById(R.id.business_card_login_link)!!
        mConnectButton = view.findViewById(R.id.business_card_connect)!!
        // In the QR flow this button is labelled Connect, and a tap asks the presenter to load
        // again.
        mConnectButton.setOnClickListener {
            mPresenter.refresh()
        }

        val watermarkView : ImageView = view.findViewById(R.id.business_card_watermark)!!
        // The watermark is loaded per domain and opens the logo URL when tapped. It is hidden when
        // the hide_belrazo_logo feature flag is on.
        BelrazoLogoHelper.loadLogoForDomain(watermarkView, activity!!, domain)
        watermarkView.setOnClickListener {
            BelrazoLogoHelper.openLogoUrl(activity, true)
        }
        watermarkView.visibility = if (FeatureConfig.getInstance().isEnabled(R.bool.hide_belrazo_logo)) View.GONE else View.VISIBLE

        // View.setOnScrollChangeListener exists only from API 23. Elevation changes only on
        // crossings of the top: scrolling 0→120 sets 4dp once, 120→300 changes nothing, and 300→0
        // resets it to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mScrollView.setOnScrollChangeListener { v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                if (scrollY == 0 && oldScrollY != 0) {
                    toolbar.elevation = 0.0f
                } else if (scrollY != 0 && oldScrollY == 0) {
                    toolbar.elevation = UiUtils.dpToPx(context, 4f).toFloat()
                }
            }
        }
        // Attached last, so any show* callback finds every lateinit view already assigned.
        mPresenter.attachView(this)
    }

    /**
     * Hides the card and shows the invalid-card group. The wording depends on isQrCode, and the
     * view offers a Create Account button plus a Log in link.
     */
    override fun showLoading() {
        mCardGroup.visibility = View.GONE
        mInvalidCardGroup.visibility = View.VISIBLE
        val group = mPresenter.businessCard
        // businessCard may be null at this point, in which case isOnline falls back to false.
        val isOnline = group?.isOnlineBilling == true
        val isTablet = DeepLinkUtil.isTablet()
        // With an empty domain the logo is loaded for the client's base domain instead.
        val displayDomain = if (TextUtils.isEmpty(domain)) MepClientInternal.getBaseDomain() else domain!!
        logoView!!.loadBinderLogo(17, isOnline, isTablet, displayDomain)

        if (isQrCode) {
            mTextView.setText(R.string.Invalid_QR_Code)
            mSubtextView.setText(R.string.We_were_unable_to_recognize_the_QR_code)
        } else {
            mTextView.setText(R.string.Invalid_Link)
            mSubtextView.setText(R.string.We_were_unable_to_recognize_the_link)
        }
        mConnectButton.setText(R.string.Create_Account)
        mConnectButton.visibility = View.VISIBLE
        mLoginLinkView.visibility = View.VISIBLE
        showLoginLink(R.string.Log_in)
        // Night mode on Android 10 and above also raises the group with a 12f elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null && CommonHelper.isNightMode(context)) {
            mInvalidCardGroup.elevation = 12.0f
        }
    }

    /**
     * Hands the same link parameters to MoxoSchemeActivity and closes the hosting activity.
     */
    override fun showBusinessCard(domain: String, token: String?, objectId: String?, itemId: String?, isQrCode: Boolean) {
        MoxoSchemeActivity.openLinkTarget(domain, token, objectId, itemId, isQrCode)
        activity?.finish();
    }

    override fun showMember(member: Contact, token: String) {
        mInvalidCardGroup.visibility = View.GONE
        mCardGroup.visibility = View.VISIBLE

        // load avatar image
        val avatarUri: Uri? = AvatarUtils.getAvatarUrl(member)?.let { Uri.parse(it) }
        // Without a picture the bundled drawable is shown.
        if (avatarUri == null) {
            Glide.with(this)
                    .load(R.drawable.user_default_avatar)
                    .into(mAvatarView)
        } else {
            Glide.with(this)
                    .load(avatarUri)
                    .error(R.drawable.user_default_avatar)
                    .into(mAvatarView)
        }

        // set user name
        val name: String = ShareUtils.getDisplayName(member)
        mNameView.text = name

        // set user title
        val title = member.title
        mTitleView.text = title
        // An empty or null title hides the title line rather than leaving a blank row.
        mTitleView.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE

        // set text view
        val group = mPresenter.businessCard!!
        val isOnline = group.isOnlineBilling
        val isTablet = DeepLinkUtil.isTablet()
        val displayDomain = if (TextUtils.isEmpty(domain)) MepClientInternal.getBaseDomain() else domain!!
        logoView!!.loadBinderLogo(17, isOnline, isTablet, displayDomain)

        // Example: with an empty orgBrandName the text reads "Join <name> on the <group name>
        // Portal". Otherwise the brand name replaces the group name.
        if (TextUtils.isEmpty(group.orgBrandName)) {
            mTextView.text = getString(R.string.Join_x_on_the_y_Portal, name, group.name)
        } else {
            mTextView.text = getString(R.string.Join_x_on_y, name, group.orgBrandName)
        }

        mSubtextView.visibility = View.GONE

        // A QR code that is already loaded shows no button, and one that is not yet loaded shows
        // Connect. Both QR cases hide the login link. A plain link always shows Create Account to
        // Connect plus the login link.
        if (mPresenter.isQrCode) {
            if (mPresenter.isLoaded()) {
                mConnectButton.visibility = View.GONE
            } else {
                mConnectButton.setText(R.string.Connect)
                mConnectButton.visibility = View.VISIBLE
            }
            mLoginLinkView.visibility = View.GONE
        } else {
            mConnectButton.setText(R.string.Create_Account_to_Connect)
            mConnectButton.visibility = View.VISIBLE
            mLoginLinkView.visibility = View.VISIBLE
            showLoginLink(R.string.Log_in_to_connect)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null && CommonHelper.isNightMode(context)) {
            mCardGroup.elevation = 12.0f
        }
    }

    /**
     * Starts the signup flow for the domain and token while leaving this activity open.
     */
    override fun showInvitation(domain: String, token: String?) {
        activity?.let {
            it.startActivity(OnBoardingActivity.createSignupIntent(it, domain, token, false))
        }
    }

    override fun showError(errCode: Int) {
        activity?.let {
            // Error code 200 selects the no-internet alert, and every other code selects the
            // generic error alert.
            if (errCode == 200) {
                CommonHelper.showNoInternetAlert(it, null)
            } else {
                CommonHelper.showErrorAlert(it, null)
            }
        }
    }

    /**
     * Opens the chat for the given binder, then closes this screen.
     */
    override fun showMessage(binderId: String) {
        MeetSdk.openChat(binderId, 0L, null)
        activity?.finish()
    }

    /**
     * The positive button reports to this fragment through onClickPositive. The "dlg_leave" tag is
     * how that callback recognizes this dialog.
     */
    private fun showLeaveDialog() {
        activity?.let {
            val builder = CommonDialog.DialogBuilder(it)
            builder.setTitle(R.string.Leave_This_Page)
            builder.setMessage(R.string.This_page_may_not_be_recovered_if_you_leave_now)
            builder.setPositiveButton(
                    R.string.Leave, this,
                    AppResources.getColor(R.color.mxColorDanger)
            )
            builder.setNegativeButton(R.string.Cancel)
            showDialog(builder.build(), "dlg_leave")
        }
    }

    /**
     * Only the part after the "Already have an account" prefix is clickable. For instance, a
     * 25-character prefix in a 31-character text makes the span cover 25 to 31.
     */
    private fun showLoginLink(stringRes: Int) {
        val prefix: String = resources.getString(R.string.Already_have_an_account) + " "
        val text: String = prefix + resources.getString(stringRes)
        val spannable: SpannableString = SpannableString(text)
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // On a tablet that already has binders, the target link opens directly with
                // qrToken as the fourth argument. Otherwise onboarding opens with the app link and
                // the same qrToken.
                if (DeepLinkUtil.isTablet() && DeepLinkUtil.hasBinders()) {
                    MoxoSchemeActivity.openLinkTarget(
                            domain!!,
                            null,
                            null,
                            qrToken,
                            false
                    )
                } else {
                    MoxoSchemeActivity.openOnBoardingWithAppLink(domain!!, null, null, qrToken)
                }
            }

            // Draws the link in the branding color with an underline, overriding the default link
            // styling.
            override fun updateDrawState(ds: TextPaint) {
                val brandingMgr = BrandingManager.getInstance()
                ds.color = brandingMgr.getBrandingColor()
                ds.isUnderlineText = true
            }
        }, prefix.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mLoginLinkView.text = spannable
        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpan.
        mLoginLinkView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The flag is set before back is re-issued, so handleBackPressed returns false and the back
     * press proceeds.
     */
    override fun onClickPositive(dialog: CommonDialog) {
        super.onClickPositive(dialog)
        if ("dlg_leave" == dialog.tag) {
            leaveConfirmed = true
            activity?.onBackPressed()
        }
    }

    /**
     * Returning true consumes the press. The first back press therefore only opens the leave
     * dialog.
     */
    override fun handleBackPressed(): Boolean {
        return if (leaveConfirmed) {
            false
        } else {
            showLeaveDialog()
            true
        }
    }
}
