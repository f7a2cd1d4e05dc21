/*
 * Supplies read receipts for one feed item. initialize stores the binder. attachView builds an
 * interactor on that binder, registers as its event listener and subscribes by binder id, so
 * initialize must come first. loadReceipts shows progress, fetches the read status of every member
 * and passes the list to the view. onMemberEntered forwards later single updates. The other
 * listener callbacks are empty.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

public class ReadReceiptsPresenterImpl implements ReadReceiptsPresenter, BinderInteractorContract.BinderEventListener {
    private ReadReceiptsView view;
    private Binder binder;
    /**
     * Replaced by each attachView and released and cleared by cleanup.
     */
    private BinderInteractorContract interactor;

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onMemberTyping(Member member, long timestamp) {

    }

    @Override
    public void onMembersAdded(List<Member> list) {

    }

    @Override
    public void onMembersUpdated(List<Member> list) {

    }

    @Override
    public void onMembersRemoved(List<Member> list) {

    }

    @Override
    public void onSubscribeFailed(int errorCode, String message) {

    }

    @Override
    public void onBinderNotAccessible(int errorCode, String message) {

    }

    @Override
    public void onThumbnailUpdated() {

    }

    @Override
    public void onRoutingStatusUpdated() {

    }

    @Override
    public void onBinderUnavailable(int errorCode, String message) {

    }

    @Override
    public void onBinderLoaded(boolean upToDate) {

    }

    @Override
    public void onMemberEntered(BinderInteractorContract.SyncState state) {
        if (view != null) {
            view.showReadReceipt(state);
        }
    }

    @Override
    public void initialize(Binder data) {
        // Must be called before attachView, which reads this binder's id.
        this.binder = data;
    }

    @Override
    public void attachView(ReadReceiptsView mvpView) {
        view = mvpView;
        // The interactor is bound to the binder before the listener is set and the subscription
        // starts, so events from the subscription reach this presenter.
        interactor = new BinderInteractorImpl(binder);
        interactor.setListener(this);
        interactor.setBinderIdAndSubscribe(binder.getBinderId(), null);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void loadReceipts(FeedItem binderFeed) {
        if (view != null) {
            view.showProgress();
        }

        if (interactor != null) {
            interactor.fetchFeedReadStatus(binderFeed, new Callback<List<BinderInteractorContract.SyncState>>() {
                @Override
                public void onCompleted(List<BinderInteractorContract.SyncState> syncStates) {
                    if (syncStates != null && view != null) {
                        view.hideProgress();
                        view.showReadReceipts(syncStates);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }
}
