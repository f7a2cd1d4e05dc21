package com.belrazo.binder.ui.flow;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.mepsdk.R;

/**
 * One feed of a flow: who posted it and what it says. A tap on an audio comment asks to play it, a
 * tap on any other feed to open its attachment. The avatar is tagged with the row's item, so a
 * row can be told apart from a recycled one.
 */
public class FeedItemView {
    public final View itemView;
    public final ImageView avatarView;
    private final TextView nameView;
    private final TextView textView;
    private final FlowAdapter.OnFeedActionListener listener;

    public FeedItemView(View itemView, FlowAdapter.OnFeedActionListener listener) {
        this.itemView = itemView;
        this.listener = listener;
        avatarView = (ImageView) itemView.findViewById(R.id.iv_feed_avatar);
        nameView = (TextView) itemView.findViewById(R.id.tv_feed_name);
        textView = (TextView) itemView.findViewById(R.id.tv_feed_text);
    }

    public void update(final ChatItemVo vo) {
        avatarView.setTag(vo);
        if (vo == null) {
            return;
        }
        FeedItem feed = vo.getFeed();
        nameView.setText(ShareUtils.getDisplayName(feed.getActor()));
        PostEntity comment = feed.getFlowComment();
        if (comment == null) {
            comment = feed.getBoardComment();
        }
        final boolean audio = comment != null && comment.hasMedia();
        // A voice comment has no text: its row says it is audio.
        textView.setText(audio ? itemView.getContext().getString(R.string.Audio) : comment != null ? comment.getText() : feed.getTitle());
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFeedAction(audio ? FlowAdapter.FeedAction.AUDIO : FlowAdapter.FeedAction.ATTACHMENT, vo, v, null);
                }
            }
        });
    }
}
