/*
 * Shows the invalid-link screen. Its toolbar navigation finishes the hosting activity, and its
 * button opens a mail composer addressed to the organization's support email. Both listeners read
 * the fragment's activity at click time and do nothing once it is detached.
 */
package com.belrazo.mepwl.integration

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.belrazo.binder.ui.util.CommonHelper
import com.belrazo.core.SessionManager
import com.belrazo.mepwl.R

class InvalidLinkFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate a custom view here
        return inflater.inflate(R.layout.fragment_invalid_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.invalid_link_toolbar)!!
        toolbar.setNavigationOnClickListener { v ->
            val activity = activity
            activity?.finish()
        }
        val button = view.findViewById<Button>(R.id.invalid_link_button)!!
        button.setOnClickListener { v ->
            val activity = activity
            if (activity != null) {
                val coreManager = SessionManager.getInstance()
                val groupManager = coreManager.groupManager
                val group = groupManager.organization
                val email = group.supportEmail
                // With an empty or missing support email, or no app able to handle the intent, the
                // click does nothing.
                if (!TextUtils.isEmpty(email)) {
                    var mailIntent = Intent(Intent.ACTION_SENDTO)
                    // ACTION_SENDTO with a mailto: URI targets email apps, with the support
                    // address as the recipient.
                    mailIntent.data = Uri.parse("mailto:$email")
                    if (CommonHelper.canHandleIntent(activity, mailIntent)) {
                        startActivity(mailIntent)
                    }
                }
            }
        }
    }
}
