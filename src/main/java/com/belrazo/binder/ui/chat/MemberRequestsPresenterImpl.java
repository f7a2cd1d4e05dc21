/*
 * Backs the member requests screen. initialize creates the interactor for the binder id, registers
 * as its binder listener and subscribes to the EventBus. attachView asks the interactor for feed
 * items and hands them to the view. Later listener callbacks append rows or redraw the list, and a
 * matching ActionEvent closes the screen. Approve and deny set each item's status through the
 * interactor, and their callbacks only log. initialize must run before attachView or the approve
 * and deny calls; until then the interactor is null and they do nothing. cleanup releases the
 * interactor and unregisters from the EventBus.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor2Impl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MemberRequestsPresenterImpl implements MemberRequestsPresenter, BinderInteractor2.BinderListener {
    private static final String TAG = MemberRequestsPresenterImpl.class.getSimpleName();
    /**
     * Set by attachView and cleared by detachView; every callback checks for null before using it.
     */
    private MemberRequestsView view;
    /**
     * Null before initialize and after cleanup; each use is guarded, so calls in those states are
     * no-ops.
     */
    private BinderInteractor2 interactor;
    /**
     * A new Binder that carries only the board id taken from the UserBinderVO; getBinder returns
     * it to the fragment for naming.
     */
    private Binder binder;

    @Override
    public void initialize(UserBinderVO userBinderVO) {
        interactor = new BinderInteractor2Impl();
        UserBinder userBinder = userBinderVO.toUserBinder();
        binder = new Binder();
        binder.setBinderId(userBinder.getBoardId());
        interactor.setBinderListener(binder, this);
        // Registers so that subscribeEvents receives ActionEvents; cleanup unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup()");
        if (interactor != null) {
            interactor.cleanup();
            // Cleared after cleanup so that any later call falls through its null check.
            interactor = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void attachView(MemberRequestsView mvpView) {
        view = mvpView;

        if (interactor != null) {
            // Runs on every attach. The collection is copied into a new ArrayList because the view
            // takes a List.
            interactor.loadAllBinders(new Callback<Collection<FeedItem>>() {
                @Override
                public void onCompleted(Collection<FeedItem> feedItems) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    // A null result is ignored, and an error is only logged, so in either case the
                    // list stays as it was.
                    if (view != null && feedItems != null) {
                        view.setListItems(new ArrayList<FeedItem>(feedItems));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onBindersChanged(List<FeedItem> feedItems) {
        if (view != null) {
            view.addRequests(feedItems);
        }
    }

    @Override
    public void onBindersAdded(List<FeedItem> feedItems) {
        if (view != null) {
            view.refreshList(feedItems);
        }
    }

    @Override
    public void onBindersRemoved(List<FeedItem> feedItems) {

    }

    @Override
    public Binder getBinder() {
        return binder;
    }

    @Override
    public void approveInviteRequest(FeedItem item) {
        if (interactor != null) {
            // 20: approved
            interactor.setBinderStatus(item, 20, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "approveInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "approveInviteRequest(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void denyInviteRequest(FeedItem item) {
        if (interactor != null) {
            // 30: rejected
            interactor.setBinderStatus(item, 30, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "denyInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "denyInviteRequest(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Subscribe
    public void subscribeEvents(ActionEvent event) {
        int type = event.getType();
        switch (type) {
            case 153:
                Member member = (Member) event.getData();
                if (member != null && !member.isLocal() && !member.isExternal()) {
                    if (view != null) {
                        view.close();
                    }
                }
                break;
        }
    }

    @Override
    public void approveAllRequests(List<FeedItem> itemList) {
        Log.i(TAG, "approveAllRequests()");
        if (itemList != null) {
            for (FeedItem item : itemList) {
                approveInviteRequest(item);
            }
        }
    }

    @Override
    public void denyAllRequests(List<FeedItem> itemList) {
        Log.i(TAG, "denyAllRequests()");
        if (itemList != null) {
            for (FeedItem item : itemList) {
                denyInviteRequest(item);
            }
        }
    }
}
