/*
 * Shows a multi-line editor in an alert dialog, prefilled from the "description" argument, and
 * passes the edited text to the ChatView listener's showToast when Done is tapped. Both buttons
 * hide the soft keyboard.
 */
package com.belrazo.binder.ui.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

public class EditDescriptionDialog extends android.support.v4.app.DialogFragment {

    private ChatView listener;

    /**
     * The text travels in the arguments bundle, which the framework keeps when it recreates the
     * fragment. The listener is only a field, so it must be set again on a recreated instance.
     */
    public static EditDescriptionDialog newInstance(String description) {
        EditDescriptionDialog fragment = new EditDescriptionDialog();

        Bundle args = new Bundle();
        args.putString("description", description);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(ChatView listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        builder.setTitle(R.string.Edit);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_with_edit, null);

        final EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.setMinLines(6);
        // A missing key gives an empty editor rather than null.
        String description = super.getArguments().getString("description", "");
        editText.setText(description);
        // Puts the cursor after the existing text.
        if (!TextUtils.isEmpty(description)) {
            editText.setSelection(description.length());
        }
        builder.setView(view);

        builder.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, Done only hides the keyboard and the edit is dropped.
                if (listener != null) {
                    listener.showToast(editText.getText().toString());
                }
                UiUtils.hideKeyboard(getActivity(), editText);
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UiUtils.hideKeyboard(getActivity(), editText);
                    }
                }
        );
        return builder.create();
    }
}
