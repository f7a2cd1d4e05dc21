package com.belrazo.mepsdk.chat.pin;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.PinItem;

import java.util.Collection;
import java.util.List;

public interface PinView extends BaseView {
    void onItemsAdded(Collection<PinItem> added);

    /**
     * Called for updated items; the adapter only redraws, so the item count is unchanged.
     */
    void onItemsLoaded(Collection<PinItem> updated);

    void onItemsRemoved(Collection<PinItem> removed);

    void onUnpinned();

    void showItems(List<PinItem> data);
}
