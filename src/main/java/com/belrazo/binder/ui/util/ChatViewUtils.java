/*
 * Builds snackbars on a view and shows them. All three show methods go through createSnackbar and
 * return the shown bar, so callers can dismiss it early.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Snackbars over a screen's content view.
 */
public class ChatViewUtils {

    /**
     * A snackbar that is not shown yet; with dismissible it gets a close action.
     */
    public static Snackbar createSnackbar(Context context, View view, CharSequence message, int duration,
                                          boolean dismissible) {
        // Snackbar.make searches up from view for a CoordinatorLayout or the window's content
        // frame, so any view on the screen can anchor the bar.
        final Snackbar snackbar = Snackbar.make(view, message, duration);
        if (dismissible) {
            // The final local lets the lambda capture the bar; tapping OK just dismisses it.
            snackbar.setAction(android.R.string.ok, v -> snackbar.dismiss());
        }
        return snackbar;
    }

    public static Snackbar showSnackbar(Activity activity, View view, CharSequence message, int duration,
                                        boolean dismissible) {
        Snackbar snackbar = createSnackbar(activity, view, message, duration, dismissible);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showSnackbar(View view, CharSequence message, int duration) {
        // Passes false, so this bar never gets the close action.
        Snackbar snackbar = createSnackbar(view.getContext(), view, message, duration, false);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showSnackbar(View view, int messageResId, int duration) {
        return showSnackbar(view, view.getContext().getString(messageResId), duration);
    }
}
