/*
 * Shows user binders as project cards, sorted newest first by an activity time that depends on
 * whether the binder is a meet. setProjects replaces the list, sorts it with the comparator and
 * refreshes. addProjects and removeProjects change the list but neither sort nor notify, so
 * callers must run sortProjects and a notify method themselves. Each bind fills in the title,
 * last-activity text, unread badge, cover and "+N" member count, opens the chat on tap, and sets
 * margins that can be widened at the ends.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProjectsAdapter extends RecyclerView.Adapter<ProjectsAdapter.ProjectViewHolder> {

    private Context context;
    private List<UserBinder> projects = new ArrayList<>();
    private boolean extraSpacing = false;

    public ProjectsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return projects != null ? projects.size() : 0;
    }

    /**
     * A started meet uses its start time and an unstarted meet its creation time. Other binders
     * use their last feed time, falling back to the inner board's update time when that is zero or
     * negative. The same value drives both the sort order and the last-activity text.
     */
    private long getSortTime(UserBinder binder) {
        long time;
        if (binder.isMeet()) {
            if (binder.isMeetStarted()) {
                time = binder.getMeetStartTime();
            } else {
                time = binder.getCreatedTime();
            }
        } else {
            time = binder.getLastFeedTimestamp();
            if (time <= 0) {
                time = binder.getInnerBoard().getUpdatedTime();
            }
        }

        return time;
    }

    public void addProjects(List<UserBinder> meetings) {
        if (projects == null) {
            projects = new ArrayList<>();
        }
        projects.addAll(meetings);
    }

    /**
     * The order is descending: for times 200 and 100, compare(200, 100) returns -1, so the newest
     * activity sits at the top. Explicit comparisons avoid the overflow that subtracting two longs
     * could cause.
     */
    private final Comparator<UserBinder> comparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder meet1, UserBinder meet2) {
            long time1 = getSortTime(meet1);
            long time2 = getSortTime(meet2);
            if (time1 < time2) {
                return 1;
            } else if (time1 > time2) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    private void bindMembers(ProjectViewHolder holder, UserBinder project) {
        int total = project.getTotalMembers();

        // Only members beyond the first three are counted: a total of 5 shows the plus_x text with
        // 2, and 3 or fewer hides the view.
        if (total > 3) {
            holder.membersCount.setText(AppResources.getString(R.string.plus_x, total - 3));
            holder.membersCount.setVisibility(View.VISIBLE);
        } else {
            holder.membersCount.setVisibility(View.GONE);
        }

        // The cover is made visible on every bind before its style is chosen; binders without a
        // cover get a conversation cover.
        holder.cover.setVisibility(View.VISIBLE);
        if (!project.hasCover()) {
            AvatarHelper.showConversationCover(holder.cover, project, false);
        } else {
            AvatarHelper.showChatCover(holder.cover, project);
        }
    }

    @Override
    public void onBindViewHolder(ProjectViewHolder holder, int position) {
        final UserBinder project = projects.get(position);
        project.getMeetHost();
        holder.titleText.setText(BinderUtils.getBinderName(project));
        holder.infoText.setText(AppResources.getString(R.string.Last_activity_on, DateUtils3.formatRelative(getSortTime(project), false)));
        holder.unreadBadge.setUnreadCount(project.getUnreadFeedCount());
        bindMembers(holder, project);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OpenChat(context, null).execute(project);
            }
        });

        // Fresh layout params are built on each bind, so margins from a recycled row never carry
        // over.
        RecyclerView.LayoutParams param = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        int leftMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
        int rightMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
        int topMargin = context.getResources().getDimensionPixelSize(R.dimen.space_small);
        int bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.space_small);
        // With extra spacing, the first row gets a larger top margin and the last row a larger
        // bottom margin. Because of the else-if, a list with a single row gets only the larger top
        // margin.
        if (extraSpacing) {
            if (position == 0) {
                topMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            } else if (position == getItemCount() - 1) {
                bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            }
        }
        param.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        holder.itemView.setLayoutParams(param);
    }

    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_ex_item_projects, parent, false);
        return new ProjectViewHolder(view);
    }

    class ProjectViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private TextView infoText;
        private ExUnreadBadgeTextView unreadBadge;
        public MXCoverView cover;
        public TextView membersCount;

        public ProjectViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            infoText = (TextView) itemView.findViewById(R.id.tv_info);
            unreadBadge = (ExUnreadBadgeTextView) itemView.findViewById(R.id.tv_unread_count);
            cover = (MXCoverView) itemView.findViewById(R.id.conversation_settings_cover);
            membersCount = (TextView) itemView.findViewById(R.id.tv_members_count);
        }
    }

    /**
     * Removal relies on UserBinder equality; like addProjects, it neither re-sorts nor notifies.
     */
    public void removeProjects(List<UserBinder> meetings) {
        if (projects == null) {
            projects = new ArrayList<>();
        }
        projects.removeAll(meetings);
    }

    public void setProjects(List<UserBinder> items) {
        projects.clear();
        projects.addAll(items);
        sortProjects();
        notifyDataSetChanged();
    }

    /**
     * The setting takes effect on the next bind; nothing is refreshed here.
     */
    public void setExtraSpacing(boolean extraSpacing) {
        this.extraSpacing = extraSpacing;
    }

    /**
     * Caching is on for each binder only while the sort runs, so the comparator's repeated
     * getSortTime reads happen with it enabled; it is switched off again afterwards.
     */
    public void sortProjects() {
        for (UserBinder binder  : projects) {
            binder.setCacheEnabled(true);
        }
        Collections.sort(projects, comparator);
        for (UserBinder binder  : projects) {
            binder.setCacheEnabled(false);
        }
    }
}
