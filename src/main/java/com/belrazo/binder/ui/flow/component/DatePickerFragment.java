/*
 * Adds an optional clear button to the library's date picker dialog. When the arguments hold
 * "showCustomButton" as true, onCreateView appends the button to the dialog's root view; a click
 * reports the dialog's tag and the button to the listener set through setOnButtonClickListener,
 * then closes the dialog. The listener is a plain field, so a recreated dialog has none until it
 * is set again.
 */
package com.belrazo.binder.ui.flow.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.mepsdk.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

/**
 * A date picker that, with the "showCustomButton" argument, also offers a button that clears the
 * date; the listener hears of it by the dialog's tag.
 */
public class DatePickerFragment extends DatePickerDialog {

    public interface OnButtonClickListener {
        void onDialogButton(String tag, View clickedButton);
    }

    private OnButtonClickListener buttonClickListener;

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The button is added only when the root is a ViewGroup that can hold it.
        if (getArguments() != null && getArguments().getBoolean("showCustomButton") && view instanceof ViewGroup) {
            Button clear = new Button(getActivity());
            clear.setId(R.id.btn_date_picker_clear);
            clear.setText(R.string.Clear);
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonClickListener != null) {
                        // The tag tells one listener which of several pickers was cleared.
                        buttonClickListener.onDialogButton(getTag(), v);
                    }
                    // The dialog closes on a click even when no listener is set.
                    dismiss();
                }
            });
            ((ViewGroup) view).addView(clear);
        }
        return view;
    }
}
