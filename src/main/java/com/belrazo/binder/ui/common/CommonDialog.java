/*
 * Builds alert dialogs from a Bundle of arguments plus listeners held in fields. DialogBuilder
 * collects the title, message, button labels, the positive button's enabled state and colour, and
 * any extra values, and build hands them to a new CommonDialog. When the dialog is created,
 * onCreateDialog reads the Bundle back into an AlertDialogBuilder, and a show listener applies the
 * enabled state and colour once the buttons exist. A button click reaches the OnClickListener set
 * for that button, with the dialog itself, so the listener can read getArguments.
 */
package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * A dialog with a title, a message or a custom view, and up to two buttons whose clicks go to a
 * listener (usually the fragment that shows it).
 */
public class CommonDialog extends DialogFragment {

    public interface OnClickListener {
        void onClickPositive(CommonDialog dialog);

        void onClickNegative(CommonDialog dialog);
    }

    public interface DialogViewProvider {
        View getView(CommonDialog dialog);
    }

    /**
     * Only DialogBuilder.build sets these. They are fields, not arguments, so a CommonDialog made
     * any other way has no listeners, and its buttons only close the dialog.
     */
    private OnClickListener positiveListener;
    private OnClickListener negativeListener;
    private DialogViewProvider viewProvider;

    public void setViewProvider(DialogViewProvider viewProvider) {
        this.viewProvider = viewProvider;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        // Title and message are read even when unset; a missing key yields null, which leaves that
        // part empty.
        builder.setTitle(args.getCharSequence("title"));
        builder.setMessage(args.getCharSequence("message"));
        if (viewProvider != null) {
            builder.setView(viewProvider.getView(this));
        }
        // A button appears only when its label key is in the arguments, so a dialog built without
        // setPositiveButton or setNegativeButton has no such button.
        if (args.containsKey("positive")) {
            builder.setPositiveButton(args.getCharSequence("positive"), (dialog, which) -> {
                if (positiveListener != null) {
                    positiveListener.onClickPositive(this);
                }
            });
        }
        if (args.containsKey("negative")) {
            builder.setNegativeButton(args.getCharSequence("negative"), (dialog, which) -> {
                if (negativeListener != null) {
                    negativeListener.onClickNegative(this);
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // The button views exist only once the dialog is shown, so the enabled state and colour
        // are applied here. The enabled flag is read from the arguments at show time and defaults
        // to true, so it picks up a later setPositiveButtonEnabled.
        dialog.setOnShowListener(d -> {
            View positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setEnabled(args.getBoolean("positive_enabled", true));
                if (args.containsKey("positive_color")) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(args.getInt("positive_color"));
                }
            }
        });
        return dialog;
    }

    /**
     * Enables or disables the positive button of the dialog being shown.
     */
    public void setPositiveButtonEnabled(boolean enabled) {
        // The flag is also stored in the arguments so the show listener finds it if the dialog is
        // shown again. The live button is changed only when a dialog exists.
        getArguments().putBoolean("positive_enabled", enabled);
        if (getDialog() instanceof AlertDialog) {
            View positive = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setEnabled(enabled);
            }
        }
    }

    public static class DialogBuilder {
        private final Context context;
        private final Bundle args = new Bundle();
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        /**
         * Dialogs can be dismissed with Back unless setCancelable(false) is called.
         */
        private boolean cancelable = true;
        private DialogViewProvider viewProvider;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setTitle(int resId) {
            return setTitle(context.getText(resId));
        }

        public DialogBuilder setTitle(CharSequence title) {
            args.putCharSequence("title", title);
            return this;
        }

        public DialogBuilder setMessage(int resId) {
            return setMessage(context.getText(resId));
        }

        public DialogBuilder setMessage(CharSequence message) {
            args.putCharSequence("message", message);
            return this;
        }

        public DialogBuilder setPositiveButton(int resId, OnClickListener listener) {
            return setPositiveButton(context.getText(resId), listener);
        }

        public DialogBuilder setPositiveButton(CharSequence text, OnClickListener listener) {
            args.putCharSequence("positive", text);
            positiveListener = listener;
            return this;
        }

        public DialogBuilder setPositiveButton(int resId, OnClickListener listener, int color) {
            // Only this overload sets a colour; the other positive-button setters leave any
            // earlier colour in place.
            args.putInt("positive_color", color);
            return setPositiveButton(context.getText(resId), listener);
        }

        public DialogBuilder setPositiveButtonEnabled(boolean enabled) {
            args.putBoolean("positive_enabled", enabled);
            return this;
        }

        public DialogBuilder setViewProvider(DialogViewProvider viewProvider) {
            this.viewProvider = viewProvider;
            return this;
        }

        public DialogBuilder setNegativeButton(int resId) {
            return setNegativeButton(context.getText(resId), null);
        }

        public DialogBuilder setNegativeButton(int resId, OnClickListener listener) {
            return setNegativeButton(context.getText(resId), listener);
        }

        public DialogBuilder setNegativeButton(CharSequence text, OnClickListener listener) {
            args.putCharSequence("negative", text);
            negativeListener = listener;
            return this;
        }

        /**
         * Values the dialog keeps for whoever handles its buttons.
         */
        public DialogBuilder setArguments(Bundle extras) {
            // Extras merge into the same Bundle as the other setters, so the later call wins. For
            // example, an extra keyed title replaces an earlier setTitle, and a setTitle after
            // this call replaces the extra.
            args.putAll(extras);
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CommonDialog build() {
            CommonDialog dialog = new CommonDialog();
            dialog.setArguments(args);
            dialog.setCancelable(cancelable);
            dialog.positiveListener = positiveListener;
            dialog.negativeListener = negativeListener;
            dialog.viewProvider = viewProvider;
            return dialog;
        }
    }
}
