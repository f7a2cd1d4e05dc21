/*
 * Hosts one business card fragment built from intent extras. newIntent packs the domain, token,
 * optional member ids and QR flag. onCreate and onNewIntent both pass their intent to
 * showCardFromIntent, which unpacks the extras and replaces the fragment in the container. Back
 * presses go first to that fragment when it implements BaseActivity2.BackPressedHandler.
 */
package com.belrazo.mepwl.invitation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import com.belrazo.binder.core.base.BaseActivity2
import com.belrazo.binder.model.entity.Contact
import com.belrazo.mepwl.R
import com.belrazo.util.Log

/**
 * This activity is to show business card info page
 */
class BusinessCardActivity : AppCompatActivity() {

    private fun showCardFromIntent(intent: Intent?) {
        val token = intent?.getStringExtra("token")
        val domain = intent?.getStringExtra("domain")
        // Without a domain no fragment is made, so the activity finishes, and the return stops the
        // build.
        if (TextUtils.isEmpty(domain)) {
            finish()
            Log.d("BusinessCardActivity", "can not open business card, domain is unspecified.")
            return
        }

        var member: Contact? = null
        intent?.let {
            val groupId = it.getStringExtra("group_id")
            val memberId = it.getStringExtra("member_id")
            // A member is passed only when both ids are present; a single id leaves member null.
            if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(memberId)) {
                member = Contact(groupId, memberId)
            }

            // domain!! holds because the check above already returned when domain was null or
            // empty.
            val fragment = BusinessCardFragment.create(domain!!, token, member, it.getBooleanExtra("is_qr_code", false))
            val transaction = supportFragmentManager.beginTransaction()
            // replace swaps out any card already shown, so a later intent arriving through
            // onNewIntent does not stack a second fragment.
            transaction.replace(R.id.fragment_container, fragment)
            transaction.commit()
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment != null && fragment is BaseActivity2.BackPressedHandler) {
            // A true result means the fragment used the press; false falls back to the default
            // back handling.
            if (!fragment.handleBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wl_activity_business_card)

        showCardFromIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        showCardFromIntent(intent)
    }

    companion object {

        /**
         * Create a new intent for this activity
         *
         * @param ctx      the context
         * @param domain   the domain
         * @param token    the business card token
         * @param member   the member, can be `null`
         * @param isQrCode indicate if it is from QR code
         * @return the intent of this activity
         */
        @JvmStatic
        fun newIntent(ctx: Context, domain: String, token: String?, member: Contact?, isQrCode: Boolean): Intent {
            val intent = Intent(ctx, BusinessCardActivity::class.java)
            intent.putExtra("domain", domain)
            intent.putExtra("token", token)
            // The two member ids are written only for a non-null member, matching the check in
            // showCardFromIntent.
            if (member != null) {
                intent.putExtra("group_id", member.objectId)
                intent.putExtra("member_id", member.id)
            }
            intent.putExtra("is_qr_code", isQrCode)
            return intent
        }
    }
}
