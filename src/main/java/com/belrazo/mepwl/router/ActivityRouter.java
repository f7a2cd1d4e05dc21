package com.belrazo.mepwl.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

/**
 * Where the app goes between its screens: the login screen (id 1001), and home after a login.
 */
public class ActivityRouter {

    /** 1001 is the login screen; other ids are those registered in ActivityRegistry. */
    public static Class<?> getActivityClass(int id) {
        if (id == 1001) {
            return OnBoardingActivity.class;
        }
        return ActivityRegistry.getActivityClass(id);
    }

    /**
     * Opens home, then replays the intent that was put aside for the login, if any.
     */
    public static void routeAfterLogin(Activity activity, Intent savedIntent) {
        MeetSdk.onLoginFinished(activity);
        if (savedIntent != null) {
            Intent intent = new Intent(savedIntent);
            intent.removeExtra("save_intent");
            intent.setClass(activity, MoxoSchemeActivity.class);
            activity.startActivity(intent);
        }
    }

    public static boolean isOnBoardingAbsent(Context context) {
        return ActivityTracker.getInstance().findActivity(OnBoardingActivity.class) == null;
    }

    public static boolean isMainViewAbsent(Context context) {
        return ActivityTracker.getInstance().findActivity(MainActivity.class) == null
                && ActivityTracker.getInstance().findActivity(DashboardActivity.class) == null;
    }

    public static void openMainView(Activity activity) {
        MepClientInternal.showHome(activity);
    }

    /** Work queued for the login screen, which is not up (see MEPNotificationActivity). */
    public static boolean hasPendingRoute(Context context) {
        return !ActivityQueue.getInstance().isEmpty() && isOnBoardingAbsent(context);
    }

    public static void route(Activity activity) {
        activity.startActivity(new Intent(activity, OnBoardingActivity.class));
    }

    /** Work queued for home, which is not up. */
    public static boolean hasPendingLinkedRoute(Context context) {
        return !ActivityQueue.getInstance().isEmpty() && isMainViewAbsent(context);
    }

    public static void routeLinked(Activity activity) {
        openMainView(activity);
    }
}
