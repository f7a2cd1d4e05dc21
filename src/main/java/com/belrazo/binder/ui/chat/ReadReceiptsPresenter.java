/*
 * Presenter contract for the read-receipts screen: it is initialized with a Binder and loads one
 * feed item's receipts.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FeedItem;

public interface ReadReceiptsPresenter extends Presenter<ReadReceiptsView, Binder> {
    void loadReceipts(FeedItem binderFeed);
}
