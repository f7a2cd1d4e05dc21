/*
 * Keeps a list of SyncState receipts, each a member and a timestamp, and binds each to a row with
 * the member's name and the date and time read. setReceipts replaces the whole list without
 * notifying, while updateReceipt changes or appends one member's entry and notifies only that row.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per member who read the feed: the member's name and when they read it.
 */
public class ReadReceiptsAdapter extends RecyclerView.Adapter<ReadReceiptsAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView timeView;

        Holder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_receipt_name);
            timeView = view.findViewById(R.id.tv_receipt_time);
        }
    }

    private final Context context;
    private final List<BinderInteractorContract.SyncState> receipts = new ArrayList<>();

    public ReadReceiptsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the states in but does not notify the RecyclerView; a caller replacing a list on
     * screen must call notifyDataSetChanged. A null list throws.
     */
    public void setReceipts(List<BinderInteractorContract.SyncState> states) {
        receipts.clear();
        receipts.addAll(states);
    }

    /**
     * Replaces the member's receipt, or adds it.
     */
    public void updateReceipt(BinderInteractorContract.SyncState state) {
        // Members are matched with equals and only the first match is replaced. Example: with
        // receipts for A and B, a new state for B replaces index 1 and redraws it, while one for C
        // is appended at index 2.
        for (int i = 0; i < receipts.size(); i++) {
            if (receipts.get(i).member.equals(state.member)) {
                receipts.set(i, state);
                notifyItemChanged(i);
                return;
            }
        }
        receipts.add(state);
        notifyItemInserted(receipts.size() - 1);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.mx_item_read_receipt, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        BinderInteractorContract.SyncState state = receipts.get(position);
        holder.nameView.setText(state.member.getName());
        // Both date and time are shown, since a receipt may be from an earlier day.
        holder.timeView.setText(DateUtils.formatDateTime(context, state.timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }

    @Override
    public int getItemCount() {
        return receipts.size();
    }
}
