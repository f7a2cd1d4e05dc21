package com.belrazo.mepsdk.subscription;

import android.content.Context;
import android.content.Intent;

import com.belrazo.mepsdk.dashboard.GeneralFeedData;
import com.belrazo.mepsdk.domain.OpenChat;

/**
 * A feed of a subscribed binder, shown in its binder's chat scrolled to the feed.
 */
public class GeneralFeedDetailActivity extends OpenChat.ChatActivity {

    public static Intent createIntent(Context context, GeneralFeedData feedData) {
        Intent intent = new Intent(context, GeneralFeedDetailActivity.class);
        if (feedData != null && feedData.getFeed() != null) {
            intent.putExtra("binder_object_id", feedData.getBinderId());
            intent.putExtra("feed_sequence", String.valueOf(feedData.getFeed().getFeedSequence()));
        }
        return intent;
    }
}
