/*
 * Presents one binder item as a transaction. setTransaction passes the item to the base's
 * initialize, and setBinderId makes a binder interactor if there is none yet. Once the binder
 * loads, onBinderLoadSuccess pushes the item's attachments and steps to the view. It also
 * registers a transaction listener that turns updates and removals of this same item into step
 * changes. loadParticipants subscribes the binder's transactions and reloads the steps on each
 * completion, while downloads of attachments or pages only refresh the view's content. Every view
 * call here is skipped while no view is attached.
 */
package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.flow.BaseFlowPresenter;
import com.belrazo.binder.ui.flow.base.FlowDetailsPresenter;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a transaction of a binder: the transaction itself, its documents and its steps, and
 * follows changes to them.
 */
public class TransactionPresenter extends BaseFlowPresenter<TransactionView, BaseItem> implements FlowDetailsPresenter {
    private static final String TAG = "TransactionPresenter";
    private String binderId;

    public void setBinderId(String binderId) {
        this.binderId = binderId;
        // An existing interactor is kept, so a second call only changes the stored binder id.
        if (boardInteractor == null) {
            boardInteractor = new BinderInteractorImpl();
        }
    }

    @Override
    public void setTransaction(BaseItem item) {
        initialize(item);
    }

    @Override
    public void onFlowLoaded() {
        if (view != null) {
            view.refreshContent();
        }
    }

    @Override
    public void onBinderLoadSuccess(boolean upToDate) {
        super.onBinderLoadSuccess(upToDate);
        if (binderInfo == null && view != null) {
            // a transaction opened by its item has no flow: its details show once its binder loads
            view.onBinderFlowLoaded(null);
        }
        // Both loads read entity, so both do nothing until an item has been set.
        loadTransaction();
        loadSteps();
        // The listener is registered again after each successful binder load.
        boardInteractor.setTransactionListener(new BinderInteractorContract.TransactionListener() {
            @Override
            public void onTransactionsAdded(List<BaseItem> transactions) {
            }

            @Override
            public void onTransactionsUpdated(List<BaseItem> transactions) {
                // Other transactions in the batch are ignored; the match goes through the list's
                // contains, so it uses BaseItem's equals.
                if (entity != null && transactions.contains(entity) && view != null) {
                    view.onStepsUpdated(entity.getSteps());
                }
            }

            @Override
            public void onTransactionsRemoved(List<BaseItem> transactions) {
                if (entity != null && transactions.contains(entity) && view != null) {
                    // The view first gets the removed item's steps and is then told the binder is
                    // deleted, in that order.
                    view.onStepsRemoved(entity.getSteps());
                    view.onBinderDeleted();
                }
            }
        });
    }

    /**
     * Shows the transaction's documents.
     */
    public void loadTransaction() {
        if (entity == null || view == null) {
            return;
        }
        // The attachments are copied into a new list typed as BaseEntity, the type
        // setTransactionItems takes, so the view holds its own list rather than the item's.
        List<BaseEntity> items = new ArrayList<BaseEntity>(entity.getAttachments());
        view.setTransactionItems(items);
    }

    public void loadSteps() {
        if (entity != null && view != null) {
            view.onStepsLoaded(entity.getSteps());
        }
    }

    /**
     * Subscribes the binder's transactions, so step changes reach the screen.
     */
    public void loadParticipants() {
        if (boardInteractor == null) {
            return;
        }
        // The result list is not read; on each completion the steps are shown again from entity,
        // and errors are only logged.
        boardInteractor.subscribeTransactions(new Callback<List<BaseItem>>() {
            @Override
            public void onCompleted(List<BaseItem> result) {
                loadSteps();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "loadParticipants: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Both arguments are ignored: any finished download redraws the whole content.
     */
    public void onDownloaded(String binderId, Attachment2 attachment) {
        if (view != null) {
            view.refreshContent();
        }
    }

    /**
     * As with a single attachment, the pages and the append flag are ignored and the content is
     * redrawn.
     */
    public void onPagesDownloaded(String binderId, List<BinderPage> pages, boolean append) {
        if (view != null) {
            view.refreshContent();
        }
    }
}
