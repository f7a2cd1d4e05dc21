package com.belrazo.binder.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.ActivityTracker;

import java.util.List;

/**
 * The app's live activities as a stack, read from the ActivityTracker the application registers.
 */
public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();

    public static ActivityStack getInstance() {
        return instance;
    }

    /**
     * The last started activity still alive, or null.
     */
    public Activity getTopActivity() {
        return ActivityTracker.getInstance().getTopActivity();
    }

    /**
     * The live activities, bottom first.
     */
    public List<Activity> getActivities() {
        return ActivityTracker.getInstance().getActivities();
    }

    /**
     * Finishes the activities above the top one of the class.
     */
    public void popTo(Class<? extends Activity> cls) {
        List<Activity> activities = getActivities();
        for (int i = activities.size() - 1; i >= 0 && activities.get(i).getClass() != cls; i--) {
            activities.get(i).finish();
        }
    }

    /**
     * Starts the activity of the class as the only one of a new task.
     */
    public void replaceWith(Class<? extends Activity> cls) {
        Context context = getTopActivity() != null ? getTopActivity() : AppResources.getAppContext();
        context.startActivity(new Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
