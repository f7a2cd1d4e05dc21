package com.belrazo.binder.ui.flow.base;

import com.belrazo.binder.model.entity.BaseItem;

/**
 * The presenter of a flow shown by its item, such as a transaction.
 */
public interface FlowDetailsPresenter {

    void setTransaction(BaseItem item);

    /**
     * The flow of the screen has loaded.
     */
    void onFlowLoaded();
}
