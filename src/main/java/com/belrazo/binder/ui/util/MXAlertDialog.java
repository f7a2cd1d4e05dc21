/*
 * Builds alert, confirmation, custom-view and progress dialogs with AlertDialogBuilder and routes
 * their button clicks to small callback interfaces. The short showAlert and showMessageDialog
 * overloads all end in the four-argument showAlert with no title. Progress alerts are kept in a
 * static map keyed by their callback, so showProgressAlert and dismiss must be given the same
 * callback object to close the same dialog.
 */
package com.belrazo.binder.ui.util;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.mepsdk.R;

/**
 * One-button alerts and two-button confirmations.
 */
public class MXAlertDialog {

    public interface AlertCallback {
        void onPositiveClick();
    }

    public interface DialogActionCallback {
        void onPositiveClick();

        void onNegativeClick();
    }

    public static void showAlert(Context context, String message, AlertCallback callback) {
        showAlert(context, null, message, R.string.OK, callback);
    }

    public static void showAlert(Context context, String message, int buttonResId, AlertCallback callback) {
        showAlert(context, null, message, buttonResId, callback);
    }

    /**
     * The callback, when given, runs after the button is clicked. An alert handed the application's
     * context (the limit alerts) shows on the activity in front.
     */
    public static void showAlert(Context context, String title, String message, int buttonResId,
                                 final AlertCallback callback) {
        // A dialog cannot be shown with an application context, so the activity that
        // ActivityTracker reports as current is used instead.
        new AlertDialogBuilder(context instanceof Application ? ActivityTracker.getInstance().getCurrentActivity() : context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonResId, (dialog, which) -> {
                    // Only this path allows a null callback; showConfirmDialog, showCustom and
                    // showProgressAlert call theirs directly.
                    if (callback != null) {
                        callback.onPositiveClick();
                    }
                })
                .show();
    }

    public static void showMessageDialog(Context context, String message, AlertCallback callback) {
        showAlert(context, null, message, R.string.OK, callback);
    }

    public static void showConfirmDialog(Context context, String title, String message, int positiveResId,
                                         int negativeResId, final DialogActionCallback callback) {
        new AlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveResId, (dialog, which) -> callback.onPositiveClick())
                .setNegativeButton(negativeResId, (dialog, which) -> callback.onNegativeClick())
                .show();
    }

    /**
     * A dialog around view, with the given positive button and Cancel.
     */
    public static void showCustom(Context context, String title, View view, int positiveResId,
                                  final DialogActionCallback callback) {
        new AlertDialogBuilder(context)
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(positiveResId, (dialog, which) -> callback.onPositiveClick())
                .setNegativeButton(R.string.Cancel, (dialog, which) -> callback.onNegativeClick())
                .show();
    }

    /**
     * Holds one open progress dialog per callback; the HashMap lookup uses the callback's equals
     * and hashCode, and an entry stays until dismiss or the OK button removes it.
     */
    private static final java.util.Map<AlertCallback, android.app.Dialog> progressAlerts = new java.util.HashMap<>();

    /**
     * An alert telling that something runs, dismissed by dismiss(callback) or by its button.
     */
    public static void showProgressAlert(Context context, String message, final AlertCallback callback) {
        // Closes any dialog already shown for this callback, so showing twice replaces the first
        // alert instead of leaving it open and unreachable from the map.
        dismiss(callback);
        android.app.Dialog dialog = new AlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(R.string.OK, (d, which) -> {
                    // The entry is removed before the callback runs, so a dismiss call from inside
                    // the callback finds nothing to close.
                    progressAlerts.remove(callback);
                    callback.onPositiveClick();
                })
                .show();
        progressAlerts.put(callback, dialog);
    }

    public static void dismiss(AlertCallback callback) {
        // remove yields null for a callback never shown or already dismissed, so repeated calls do
        // nothing.
        android.app.Dialog dialog = progressAlerts.remove(callback);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
