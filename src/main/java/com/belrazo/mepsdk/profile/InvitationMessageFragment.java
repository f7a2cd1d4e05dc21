/*
 * Edits the user's invitation message in a screen with a toolbar, a fixed hint line and a text
 * field. The presenter is created in onCreate. It is attached in onViewCreated, after the text
 * field and its watcher exist, and attaching fills the field with the stored text. Each text
 * change compares the field with that loaded text to enable or disable the toolbar save item.
 * Saving hands the trimmed text to the presenter and finishes the host activity. Up navigation
 * finishes it without saving.
 */
package com.belrazo.mepsdk.profile;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.mepsdk.R;

public class InvitationMessageFragment extends BaseFragment implements InvitationMessageView {

    /**
     * Typed as ProfileMessageView but only ever an InvitationMessageInteractor. It is created in
     * onCreate and released in onDestroy.
     */
    private ProfileMessageView presenter;

    private EditText messageEditText;
    private MenuItem saveMenuItem;
    /**
     * Text last set by the presenter; typing enables save only when the field differs from it.
     */
    private String originalMessage;
    /**
     * LightingColorFilter multiplies each colour by black, which clears it, then adds the grey. A
     * disabled icon therefore draws in flat grey while keeping its shape.
     */
    private ColorFilter disabledColorFilter = new LightingColorFilter(Color.BLACK, ContextCompat.getColor(AppResources.getAppContext(), R.color.mxGrey08));

    private void setSaveEnabled(boolean enabled) {
        // The text watcher can run before onCreateOptionsMenu has set the item, for example when
        // the presenter fills the field during onViewCreated. The call is then a no-op, and menu
        // creation sets the initial state.
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(enabled);
            saveMenuItem.getIcon().setColorFilter(enabled ?
                    BrandingManager.getInstance().getBrandingColorFilter() : disabledColorFilter);
        }
    }

    private void updateSaveState(String message, boolean updateTextChanged) {
        // A null message counts as non-empty. Whitespace-only text counts as empty, so the field
        // takes focus and shows the default hint.
        boolean empty = false;
        if(message != null){
            empty = TextUtils.isEmpty(message.trim());
        }

        if (empty) {
            if (!messageEditText.hasFocus()) {
                messageEditText.requestFocus();
            }
            messageEditText.setHint(R.string.Welcome_Thank_you_for_accepting_my_invitation);
        } else {
            messageEditText.setHint("");
        }

        // On typing, saving follows whether the text differs; otherwise it is only ever disabled here
        if (updateTextChanged) {
            // Example: with originalMessage "Hi", typing "Hi!" enables save and deleting back to
            // "Hi" disables it. Whitespace-only edits also count as changes.
            setSaveEnabled(!TextUtils.equals(originalMessage, message));
        } else {
            // Nothing enables save on this path, so a text that differs from a non-empty original
            // keeps the item as inflated until the next keystroke.
            if (TextUtils.isEmpty(originalMessage) || TextUtils.equals(originalMessage, message)) {
                setSaveEnabled(false);
            }
        }
    }

    @Override
    public void setInvitationMessage(String message) {
        // Stored before setText, because setText fires the watcher. The watcher then compares the
        // new text with itself and leaves save disabled.
        this.originalMessage = message;
        messageEditText.setText(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new InvitationMessageInteractor();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // menu_editor_toolbar supplies the save item; its first state is computed from the field's
        // current text, reading messageEditText set in onViewCreated.
        inflater.inflate(R.menu.menu_editor_toolbar, menu);
        this.saveMenuItem = menu.findItem(R.id.editor_toolbar_save);
        updateSaveState(messageEditText.getText().toString(), false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_invitation_message, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the presenter last; onDestroyView has already detached the view.
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the presenter's reference to this fragment together with the view hierarchy.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Up navigation finishes the host without saving anything.
        if (itemId == android.R.id.home) {
            if (getHostActivity() != null) {
                getHostActivity().finish();
            }
            return true;
        } else if (itemId == R.id.editor_toolbar_save) {
            Editable editable = messageEditText.getText();
            // Trimmed before saving, so leading and trailing spaces are not stored, although the
            // typing check compares untrimmed text.
            String newInvitationMessage = editable.toString().trim();
            // showError writes the text to the invitation_message tag. The host is finished as
            // soon as the call returns.
            presenter.showError(newInvitationMessage);
            if (getHostActivity() != null) {
                getHostActivity().finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be an AppCompatActivity or the cast throws; a null host only skips the
        // toolbar setup.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();

        TextView hintView = (TextView) view.findViewById(R.id.edit_invitation_msg_hint);
        hintView.setText(R.string.This_message_is_automatically_sent_to_new_clients_when_you_invite_them);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.edit_invitation_msg_toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        setHasOptionsMenu(true);

        messageEditText = (EditText) view.findViewById(R.id.edit_invitation_msg_content);
        // Each change re-evaluates the hint and the save state against originalMessage.
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveState(s.toString(), true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Attached last because attachView calls setInvitationMessage, which needs messageEditText
        // and its watcher in place.
        presenter.attachView(this);
    }

}
