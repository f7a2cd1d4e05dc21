package com.belrazo.binder.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed under a flow object: the flow's own view as the first row, then one row per feed.
 * Positions count the header row, so the feed at position 1 is the first feed.
 */
public class FlowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * What a tap on a feed row asks for.
     */
    public enum FeedAction {
        AUDIO, ATTACHMENT
    }

    public interface OnFeedActionListener {
        void onFeedAction(FeedAction action, ChatItemVo vo, View view, Object data);

        /**
         * The user picked this feed.
         */
        void onFeedSelected(ChatItemVo currentSelect);
    }

    private View headerView;
    private BaseItemView headerItem;
    private final List<ChatItemVo> items = new ArrayList<>();
    private final OnFeedActionListener listener;

    public FlowAdapter() {
        this(null);
    }

    public FlowAdapter(OnFeedActionListener listener) {
        this.listener = listener;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }

    /**
     * The header keeps its own view holder, told of every rebind.
     */
    public void setHeaderView(BaseItemView header) {
        this.headerItem = header;
        setHeaderView(header == null ? null : header.itemView);
    }

    /**
     * Replaces the feed rows; null clears them.
     */
    public void setData(List<FeedItem> data) {
        items.clear();
        if (data != null) {
            for (FeedItem feed : data) {
                items.add(ChatItemVo.from(feed));
            }
        }
        notifyDataSetChanged();
    }

    public void setItems(List<ChatItemVo> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void insertFeeds(List<FeedItem> feeds) {
        for (FeedItem feed : feeds) {
            addFeed(feed);
        }
    }

    /**
     * Appends the feed unless it is shown already.
     */
    public void addFeed(FeedItem feed) {
        ChatItemVo vo = ChatItemVo.from(feed);
        if (!items.contains(vo)) {
            items.add(vo);
            notifyItemInserted(headerCount() + items.size() - 1);
        }
    }

    public void updateFeed(FeedItem feed) {
        int index = items.indexOf(ChatItemVo.from(feed));
        if (index >= 0) {
            notifyItemChanged(headerCount() + index);
        }
    }

    /**
     * The row at this adapter position, null for the header or a position out of range.
     */
    public ChatItemVo getItem(int position) {
        int index = position - headerCount();
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * The row shown for the same feed as vo, or null.
     */
    public ChatItemVo findItem(ChatItemVo vo) {
        int index = items.indexOf(vo);
        return index >= 0 ? items.get(index) : null;
    }

    /**
     * The adapter position of the row of vo, or -1.
     */
    public int getPosition(ChatItemVo vo) {
        int index = items.indexOf(vo);
        return index >= 0 ? headerCount() + index : -1;
    }

    private int headerCount() {
        return headerView != null ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return headerItem != null ? headerItem : new RecyclerView.ViewHolder(headerView) {
            };
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_flow_feed, parent, false);
        return new FeedViewHolder(new FeedItemView(view, listener));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FeedViewHolder) {
            ((FeedViewHolder) holder).feedItemView.update(getItem(position));
        } else if (holder instanceof BaseItemView) {
            ((BaseItemView) holder).onPositionChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return headerCount() + items.size();
    }
}
