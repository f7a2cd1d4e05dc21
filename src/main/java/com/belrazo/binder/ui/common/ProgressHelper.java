package com.belrazo.binder.ui.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * The one blocking progress dialog of the app.
 */
public class ProgressHelper {
    private static ProgressDialog dialog;

    /**
     * Replaces a dialog still showing.
     */
    public static void show(Context context, String message, boolean cancelable) {
        hide();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void show(Context context) {
        show(context, null, false);
    }

    public static void hide() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * Hides the dialog only when it was shown for this context, e.g. from its activity's
     * onDestroy.
     */
    public static void release(Context context) {
        if (dialog != null && (dialog.getContext() == context
                || dialog.getContext() instanceof ContextWrapper
                && ((ContextWrapper) dialog.getContext()).getBaseContext() == context)) {
            hide();
        }
    }
}
