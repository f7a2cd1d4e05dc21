/*
 * The screen side of TransactionPresenter: it takes the transaction's documents as entities and
 * its steps as participant lists on load, update and removal, and redraws on request.
 */
package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.ui.flow.BaseFlowView;

import java.util.List;

/**
 * A transaction's details: its items and its steps.
 */
public interface TransactionView extends BaseFlowView {

    void refreshContent();

    void setTransactionItems(List<BaseEntity> items);

    void resetDetailsView();

    void onStepsLoaded(List<BaseItem.Participant> participants);

    void onStepsUpdated(List<BaseItem.Participant> participants);

    void onStepsRemoved(List<BaseItem.Participant> participants);
}
