/*
 * Backs the binder picker. initialize creates the UserBindersInteractorImpl that loadBinders,
 * createBinder and loadBinderList all use, so it must run before them or they throw
 * NullPointerException. Results reach the view only while one is attached, and detachView sets it
 * to null so late callbacks are dropped. The static helpers prune a collection in place, and
 * forwardBinder posts the chosen binder on the EventBus.
 */
package com.belrazo.binder.select;

import android.os.Bundle;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the user's binders (meets left out) for the picker and creates new ones.
 */
public class SelectBinderPresenterImpl implements SelectBinderPresenter {
    private SelectBinderView view;
    private UserBindersInteractorImpl interactor;

    /**
     * Access type 100 is read-only: such a binder cannot receive files.
     */
    public static boolean canSelectBinder(UserBinder binder) {
        // A null binder is never selectable; any access type other than 100 is.
        return binder != null && binder.getAccessType() != 100;
    }

    public static void filterSourceBoard(Collection<UserBinder> binders, String sourceBoardId) {
        // A null source id leaves the collection untouched.
        if (sourceBoardId == null) {
            return;
        }
        // Every binder whose board id equals the source is removed: ids [a, b, a] with source a
        // leave [b]. Removal goes through the iterator, so the collection must support
        // Iterator.remove.
        for (Iterator<UserBinder> it = binders.iterator(); it.hasNext(); ) {
            if (sourceBoardId.equals(it.next().getBoardId())) {
                it.remove();
            }
        }
    }

    /**
     * Every action copies or moves content into a binder, so meets are left out.
     */
    public static void filterByAction(Collection<UserBinder> binders, int actionId) {
        // actionId is not read here: meets are removed whatever the action.
        for (Iterator<UserBinder> it = binders.iterator(); it.hasNext(); ) {
            if (it.next().isMeet()) {
                it.remove();
            }
        }
    }

    @Override
    public void initialize(Void data) {
        interactor = new UserBindersInteractorImpl();
    }

    @Override
    public void attachView(SelectBinderView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        // The check lets cleanup run even if initialize never did.
        if (interactor != null) {
            interactor.cleanup();
        }
    }

    @Override
    public void loadBinders(int actionId) {
        // The result is copied into a new ArrayList, so the view gets its own list and its changes
        // do not touch the interactor's collection.
        interactor.retrieveBinders(true, new Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                // The view may have been detached while the request ran.
                if (view != null) {
                    view.onBindersLoaded(new ArrayList<>(binders));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void createBinder(String name) {
        interactor.createBinder(name, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (view != null) {
                    view.onBinderCreated(binder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Hands the picked binder to whoever handles the "action_id" of the arguments.
     */
    @Override
    public void forwardBinder(UserBinder binder, Bundle intentArgs) {
        // getInt returns 0 when "action_id" is missing, and intentArgs must not be null. The whole
        // bundle travels with the event through setBundle.
        EventBus.getDefault().post(new ActionEvent(binder, intentArgs.getInt("action_id")).setBundle(intentArgs));
    }

    @Override
    public void loadBinderList(final Callback<List<UserBinder>> callback) {
        // Unlike loadBinders, this hands results to the given callback whether or not a view is
        // attached, so callback must not be null.
        interactor.retrieveBinders(true, new Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                callback.onCompleted(new ArrayList<>(binders));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }
}
