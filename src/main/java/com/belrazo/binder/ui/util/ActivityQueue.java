/*
 * A process-wide queue of ActivityActions, filled by enqueue and drained by runOn, which
 * ActivityTracker calls on each resume. Each pass walks a copy, so an action enqueued during run
 * waits for a later resume. Each accepted action is removed before it runs, so an exception in run
 * does not leave it queued.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Queued actions, each run once on the first resumed activity it accepts. */
public class ActivityQueue {
    private static final ActivityQueue instance = new ActivityQueue();
    private final List<ActivityAction> actions = new ArrayList<>();

    public static ActivityQueue getInstance() {
        return instance;
    }

    public void enqueue(ActivityAction action) {
        actions.add(action);
    }

    public boolean isEmpty() {
        return actions.isEmpty();
    }

    void runOn(Activity activity) {
        for (ActivityAction action : new ArrayList<>(actions)) {
            if (action.accepts(activity)) {
                actions.remove(action);
                action.run(activity);
            }
        }
    }
}
