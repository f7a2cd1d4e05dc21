/*
 * Shows presence statuses with a title, an optional description and a check mark on the one that
 * matches the current presence info. Both setters replace their value and redraw every row. Row
 * taps select a status; the edit and delete buttons, shown only for statuses that are not built
 * in, report that status to the listener.
 */
package com.belrazo.mepsdk.profile.presence;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The statuses to pick from; the current one is checked. The user's own statuses can be edited
 * and deleted, the built-in ones only picked.
 */
class PresenceStatusAdapter extends RecyclerView.Adapter<PresenceStatusAdapter.StatusHolder> {

    interface StatusActionListener {
        void onDelete(PresenceStatus presence);

        void onEdit(PresenceStatus presence);

        void onSelect(PresenceStatus presence);
    }

    private final StatusActionListener listener;
    private List<PresenceStatus> statuses = new ArrayList<>();
    /**
     * Null until setPresenceInfo is called; while it is null, no row is checked.
     */
    private PresenceInteractor.PresenceInfo current;

    PresenceStatusAdapter(StatusActionListener listener) {
        this.listener = listener;
    }

    void setStatuses(List<PresenceStatus> statuses) {
        this.statuses = statuses;
        notifyDataSetChanged();
    }

    void setPresenceInfo(PresenceInteractor.PresenceInfo info) {
        this.current = info;
        notifyDataSetChanged();
    }

    /**
     * A row is current only when its status code equals the current one. A built-in row then
     * matches when there is no custom message, and a user row matches when the custom message
     * equals its title. Example: current status 200 with no custom message checks the built-in
     * busy row; with the custom message "At lunch" it checks the user row titled "At lunch" with
     * status 200.
     */
    private boolean isCurrent(PresenceStatus status) {
        if (current == null || current.status != status.status) {
            return false;
        }
        return status.isDefault() ? !current.hasCustomMessage
                : current.hasCustomMessage && status.title != null && status.title.equals(current.message);
    }

    @Override
    public StatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StatusHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_item_presence_status, parent, false));
    }

    @Override
    public void onBindViewHolder(StatusHolder holder, int position) {
        final PresenceStatus status = statuses.get(position);
        holder.title.setText(status.title);
        holder.description.setText(status.description);
        // Empty and null descriptions both hide the field, so the title stands alone.
        holder.description.setVisibility(status.description == null || status.description.isEmpty() ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the check mark's space, so titles line up whether a row
        // is checked or not.
        holder.check.setVisibility(isCurrent(status) ? View.VISIBLE : View.INVISIBLE);
        holder.edit.setVisibility(status.isDefault() ? View.GONE : View.VISIBLE);
        holder.delete.setVisibility(status.isDefault() ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> listener.onSelect(status));
        holder.edit.setOnClickListener(v -> listener.onEdit(status));
        holder.delete.setOnClickListener(v -> listener.onDelete(status));
    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }

    static class StatusHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View check;
        final View edit;
        final View delete;

        StatusHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.presence_status_title);
            description = itemView.findViewById(R.id.presence_status_description);
            check = itemView.findViewById(R.id.presence_status_check);
            edit = itemView.findViewById(R.id.presence_status_edit);
            delete = itemView.findViewById(R.id.presence_status_delete);
        }
    }
}
