package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Team members, one row each: the name opens the chat with them, the call button calls them.
 */
public class TeamMemberAdapter extends RecyclerView.Adapter<TeamMemberAdapter.MemberHolder> {

    public enum DisplayMode {
        Card,
        List
    }

    public interface TeamMemberListener {
        void onCallClick(UserBinder group, UserRelation relation);

        void onItemClick(UserRelation relation);
    }

    private final Context context;
    private final TeamMemberListener listener;
    private final DisplayMode mode;
    private final List<RelationItem> members = new ArrayList<>();

    public TeamMemberAdapter(Context context, TeamMemberListener listener, DisplayMode mode) {
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    public void setMembers(List<RelationItem> items) {
        members.clear();
        members.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int padding = mode == DisplayMode.Card ? 24 : 12;
        row.setPadding(padding, padding, padding, padding);
        TextView name = new TextView(context);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView call = new TextView(context);
        call.setText(R.string.Call);
        row.addView(call);
        return new MemberHolder(row, name, call);
    }

    @Override
    public void onBindViewHolder(MemberHolder holder, int position) {
        final RelationItem item = members.get(position);
        holder.name.setText(item.getRelation().getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item.getRelation());
            }
        });
        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCallClick(item.getBinder(), item.getRelation());
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    static class MemberHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView call;

        MemberHolder(View itemView, TextView name, TextView call) {
            super(itemView);
            this.name = name;
            this.call = call;
        }
    }
}
