/*
 * Inflates the decline form and, when its decline button is tapped, returns the reason field's
 * text to the host activity with RESULT_OK, then finishes that activity.
 */
package com.belrazo.binder.ui.files.sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.mepsdk.R;

/**
 * Asks why the user declines to sign; the reason comes back as the result extra
 * "KEY_DECLINE_REASON".
 */
public class SignDeclineFragment extends Fragment implements View.OnClickListener {
    private EditText reasonEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_decline, container, false);
        reasonEdit = view.findViewById(R.id.et_decline_reason);
        view.findViewById(R.id.btn_decline).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        // Surrounding spaces are removed, and the extra is set even when the field is blank.
        data.putExtra("KEY_DECLINE_REASON", reasonEdit.getText().toString().trim());
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
