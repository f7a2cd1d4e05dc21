/*
 * Keeps the full conversation list and a filtered copy that the RecyclerView shows.
 * setConversations and filter both rebuild the copy from the full list using the last query, and
 * each row tap goes to the listener with its conversation.
 */
package com.belrazo.mepsdk.profile.presence;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import java.util.Locale;

/**
 * Conversations, filtered by a name typed in the search field.
 */
class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.Holder> {

    interface Listener {
        void onConversationClick(View view, UserBinder conversation);
    }

    private final Listener listener;
    /**
     * Holds the caller's list itself, not a copy; null is replaced by an empty list.
     */
    private List<UserBinder> all = new ArrayList<>();
    private final List<UserBinder> shown = new ArrayList<>();
    /**
     * Stored lowercased, so a new list passed to setConversations is filtered the same way.
     */
    private String query = "";

    ConversationsAdapter(Listener listener) {
        this.listener = listener;
    }

    void setConversations(List<UserBinder> conversations) {
        all = conversations == null ? new ArrayList<>() : conversations;
        filter(query);
    }

    void filter(String query) {
        this.query = query == null ? "" : query.toLowerCase(Locale.ENGLISH);
        shown.clear();
        for (UserBinder binder : all) {
            String name = BinderUtils.getBinderName(binder);
            // An empty query keeps every conversation; otherwise the match is a case-insensitive
            // substring test on the name. For example, the query "Tea" becomes "tea" and keeps
            // "Project Team". Conversations with a null name are dropped.
            if (TextUtils.isEmpty(this.query) || (name != null && name.toLowerCase(Locale.ENGLISH).contains(this.query))) {
                shown.add(binder);
            }
        }
        // A full refresh is used because the filtered list may change anywhere.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_item_shared_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final UserBinder binder = shown.get(position);
        holder.name.setText(BinderUtils.getBinderName(binder));
        AvatarHelper.showChatCover(holder.cover, binder);
        holder.itemView.setOnClickListener(v -> listener.onConversationClick(v, binder));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final MXCoverView cover;
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.shared_conversation_cover);
            name = itemView.findViewById(R.id.shared_conversation_name);
        }
    }
}
