/*
 * Opens a meeting from a link whose action is join or view and which carries a non-empty
 * sessioncode, then reports onFinish.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import android.text.TextUtils
import app.link.base.LinkHandler

class MeetLinkHandler(uri: Uri, private val mCallback: LinkHandler.Listener) : LinkHandler(uri) {
    override fun start() {
        val sessionCode = mUri.getQueryParameter("sessioncode")
        MoxoSchemeActivity.openMeetLink(mUri, sessionCode!!)
        mCallback.onFinish()
    }

    override fun isReady(): Boolean {
            val action = mUri.getQueryParameter("action")
            // join must match exactly while view ignores case, so VIEW passes but JOIN fails.
            if ("join" == action || "view".equals(action, ignoreCase = true)) {
                return !TextUtils.isEmpty(mUri.getQueryParameter("sessioncode"))
            }
            return false
        }
}
