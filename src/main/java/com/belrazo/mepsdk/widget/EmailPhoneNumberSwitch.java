package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belrazo.mepsdk.R;

/**
 * The link under an account field that swaps e-mail entry for phone entry. Selected means the
 * phone number is entered (the link then offers the e-mail back). A tap swaps, unless the screen
 * sets its own click listener.
 */
public class EmailPhoneNumberSwitch extends AppCompatTextView {

    public interface OnSwitchListener {
        void onSwitched(boolean selected);
    }

    private boolean selected;
    private OnSwitchListener listener;

    public EmailPhoneNumberSwitch(Context context) {
        this(context, null);
    }

    public EmailPhoneNumberSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.Use_phone_number);
        setOnClickListener(v -> setEmailSelected(!selected));
    }

    public void setOnSelectedListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    public void setEmailSelected(boolean selected) {
        this.selected = selected;
        setText(selected ? R.string.Use_email_address : R.string.Use_phone_number);
        if (listener != null) {
            listener.onSwitched(selected);
        }
    }

    public boolean isEmailSelected() {
        return selected;
    }
}
