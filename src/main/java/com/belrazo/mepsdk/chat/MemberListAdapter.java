/*
 * Binds conversation members to RecyclerView rows, each with an avatar, name, title, owner label
 * and timeout badge. setMembers copies the given list into the adapter's own list and redraws
 * every row. Click handlers are attached at bind time, and only when a MemberClickListener is
 * already set. When the adapter has a binder that is an inbox, its owner row is drawn as the
 * system user, with the session user's name and an organization cover.
 */
package com.belrazo.mepsdk.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MepFeatures;
import com.belrazo.mepsdk.PresenceFeatures;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.MemberViewHolder> {
    /**
     * Owned by the adapter: setMembers clears and refills it, so later changes to the caller's
     * list do not alter the rows.
     */
    private List<Member> members = new ArrayList<>(0);
    private MemberClickListener clickListener;
    /**
     * Null when built with the one-argument constructor; each inbox check then fails, so no row is
     * treated as the system user.
     */
    private final UserBinder binder;

    MemberListAdapter(Context context) {
        this(context, null);
    }

    MemberListAdapter(Context context, UserBinder binder) {
        this.binder = binder;
    }

    @Override
    public MemberListAdapter.MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_conversation_member_info, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        final Member member = members.get(position);
        // The badge shows only for members for whom MepUiUtil.isTimeoutRequired is true.
        holder.badgeView.setVisibility(MepUiUtil.isTimeoutRequired(member) ? View.VISIBLE : View.GONE);
        // The owner of an inbox conversation is shown as the system user
        final boolean isSystemUser = binder != null && binder.isInbox() && member.isOwner();
        if (isSystemUser) {
            // Uses the current session user's name instead of the member's own display name.
            holder.nameView.setText(SessionManager.getInstance().getSession().getUser().getName());
        } else {
            holder.nameView.setText(ShareUtils.getDisplayName(member));
        }
        // "You" takes precedence: an inbox owner who is also the current user is titled "You", not
        // the system-user label; anyone else falls back to MepUiUtil's display label.
        String personTitle = (member.isMyself()) ? AppResources.getString(R.string.You) : (isSystemUser ? AppResources.getString(R.string.system_user) : MepUiUtil.getDisplayLabel(member));
        holder.titleView.setText(personTitle);
        // Rows bound before setClickListener get no handlers until they are bound again.
        if (clickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clickListener.onMemberLongClick(v, member);
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onMemberClick(member);
                }
            });
        }
        boolean showStatus;
        if (member.isDeleted() || member.isActive()) {
            if (!member.isActive())
                holder.titleView.setText(R.string.User_Deactivated);
            else if (member.isDeleted())
                holder.titleView.setText(R.string.User_Deleted);
            holder.itemView.setAlpha(0.5f);
            showStatus = false;
        } else {
            holder.itemView.setAlpha(1.0f);
            showStatus = PresenceFeatures.isPresenceEnabled();
        }

        boolean isOwner = binder != null && binder.isInbox() &&
                MyProfileInteractorImpl.getInstance().getCurrentUser().getStatus();
        holder.ownerView.setVisibility((!member.isActive() || member.isDeleted()) && member.isOwnerVisible() && !isOwner ? View.VISIBLE : View.GONE);
        if (isSystemUser) {
            // The system user gets the organization cover in place of any member avatar.
            AvatarHelper.showOrgCover(holder.avatarView, true);
        } else {
            boolean isCoverDisabled = MepFeatures.isCoverDisabled();
            // Presence is drawn on the avatar only when showStatus is true for this row, covers
            // are not disabled, and the member's avatar is not hidden.
            AvatarHelper.showUserCover(holder.avatarView, member, showStatus && !isCoverDisabled && !member.isAvatarHidden());
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    void setMembers(final List<Member> members) {
        this.members.clear();
        if (members != null) {
            this.members.addAll(members);
        }
        // Rebinds every row rather than animating individual inserts or removals.
        notifyDataSetChanged();
    }

    void setClickListener(final MemberClickListener listener) {
        this.clickListener = listener;
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView avatarView;
        private TextView nameView;
        private TextView titleView;
        private TextView statusView;
        private TextView ownerView;
        private ImageView badgeView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.conversation_member_avatar);
            badgeView = itemView.findViewById(R.id.conversation_member_badge);
            nameView = itemView.findViewById(R.id.conversation_member_name);
            titleView = itemView.findViewById(R.id.conversation_member_title);
            statusView = itemView.findViewById(R.id.conversation_member_status);
            ownerView = itemView.findViewById(R.id.conversation_member_owner);
        }
    }

    /**
     * Each callback receives the Member captured when its row was last bound, together with the
     * row view for long clicks.
     */
    public interface MemberClickListener {
        void onMemberClick(Member user);

        void onMemberLongClick(View view, Member user);
    }
}
