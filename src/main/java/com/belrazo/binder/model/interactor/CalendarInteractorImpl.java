/*
 * Exposes the user's meets by reading the binder timeline through a private
 * UserBindersInteractorImpl and keeping only binders whose isMeet is true. subscribeMeets
 * registers this object as the timeline's listener, so later timeline changes come back through
 * the three BinderLookup.Listener methods and are forwarded as meet events. queryMeets is a
 * one-off read narrowed to a start-time window, and meetsIn does all the filtering.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the meets from the user's timeline and forwards the timeline's meet changes.
 */
public class CalendarInteractorImpl implements CalendarInteractor, BinderLookup.Listener {
    /**
     * Owned by this object alone; cleanup unsubscribes it and cleans it up.
     */
    private final UserBindersInteractorImpl timeline = new UserBindersInteractorImpl();
    private OnMeetsChangedListener listener;

    @Override
    public void setOnMeetsChangedListener(OnMeetsChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void subscribeMeets(final Callback<Collection<UserBinder>> callback) {
        // This object receives the timeline's later changes from here on. callback is invoked
        // without a null check here and in queryMeets, so it must be non-null.
        timeline.setListener(this);
        timeline.subscribeBinders(false, new Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                // The full long range makes meetsIn keep every meet, whatever its start time.
                callback.onCompleted(meetsIn(binders, Long.MIN_VALUE, Long.MAX_VALUE));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void queryMeets(final long startTime, final long endTime, final Callback<Collection<UserBinder>> callback) {
        timeline.retrieveBinders(false, new Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                // For example, with startTime 1000 and endTime 2000, meets starting at 1000 or
                // 2000 are kept and one starting at 2001 is not.
                callback.onCompleted(meetsIn(binders, startTime, endTime));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void loadMeet(UserBinder meet, Callback<UserBinder> callback) {
        timeline.getBinder(meet.getBoardId(), callback);
    }

    @Override
    public void deleteMeet(UserBinder meet, Callback<UserBinder> callback) {
        // A new MeetInteractorImpl is created for each deletion, and nothing from it is kept.
        new MeetInteractorImpl().deleteMeet(meet, callback);
    }

    @Override
    public void cleanup() {
        // After cleanup the listener is null, so any timeline event that still arrives is dropped
        // by the null checks below.
        timeline.unsubscribe();
        timeline.cleanup();
        listener = null;
    }

    @Override
    public void onBindersAdded(List<UserBinder> binders) {
        if (listener != null) {
            listener.onMeetsCreated(meetsIn(binders, Long.MIN_VALUE, Long.MAX_VALUE));
        }
    }

    @Override
    public void onBindersUpdated(List<UserBinder> binders) {
        if (listener != null) {
            listener.onMeetsUpdated(meetsIn(binders, Long.MIN_VALUE, Long.MAX_VALUE));
        }
    }

    @Override
    public void onBindersDeleted(List<UserBinder> binders) {
        // Deleted binders are passed on as received, without the meet filter that the other two
        // events apply.
        if (listener != null) {
            listener.onMeetsDeleted(binders);
        }
    }

    /**
     * A null collection gives an empty list; the window includes both of its ends.
     */
    private static List<UserBinder> meetsIn(Collection<UserBinder> binders, long startTime, long endTime) {
        List<UserBinder> meets = new ArrayList<>();
        if (binders != null) {
            for (UserBinder binder : binders) {
                long start = binder.getScheduledStartTime();
                if (binder.isMeet() && start >= startTime && start <= endTime) {
                    meets.add(binder);
                }
            }
        }
        return meets;
    }
}
