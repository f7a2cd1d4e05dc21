/*
 * The operations the member requests presenter calls on its screen: closing it, redrawing the
 * list, appending requests and loading items.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.FeedItem;

import java.util.List;

public interface MemberRequestsView extends BaseView {
    void close();

    void refreshList(List<FeedItem> feedItems);

    void addRequests(List<FeedItem> feedItems);

    void setListItems(List<FeedItem> items);
}
