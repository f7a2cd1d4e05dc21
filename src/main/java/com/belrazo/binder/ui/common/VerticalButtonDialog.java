/*
 * Builds an AlertDialog whose title, message and up to three buttons live in a custom inflated
 * layout instead of the platform's own title and button areas. The nested Builder overrides the
 * standard setters so that each one records its text and listener in fields of its own; most also
 * forward to the superclass. create() then reads those fields once to fill the inflated views,
 * tints all buttons with the branding color and wires every click to the stored listener followed
 * by dismiss. Setters therefore have to be called before create() or show(); later calls do not
 * reach a dialog that was already built.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.mepsdk.R;

public class VerticalButtonDialog extends AlertDialog {

    /**
     * Only Builder.create() constructs this, with the Builder's context.
     */
    protected VerticalButtonDialog(Context context) {
        super(context);
    }

    public static class Builder extends AlertDialog.Builder {

        /**
         * Text kept for the custom tv_title and tv_message views; create() reads these fields and
         * not anything held by the superclass builder.
         */
        private CharSequence title;
        private CharSequence message;

        private CharSequence positiveText;
        private CharSequence neutralText;
        private CharSequence negativeText;

        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnClickListener negativeListener;

        /**
         * Defaults to false and create() always applies it, so a dialog built without
         * setCancelable(true) cannot be cancelled by the user, unlike a plain AlertDialog, which
         * is cancelable by default.
         */
        private boolean cancelable;

        public Builder(Context context) {
            super(context);
        }

        @Override
        public AlertDialog.Builder setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            this.cancelable = cancelable;
            return this;
        }

        @Override
        public AlertDialog.Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        @Override
        public AlertDialog.Builder setTitle(int textId) {
            this.title = getContext().getText(textId);
            return this;
        }

        @Override
        public AlertDialog.Builder setMessage(CharSequence message) {
            super.setMessage(message);
            this.message = message;
            return this;
        }

        @Override
        public AlertDialog.Builder setMessage(int textId) {
            super.setMessage(textId);
            this.message = getContext().getText(textId);
            return this;
        }

        @Override
        public AlertDialog.Builder setPositiveButton(CharSequence text,
                final DialogInterface.OnClickListener listener) {
            super.setPositiveButton(text, listener);
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        @Override
        public AlertDialog.Builder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            this.positiveText = getContext().getText(textId);
            this.positiveListener = listener;
            return this;
        }

        @Override
        public AlertDialog.Builder setNeutralButton(CharSequence text,
                final DialogInterface.OnClickListener listener) {
            super.setNeutralButton(text, listener);
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        @Override
        public AlertDialog.Builder setNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
            super.setNeutralButton(textId, listener);
            this.neutralText = getContext().getText(textId);
            this.neutralListener = listener;
            return this;
        }

        @Override
        public AlertDialog.Builder setNegativeButton(CharSequence text,
                final DialogInterface.OnClickListener listener) {
            super.setNegativeButton(text, listener);
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        @Override
        public AlertDialog.Builder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            this.negativeText = getContext().getText(textId);
            this.negativeListener = listener;
            return this;
        }

        @Override
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        @Override
        public AlertDialog create() {
            final VerticalButtonDialog dialog = new VerticalButtonDialog(getContext());
            // Inflated with a null parent; the view gets its layout parameters once setView places
            // it in the dialog.
            View container = LayoutInflater.from(getContext()).inflate(R.layout.dialog_with_vertical_button, null);

            dialog.setView(container);
            dialog.setCancelable(cancelable);

            final TextView titleView = (TextView) container.findViewById(R.id.tv_title);
            // TextUtils.isEmpty is true for both null and zero length, so the view is made VISIBLE
            // only when there is real text; otherwise it keeps the visibility the layout gives it.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }

            final TextView messageView = (TextView) container.findViewById(R.id.tv_message);
            if (!TextUtils.isEmpty(message)) {
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            }

            // Read once per create() and applied to all three buttons, so a branding change only
            // reaches dialogs created afterwards.
            int textColor = BrandingManager.getInstance().getBrandingColor();

            final TextView positiveView = (TextView) container.findViewById(R.id.btn_positive);
            final TextView negativeView = (TextView) container.findViewById(R.id.btn_negative);
            final TextView neutralView = (TextView) container.findViewById(R.id.btn_neutral);

            if (!TextUtils.isEmpty(positiveText)) {
                positiveView.setText(positiveText);
                positiveView.setVisibility(View.VISIBLE);
            }
            // The click handler is set even when no positive text was given. It first calls the
            // stored listener with this dialog and BUTTON_POSITIVE, then dismisses, so the
            // listener still sees the dialog open; a null listener only dismisses.
            positiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });
            positiveView.setTextColor(textColor);

            if (!TextUtils.isEmpty(negativeText)) {
                negativeView.setText(negativeText);
                negativeView.setVisibility(View.VISIBLE);
            }
            // Same pattern as the positive button, passing BUTTON_NEGATIVE.
            negativeView.setTextColor(textColor);
            negativeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });

            if (!TextUtils.isEmpty(neutralText)) {
                neutralView.setText(neutralText);
                neutralView.setVisibility(View.VISIBLE);
            }
            // Same pattern again, passing BUTTON_NEUTRAL.
            neutralView.setTextColor(textColor);
            neutralView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (neutralListener != null) {
                        neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                    dialog.dismiss();
                }
            });

            return dialog;
        }
    }
}
