package com.belrazo.binder.ui.flow;

import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.mepsdk.R;

/**
 * A flow's row in a chat: what the flow says. The root is tagged with the row's item, so a row
 * can be told apart from a recycled one.
 */
public class FlowView {
    public final View rootView;

    public FlowView(View rootView) {
        this.rootView = rootView;
    }

    public void bind(ChatItemVo vo) {
        rootView.setTag(vo);
        TextView textView = (TextView) rootView.findViewById(R.id.tv_feed_text);
        PostEntity post = FeedUtils.getPost(vo.getFeed());
        if (textView != null) {
            textView.setText(post != null ? post.getText() : vo.getFeed().getTitle());
        }
    }
}
