/*
 * Shows an editor for a message with a title field and a content field, used both to create a new
 * message and to edit an existing PresenceStatus. The status travels in the fragment arguments as
 * a bundle and is rebuilt in onCreate, which also creates the OooEditPresenterImpl. onViewCreated
 * wires the header buttons and two text watchers that keep the save button in step with both
 * fields, then attaches the presenter. The presenter is detached in onDestroyView and cleaned up
 * in onDestroy. Closing always goes through the optional OnCloseListener set by the host.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.mepsdk.R;

/**
 * Acts as the click handler for both header buttons and as the ClosableView the presenter can ask
 * to close.
 */
public class EditOooMessageFragment extends BaseFragment implements ClosableView, View.OnClickListener {
    private PresenceStatus status;
    private EditText contentEdit;
    private EditText titleEdit;
    private ImageButton rightButton;
    private TextView titleView;
    private OnCloseListener listener;

    private LinearLayout titleGroup;
    private LinearLayout contentGroup;

    private ImageButton leftButton;
    private OooEditPresenter presenter;

    /**
     * A null status leaves the arguments unset. Otherwise the status is stored as a bundle, so the
     * framework restores it if the fragment is recreated.
     */
    static EditOooMessageFragment newInstance(PresenceStatus s) {
        EditOooMessageFragment fragment = new EditOooMessageFragment();
        if (s != null) {
            fragment.setArguments(s.toBundle());
        }

        return fragment;
    }

    /**
     * Does nothing when no listener has been set, so the host must call setListener before closing
     * can have any effect.
     */
    @Override
    public void close() {
        if (listener != null) {
            listener.onClose();
        }
    }

    public void setListener(OnCloseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The left button closes without saving, and any typed text is discarded.
        if (id == R.id.btn_left_custom) {
            if (listener != null) {
                listener.onClose();
            }
        } else if (id == R.id.btn_right_custom) {
            // Both fields are trimmed, so "  Away  " is saved as "Away".
            String title = titleEdit.getText().toString().trim();
            String content = contentEdit.getText().toString().trim();
            // The fixed value 400 is passed to the presenter unchanged along with the trimmed
            // text. Saving does not close the fragment here.
            presenter.saveMessage(400, title, content);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation, so the fields show the status from the arguments and not any
        // unsaved edits.
        status = PresenceStatus.fromBundle(getArguments());
        // The presenter must exist before onViewCreated calls attachView on it.
        presenter = new OooEditPresenterImpl(status);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_editor_toolbar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_ooo_message, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        leftButton = view.findViewById(R.id.btn_left_custom);
        leftButton.setOnClickListener(this);
        titleView = view.findViewById(R.id.tv_title_custom);
        // A null status means a new message, and a non-null status means an existing one is being
        // edited.
        titleView.setText(status == null ? R.string.New_Message : R.string.Edit_Message);
        rightButton = view.findViewById(R.id.btn_right_custom);
        rightButton.setOnClickListener(this);

        titleEdit = view.findViewById(R.id.edit_ooo_msg_title);
        contentEdit = view.findViewById(R.id.edit_ooo_msg_content);

        titleGroup = view.findViewById(R.id.edit_ooo_msg_title_group);
        contentGroup = view.findViewById(R.id.edit_ooo_msg_content_group);
        // Each watcher re-reads the other field, so the save button depends on both fields
        // whichever one changed.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = contentEdit.getText().toString();
                if (!hasText(s) || !hasText(content)) {
                    rightButton.setEnabled(false);
                } else {
                    // For a default status the button stays disabled even when both fields have
                    // text, so defaults can't be saved from this screen.
                    rightButton.setEnabled(status == null ? true : !status.isDefault());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String title = titleEdit.getText().toString();

                if (!hasText(s) || !hasText(title)) {
                    rightButton.setEnabled(false);
                } else {
                    rightButton.setEnabled(status == null ? true : !status.isDefault());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The watchers are registered before these setText calls, so the calls themselves set the
        // initial button state. For a status titled "Away" with a non-blank description, the title
        // watcher first sees empty content and disables the button. The content watcher then sees
        // both fields filled and enables it, unless the status is a default.
        titleEdit.setText(status == null ? "" : status.title);
        contentEdit.setText(status == null ? "" : status.description);
        // Default statuses are shown read-only, with both fields and their groups disabled. A new
        // message leaves every field enabled.
        if (status != null) {
            titleEdit.setEnabled(!status.isDefault());
            contentEdit.setEnabled(!status.isDefault());
            titleGroup.setEnabled(!status.isDefault());
            contentGroup.setEnabled(!status.isDefault());
        }

        // Attached last, after every view lookup has finished.
        presenter.attachView(this);
    }

    /**
     * Null or whitespace-only text counts as empty. For example, "   " trims to length 0 and keeps
     * the save button disabled.
     */
    private boolean hasText(CharSequence s) {
        return s != null && s.toString().trim().length() > 0;
    }

    /**
     * Implemented by the host to remove or replace this editor when the user leaves it.
     */
    public interface OnCloseListener {
        void onClose();

    }
}
