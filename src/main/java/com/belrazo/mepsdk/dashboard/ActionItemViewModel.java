package com.belrazo.mepsdk.dashboard;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.databinding.ObservableInt;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The binders that wait on the user (open to-dos or signatures), shared by the screens of one
 * activity; newCount counts those with unread activity.
 */
public class ActionItemViewModel extends ViewModel {
    private final MutableLiveData<List<UserBinder>> actionItems = new MutableLiveData<>();
    private final ObservableInt newCount = new ObservableInt();
    private boolean loaded;

    /**
     * Read the first time a screen asks for them.
     */
    public LiveData<List<UserBinder>> getActionItems() {
        if (!loaded) {
            loaded = true;
            reload(null);
        }
        return actionItems;
    }

    public ObservableInt getNewCount() {
        return newCount;
    }

    /**
     * Reads the binders again; the callback, if any, hears when the list is set.
     */
    public void reload(final Callback<Void> callback) {
        final UserBindersInteractorImpl interactor = new UserBindersInteractorImpl();
        interactor.retrieveBinders(true, new Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                List<UserBinder> items = new ArrayList<>();
                int unread = 0;
                for (UserBinder binder : binders) {
                    if (binder.getTotalOpenTodos() > 0 || binder.getUserBoardWaitingSignatures() > 0) {
                        items.add(binder);
                        if (binder.getUnreadFeedCount() > 0) {
                            unread++;
                        }
                    }
                }
                newCount.set(unread);
                actionItems.setValue(items);
                interactor.cleanup();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                interactor.cleanup();
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }
}
