/*
 * Tags the quick link data with the chat id and opens it in the browser activity. The activity is
 * started from the calling fragment when it is attached, and from the stored context otherwise.
 */
package com.belrazo.mepsdk.quicklink;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.Folder;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepsdk.dashboard.QuickLinkData;

/**
 * Opens a chat's "add file" quick link in the in-app browser, for the chat it was picked in.
 */
public class QuickLinkHandler implements MepClientInternal.AddFileListener {

    private final Context context;

    public QuickLinkHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(String chatId, Folder parent, QuickLinkData data, Fragment called) {
        // Overwrites the binder id in the caller's data object.
        data.setBinderId(chatId);
        if (called != null && called.getActivity() != null) {
            called.startActivity(BrowserActivity.createIntent(called.getActivity(), data));
        } else {
            Intent intent = BrowserActivity.createIntent(context, data);
            // NEW_TASK is needed because the stored context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
