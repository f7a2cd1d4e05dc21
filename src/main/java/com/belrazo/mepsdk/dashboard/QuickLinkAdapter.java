/*
 * Holds the ordered list of quick links and shows at most rows times four of them as tiles. When
 * more links exist than fit, the last visible tile is replaced by MORE_LINK. setLinks, addLinks
 * and removeLinksForBinder change the list without notifying, while updateLinks and
 * removeDeletedLinks notify. getLinks hands out the live list. Every tap, including a tap on
 * MORE_LINK, goes to the listener given at construction, which must not be null because it is
 * called without a check.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Quick link tiles, four to a row. Past the given number of rows the last tile is "More"
 * (MORE_LINK), which stands for the rest.
 */
public class QuickLinkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A marker tile with no name or url, recognised by identity.
     */
    public static final QuickLinkData MORE_LINK = new QuickLinkData();
    private static final int COLUMNS = 4;

    public interface OnQuickLinkClickListener {
        void onQuickLinkClick(QuickLinkData link);
    }

    private final Context context;
    private final int rows;
    private final OnQuickLinkClickListener listener;
    private final List<QuickLinkData> links = new ArrayList<>();

    public QuickLinkAdapter(Context context, int rows, OnQuickLinkClickListener listener) {
        this.context = context;
        this.rows = rows;
        this.listener = listener;
    }

    public int getLinkCount() {
        return links.size();
    }

    public List<QuickLinkData> getLinks() {
        return links;
    }

    /**
     * Passing null simply clears the links, because addLinks skips null.
     */
    public void setLinks(List<QuickLinkData> newLinks) {
        links.clear();
        addLinks(newLinks);
    }

    public void addLinks(List<QuickLinkData> newLinks) {
        if (newLinks != null) {
            links.addAll(newLinks);
        }
    }

    /**
     * Replaces the links with the same url.
     */
    public void updateLinks(List<QuickLinkData> changed) {
        // Every held link whose url equals a changed link's url is replaced, so all duplicates of
        // that url take the new object. A changed link with no match is not added. Held links with
        // a null url are never replaced.
        for (QuickLinkData link : changed) {
            for (int i = 0; i < links.size(); i++) {
                if (links.get(i).getUrl() != null && links.get(i).getUrl().equals(link.getUrl())) {
                    links.set(i, link);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the links posted by these deleted feeds.
     */
    public void removeDeletedLinks(List<FeedItem> deletedFeeds) {
        // Removing through the iterator avoids a ConcurrentModificationException. The break stops
        // the inner loop once the link is gone, so one link is never removed twice.
        for (Iterator<QuickLinkData> it = links.iterator(); it.hasNext(); ) {
            String feedId = it.next().getFeedId();
            for (FeedItem feed : deletedFeeds) {
                if (feedId != null && feedId.equals(feed.getId())) {
                    it.remove();
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike the other removal method, this one does not notify. QuickLinkLayout calls refresh
     * after its loop over the binders.
     */
    public void removeLinksForBinder(UserBinder binder) {
        for (Iterator<QuickLinkData> it = links.iterator(); it.hasNext(); ) {
            String binderId = it.next().getBinderId();
            if (binderId != null && binderId.equals(binder.getBoardId())) {
                it.remove();
            }
        }
    }

    private int maxTiles() {
        // With 2 rows this gives 8 tiles.
        return rows * COLUMNS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Example with 2 rows: 10 links give 8 tiles, position 7 binds MORE_LINK, and links 7 to 9
        // are hidden behind it. Exactly 8 links show all 8 tiles with no More tile.
        final QuickLinkData link = links.size() > maxTiles() && position == maxTiles() - 1 ? MORE_LINK : links.get(position);
        TextView text = (TextView) holder.itemView.findViewById(android.R.id.text1);
        if (link == MORE_LINK) {
            text.setText(R.string.More);
        } else {
            text.setText(link.getName());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onQuickLinkClick(link);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Never more than maxTiles, so positions past that limit are never bound.
        return Math.min(links.size(), maxTiles());
    }
}
