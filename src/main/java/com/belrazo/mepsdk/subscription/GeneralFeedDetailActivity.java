/*
 * Builds the launch intent for a subscribed binder's feed: it reuses the chat activity's intent
 * for a binder opened at one feed sequence, then retargets that intent to this subclass.
 */
package com.belrazo.mepsdk.subscription;

import android.content.Context;
import android.content.Intent;

import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;
import com.belrazo.mepsdk.domain.OpenChat;

/**
 * A feed of a subscribed binder, shown in its binder's chat scrolled to the feed.
 */
public class GeneralFeedDetailActivity extends OpenChat.ChatActivity {

    public static Intent createIntent(Context context, GeneralFeedData feedData) {
        Intent intent = new Intent(context, GeneralFeedDetailActivity.class);
        // Without feed data or its feed, the plain intent with no extras is returned.
        if (feedData != null && feedData.getFeed() != null) {
            intent = getStartIntentWithFeed(context, SessionManager.getInstance().getBinderManager().getBinder(feedData.getBinderId()),
                    String.valueOf(feedData.getFeed().getFeedSequence()), false).setClass(context, GeneralFeedDetailActivity.class);
        }
        return intent;
    }
}
