package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.List;

/**
 * The user's meets: those in a time range, and changes to them while subscribed.
 */
public interface CalendarInteractor {

    interface OnMeetsChangedListener {
        void onMeetsCreated(List<UserBinder> meets);

        void onMeetsUpdated(List<UserBinder> meets);

        void onMeetsDeleted(List<UserBinder> meets);
    }

    void setOnMeetsChangedListener(OnMeetsChangedListener listener);

    void subscribeMeets(Callback<Collection<UserBinder>> callback);

    /**
     * Meets scheduled to start within [startTime, endTime].
     */
    void queryMeets(long startTime, long endTime, Callback<Collection<UserBinder>> callback);

    void loadMeet(UserBinder meet, Callback<UserBinder> callback);

    void deleteMeet(UserBinder meet, Callback<UserBinder> callback);

    void cleanup();
}
