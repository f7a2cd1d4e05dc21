/*
 * Connects a PinList for one binder to a PinView. initialize creates the list and must come before
 * attachView, which registers this presenter as the list's listener. attachView then pushes the
 * current items synchronously between showProgress and hideProgress. Added, updated and removed
 * items are forwarded to the view only while one is attached. unpin asks the list to delete a pin:
 * success notifies the view, and errors are only logged. cleanup calls refresh on the list and
 * drops both it and the view, so initialize is needed again before the next attachView.
 */
package com.belrazo.mepsdk.chat.pin;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.PinItem;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.PinList;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

class PinPresenterImpl implements PinPresenter, CollectionListener<PinItem> {
    private static final String TAG = "PinPresenterImpl";
    private PinList pinService;
    private String binderId;
    private PinView view;

    @Override
    public void initialize(String binderId) {
        this.binderId = binderId;
        pinService = new PinList(AccountProvider.getBinderSdk(), this.binderId);
    }

    @Override
    public void onItemsRemoved(Collection<PinItem> updated) {
        if (view != null)
            view.onItemsRemoved(updated);
    }

    /**
     * Ignored, so the view keeps whatever rows it already shows.
     */
    @Override
    public void onDataCleared() {
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        if (pinService != null) {
            pinService.refresh();
            pinService = null;
        }
        view = null;
    }

    @Override
    public void onItemsAdded(Collection<PinItem> added) {
        if (view != null)
            view.onItemsAdded(added);
    }

    @Override
    public void onItemsUpdated(Collection<PinItem> updated) {
        // Updates reach the view under the name onItemsLoaded.
        if (view != null)
            view.onItemsLoaded(updated);
    }

    @Override
    public void unpin(String type, String id) {
        if (pinService != null) {
            pinService.deletePin(type, id, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    // The view may have detached before the delete completes; in that case the
                    // success is dropped silently.
                    if (view != null) {
                        view.onUnpinned();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // The view is not told about the failure, so the pin simply stays in the list.
                    Log.e(TAG, "errorCode=" + errorCode + " ,message=" + message);
                }
            });
        }
    }

    @Override
    public void attachView(PinView view) {
        this.view = view;
        // The view must be non-null, since it is used before any null check.
        view.showProgress();
        pinService.setListener(this);
        List<PinItem> pinItems = pinService.getItems();
        if (this.view != null) {
            this.view.showItems(pinItems);
            this.view.hideProgress();
        }
    }
}
