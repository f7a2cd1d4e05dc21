/*
 * Lists the user's presence statuses in a RecyclerView through PresenceStatusAdapter and lets the
 * user select, edit, add or delete them. Selecting a status goes straight to the presenter. Edit
 * and add are passed to the host through PresenceListener. Delete first shows a confirmation
 * dialog whose positive click rebuilds the status from the dialog arguments and calls
 * presenter.deleteStatus. The presenter is created with the current user when the fragment is
 * constructed, attached in onViewCreated, detached in onDestroyView and cleaned up in onDestroy.
 * Its callbacks drive refreshList, showPresence and showError, and showPresence hides or explains
 * the list when customising is blocked.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

public class EditPresenceFragment extends BaseFragment implements PresenceView {
    /**
     * Declared before the adapter field because field initializers run in order, so the adapter at
     * construction receives a non-null listener.
     */
    private final PresenceStatusAdapter.StatusActionListener adapterListener = new PresenceStatusAdapter.StatusActionListener() {
        @Override
        public void onDelete(PresenceStatus presence) {
            confirmDelete(presence);
        }

        @Override
        public void onEdit(PresenceStatus presence) {
            if (listener != null) {
                listener.onEdit(presence);
            }
        }

        @Override
        public void onSelect(PresenceStatus presence) {
            presenter.updateStatus(presence);
        }
    };

    /**
     * Read when the fragment is constructed, and it must be initialised before the presenter field
     * below, which takes it.
     */
    private final OrgMember session = MyProfileInteractorImpl.getInstance().getCurrentUser();
    private final PresencePresenter presenter = new PresencePresenterImpl(session);

    private PresenceStatusAdapter adapter = new PresenceStatusAdapter(adapterListener);

    private TextView hintView;
    private PresenceListener listener;

    /**
     * Customising is blocked when the info is null or disabled, and when status is 200 while
     * allowedInMeeting is false. Every other state is editable.
     */
    private static boolean isEditable(PresenceInteractor.PresenceInfo state) {
        if (state == null) {
            return false;
        }

        if (state.isDisabled()) {
            return false;
        }

        if (state.status == 200 && !state.allowedInMeeting) {
            return false;
        }

        return true;
    }

    /**
     * Without a host activity or a status, no dialog is shown and nothing is deleted.
     */
    private void confirmDelete(PresenceStatus status) {
        FragmentActivity activity = getHostActivity();
        if (activity == null || status == null) {
            return;
        }

        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(activity);
        builder.setTitle(R.string.Delete_Status);
        builder.setMessage(R.string.You_wont_be_able_to_recover);
        builder.setPositiveButton(R.string.Delete, this, AppResources.getColor(R.color.mxColorDanger));
        builder.setNegativeButton(R.string.Cancel, this);

        Bundle args = new Bundle();
        // The status is passed as a bundle in the dialog arguments under "entity", and
        // onClickPositive reads it back from there.
        args.putBundle("entity", status.toBundle());
        builder.setArguments(args);

        // The tag "delete_presence_status" is what onClickPositive checks to tell this dialog
        // apart from the "error" dialog.
        super.showDialog(builder.build(), "delete_presence_status");
    }

    @Override
    public void showError(int code) {
        // Errors that arrive after the fragment has lost its activity are dropped without a
        // dialog.
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(activity);
        // 3000 is reported when there is no network connection
        if (code == 3000) {
            builder.setTitle(R.string.No_Internet_Connection);
            builder.setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
            builder.setPositiveButton(R.string.OK, this);
        } else {
            builder.setTitle(R.string.Something_went_wrong);
            builder.setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
            builder.setPositiveButton(R.string.OK, this);
        }
        super.showDialog(builder.build(), "error");
    }

    void setListener(PresenceListener listener) {
        this.listener = listener;
    }

    @Override
    public void refreshList() {
        // The presenter builds the list, with the default statuses first and the stored templates
        // after them.
        adapter.setStatuses(presenter.getStatuses());
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);

        final String tag = dialog.getTag();
        Bundle args = dialog.getArguments();
        if (args == null) {
            return;
        }

        // Only the delete confirmation triggers a delete. Positive clicks on error dialogs end at
        // this check.
        if ("delete_presence_status".equals(tag)) {
            final PresenceStatus status = PresenceStatus.fromBundle(args.getBundle("entity"));
            presenter.deleteStatus(status);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_presence, container, false);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handed to the host. With no listener set, the event is still consumed
        // and nothing happens.
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onClose();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast assumes the host is an AppCompatActivity, which the toolbar setup needs.
        final AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar((Toolbar) view.findViewById(R.id.edit_presence_toolbar));

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is enabled only when an action bar exists, since the up arrow
                // is its only handled item.
                setHasOptionsMenu(true);
            }
        }

        RecyclerView list = view.findViewById(R.id.edit_presence_status_list);
        list.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        view.findViewById(R.id.edit_presence_status_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdd();
                }
            }
        });

        // Kept as a field so that showPresence, which the presenter triggers, can update it.
        hintView = view.findViewById(R.id.edit_presence_status_disable_hint);

        // Attaching makes the presenter refresh the list at once, so the adapter is set on the
        // RecyclerView first.
        presenter.attachView(this);
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceInfo state) {
        hideProgress();

        // The adapter receives the state even when it is null, and uses it alongside the status
        // list.
        adapter.setPresenceInfo(state);

        // Visibility follows isEditable, and the text below follows the same two blocking
        // conditions. A null state shows the hint with the text it already had.
        hintView.setVisibility(isEditable(state) ? View.GONE : View.VISIBLE);
        if (state != null && state.isDisabled()) {
            hintView.setText(R.string.You_are_unable_to_customize_your_status);
        } else if (state != null && state.status == 200 && !state.allowedInMeeting) {
            hintView.setText(R.string.You_are_unable_to_customize_your_status_while_in_a_meeting);
        }
    }

    /**
     * Implemented by the host to navigate away, open the editor for a new status, or open it for
     * an existing one.
     */
    interface PresenceListener {
        void onClose();

        void onAdd();

        void onEdit(PresenceStatus status);
    }
}
