package com.belrazo.mepsdk.profile.presence;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.mepsdk.R;

/**
 * Edits the user's presence: the status list (mode 0) or an out-of-office message (mode 1).
 * Adding or editing a status of one's own opens the message editor over the list.
 */
public class EditPresenceActivity extends BaseActivity implements EditPresenceFragment.PresenceListener,
        EditOooMessageFragment.OnCloseListener {

    public static void start(Activity activity, int mode) {
        Intent intent = new Intent(activity, EditPresenceActivity.class);
        intent.putExtra("mode", mode);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_container);
        if (savedInstanceState != null) {
            return;
        }
        if (getIntent().getIntExtra("mode", 0) == 1) {
            showEditor(null, false);
        } else {
            EditPresenceFragment fragment = new EditPresenceFragment();
            fragment.setListener(this);
            getSupportFragmentManager().beginTransaction().add(R.id.mep_container, fragment).commit();
        }
    }

    private void showEditor(PresenceStatus status, boolean overList) {
        EditOooMessageFragment editor = EditOooMessageFragment.newInstance(status);
        editor.setListener(this);
        if (overList) {
            getSupportFragmentManager().beginTransaction().replace(R.id.mep_container, editor)
                    .addToBackStack(null).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.mep_container, editor).commit();
        }
    }

    @Override
    public void onAdd() {
        showEditor(null, true);
    }

    @Override
    public void onEdit(PresenceStatus status) {
        showEditor(status, true);
    }

    /**
     * The editor closes back to the list, or ends the screen when it was opened on its own.
     */
    @Override
    public void onClose() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
