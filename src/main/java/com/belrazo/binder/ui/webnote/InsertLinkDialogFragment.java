/*
 * Dialog that collects a link URL and an optional title and hands them to a WEditorFragment.
 * onCreateView wires both buttons to onClick and keeps Insert disabled until the URL field holds a
 * non-blank character. onClick normalizes the URL, passes it with an HTML-escaped title to
 * insertLink when Insert was pressed, and dismisses the dialog for either button.
 */
package com.belrazo.binder.ui.webnote;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.mepsdk.R;

/**
 * Must be built through newInstance, which sets mEditorFragment and the target fragment.
 */
public class InsertLinkDialogFragment extends DialogFragment implements View.OnClickListener {

    private EditText urlEditText;
    private EditText titleEditText;
    private WEditorFragment mEditorFragment;

    public InsertLinkDialogFragment() {
    }

    public static InsertLinkDialogFragment newInstance(WEditorFragment editorFragment) {
        InsertLinkDialogFragment fragment = new InsertLinkDialogFragment();
        fragment.mEditorFragment = editorFragment;
        fragment.setTargetFragment(editorFragment, 0);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        String url = urlEditText.getText().toString();
        if (!url.trim().toLowerCase().startsWith("http")) {
            url = "http://" + url.trim();
        }
        if (v.getId() == R.id.cw_btn_insert) {
            // Only newInstance sets this field, and it is lost when the framework recreates the
            // fragment; the target fragment is restored, so it serves as the fallback.
            if (mEditorFragment == null) {
                mEditorFragment = (WEditorFragment) getTargetFragment();
            }
            // The title is escaped, so "a<b" becomes "a&lt;b"; the URL is passed as built above.
            mEditorFragment.insertLink(url, TextUtils.htmlEncode(titleEditText.getText().toString()));
        }
        this.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.insert_link));
        View view = inflater.inflate(R.layout.fragment_we_link_dialog, container);
        urlEditText = (EditText) view.findViewById(R.id.cw_et_link_url);
        urlEditText.setHint(getString(R.string.URL)+"("+getString(R.string.Required)+")");
        titleEditText = (EditText) view.findViewById(R.id.cw_et_link_title);

        Button cancelButton = (Button) view.findViewById(R.id.cw_btn_cancel);
        final Button insertButton = (Button) view.findViewById(R.id.cw_btn_insert);

        insertButton.setEnabled(false);
        cancelButton.setOnClickListener(this);
        insertButton.setOnClickListener(this);
        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input such as "   " trims to length 0 and keeps Insert disabled.
                if (TextUtils.isEmpty(s) || s.toString().trim().length() <= 0) {
                    insertButton.setEnabled(false);
                } else {
                    insertButton.setEnabled(true);
                }
            }
        });
        return view;
    }
}
