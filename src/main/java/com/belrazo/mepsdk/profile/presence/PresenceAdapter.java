/*
 * Binds each conversation in the list to a row with its name and chat cover, and passes the tapped
 * row's view and conversation to the click listener. The list is set from outside and shown in
 * order, with no filtering.
 */
package com.belrazo.mepsdk.profile.presence;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations shared with a user, shown on the user's profile; a tap opens one.
 */
public class PresenceAdapter extends RecyclerView.Adapter<PresenceAdapter.BinderHolder> {

    public interface OnItemClickListener {
        void onItemClick(View v, UserBinder binder);
    }

    private final OnItemClickListener listener;
    private List<UserBinder> items = new ArrayList<>();

    public PresenceAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<UserBinder> items) {
        // Keeps the given list itself and does not notify the RecyclerView, so rows change only
        // when it next lays out or is notified. The list must not be null, since getItemCount
        // calls size() on it.
        this.items = items;
    }

    @Override
    public BinderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BinderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_item_shared_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(BinderHolder holder, int position) {
        final UserBinder binder = items.get(position);
        holder.name.setText(BinderUtils.getBinderName(binder));
        AvatarHelper.showChatCover(holder.cover, binder);
        // Each bind sets a fresh click listener that captures this position's conversation, so a
        // recycled row never reports the one it showed before.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, binder));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class BinderHolder extends RecyclerView.ViewHolder {
        final MXCoverView cover;
        final TextView name;

        BinderHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.shared_conversation_cover);
            name = itemView.findViewById(R.id.shared_conversation_name);
        }
    }
}
