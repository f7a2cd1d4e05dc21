/*
 * Binds one calendar row for a meet. The row colors show whether the meet is active (in progress
 * or upcoming) or past. Time fields, topic and host are filled in, an action button is set up as
 * Start, Join or Return, the recording strip is shown or hidden, and up to three member avatars
 * are laid out overlapping from the right. A single click listener is attached to the row, the
 * buttons and the play views. The views are told apart only by which view was clicked and the tag
 * set on it: the UserBinder on the row, a MeetTag on the play and action views.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.design.card.MaterialCardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.DurationUtils;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.CalendarItemVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;

import java.util.List;

public class MeetViewHolder extends RecyclerView.ViewHolder {
    /**
     * Counts the avatars added since the last bindAvatars call; it serves both as the insert index
     * and as the overlap step for the next avatar, so it must be reset whenever the layout is
     * cleared.
     */
    private int avatarCount = 0;

    public Context context;
    public View itemView;
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView topicView;
    public TextView hostView;
    public TextView membersCountView;
    public TextView playView;
    public ImageView playIcon;
    public RelativeLayout avatarLayout;
    public LinearLayout recordingLayout;
    public Button actionButton;
    public Button rejectButton;
    /**
     * The same listener instance is set on the row, the action and reject buttons, and the play
     * icon and text.
     */
    private final View.OnClickListener clickListener;
    public View dividerView;

    /**
     * Every child view is looked up once here, so the row layout must contain all of these ids.
     */
    public MeetViewHolder(Context context, View view, View.OnClickListener clickListener) {
        super(view);
        this.context = context;
        this.itemView = view;
        this.clickListener = clickListener;
        startTimeView = view.findViewById(R.id.tv_start_time);
        endTimeView = view.findViewById(R.id.tv_end_time);
        topicView = view.findViewById(R.id.tv_meet_topic);
        hostView = view.findViewById(R.id.tv_meet_host);
        membersCountView = view.findViewById(R.id.tv_meet_members_count);
        playView = view.findViewById(R.id.tv_play);
        playIcon = view.findViewById(R.id.iv_play);
        avatarLayout = view.findViewById(R.id.layout_avatar);
        recordingLayout = view.findViewById(R.id.layout_meet_recording);
        actionButton = view.findViewById(R.id.btn_action);
        rejectButton = view.findViewById(R.id.btn_reject);
        dividerView = view.findViewById(R.id.view_divide_line);
    }

    /**
     * Shows at most three avatars and puts the rest into a count label. Example: 5 total members
     * give the label +2 and three avatars.
     */
    private void bindAvatars(UserBinder userBinder) {
        avatarCount = 0;
        int size = userBinder.getTotalMembers();
        if (size > 3) {
            membersCountView.setText(AppResources.getFormattedString(R.string.plus_x, size - 3));
            membersCountView.setVisibility(View.VISIBLE);
            size = 3;
        } else {
            membersCountView.setVisibility(View.GONE);
        }
        avatarLayout.removeAllViews();
        ViewGroup.LayoutParams params = avatarLayout.getLayoutParams();
        Context context = avatarLayout.getContext();
        // Width grows with the capped count: 1 gives 28dp, 2 gives (int)50.4 = 50dp, 3 gives
        // (int)75.6 = 75dp, and 0 gives 0dp.
        int dp = (size == 1 ? 28 : (int) (28 * size * 0.9));
        params.width = UiUtils.dpToPx(context, dp);
        avatarLayout.setLayoutParams(params);
        List<Member> members = userBinder.getMembers();
        // The width comes from the total member count, so if fewer members are loaded than
        // counted, fewer avatars are added into the same width.
        if (members != null && !members.isEmpty()) {
            for (int i = 0; i < size; i++) {
                if (i < members.size()) {
                    addAvatarView(members.get(i));
                }
            }
        }
    }

    /**
     * A null member returns early without advancing avatarCount, so the next avatar takes its
     * position.
     */
    private void addAvatarView(Member user) {
        if (user == null) {
            return;
        }
        final Context context = avatarLayout.getContext();
        float ratio = context.getResources().getDisplayMetrics().density;
        MXAvatarImageView avatarView = new MXAvatarImageView(context);
        String avatarURL = null;
        if (user != null) {
            avatarURL = AvatarUtils.getAvatarUrl(user);
        }
        avatarView.setBorderWidth(2);
        // Team members and groups get a fixed team drawable; anyone else gets the avatar URL with
        // initials built from first and last name.
        if (user.isTeamMember() || user.isGroup()) {
            avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
        } else {
            avatarView.setAvatar(avatarURL, ShareUtils.getInitials(user.getFirstName(), user.getLastName()));
        }

        // Each avatar is wrapped in a card with a 4dp corner radius and a 2dp white stroke.
        // Elevation is set to zero only where setElevation exists (Lollipop and later).
        MaterialCardView strokeCard = new MaterialCardView(context);
        strokeCard.setRadius(UiUtils.dpToPx(context, 4));
        strokeCard.setStrokeColor(Color.WHITE);
        strokeCard.setStrokeWidth(UiUtils.dpToPx(context, 2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            strokeCard.setElevation(0);
        }
        strokeCard.addView(avatarView);

        // Avatars overlap from the right, each shifted by 71% of an avatar's width
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (28 * ratio), (int) (28 * ratio));
        // Example at density 2: the first avatar has margin 0, the second (int)39.76 = 39px, and
        // the third (int)79.52 = 79px.
        lp.rightMargin = (int) (avatarCount * 28 * ratio * 0.71);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        strokeCard.setLayoutParams(lp);

        // Inserting at index avatarCount puts each later avatar after the earlier ones in child
        // order, so it is drawn on top of them.
        avatarLayout.addView(strokeCard, avatarCount++);
    }


    /**
     * The object must be a CalendarItemVO or the cast throws; an item with no meet hides the whole
     * row and binds nothing else.
     */
    public void bind(Object object) {
        CalendarItemVO item = (CalendarItemVO) object;
        final UserBinder meet = item.getMeet();
        if (meet == null) {
            itemView.setVisibility(View.GONE);
            return;
        }
        itemView.setVisibility(View.VISIBLE);
        long startTime = BinderUtils.getStartTime(meet);
        long endTime = BinderUtils.getEndTime(meet);
        // Active means in progress or upcoming. On Q and later in night mode, active meets use
        // white text and past ones use grey; otherwise the calendar normal and disabled colors are
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!CommonHelper.isNightMode(context)) {
                if (meet.isInProgress() || BinderUtils.isUpcoming(meet)) {
                    startTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                    endTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                    topicView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                    hostView.setTextColor(context.getResources().getColor(R.color.calendar_meet_host_color));
                    membersCountView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                    dividerView.setBackgroundColor(BrandingManager.getInstance().getBrandingColor());
                } else {
                    startTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                    endTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                    topicView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                    hostView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                    membersCountView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                    dividerView.setBackgroundColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                }
            } else if (meet.isInProgress() || BinderUtils.isUpcoming(meet)) {
                startTimeView.setTextColor(context.getResources().getColor(R.color.mxWhite));
                endTimeView.setTextColor(context.getResources().getColor(R.color.mxWhite));
                topicView.setTextColor(context.getResources().getColor(R.color.mxWhite));
                hostView.setTextColor(context.getResources().getColor(R.color.calendar_meet_host_color));
                membersCountView.setTextColor(context.getResources().getColor(R.color.mxGrey20));
                dividerView.setBackgroundColor(BrandingManager.getInstance().getBrandingColor());
            } else {
                startTimeView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                endTimeView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                topicView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                hostView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                membersCountView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                dividerView.setBackgroundColor(context.getResources().getColor(R.color.mxGrey60));
            }
        } else {
            if (meet.isInProgress() || BinderUtils.isUpcoming(meet)) {
                startTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                endTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                topicView.setTextColor(context.getResources().getColor(R.color.calendar_meet_normal_color));
                hostView.setTextColor(context.getResources().getColor(R.color.calendar_meet_host_color));
                membersCountView.setTextColor(context.getResources().getColor(R.color.mxGrey60));
                dividerView.setBackgroundColor(BrandingManager.getInstance().getBrandingColor());
            } else {
                startTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                endTimeView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                topicView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                hostView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                membersCountView.setTextColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
                dividerView.setBackgroundColor(context.getResources().getColor(R.color.calendar_meet_disable_color));
            }
        }


        // Past meets that actually took place show their real duration instead of the end time
        String end;
        // The duration is computed from whole seconds: an actual start at 10,500 ms and an actual
        // end at 70,900 ms give (70 - 10) * 1000 = 60,000 ms. startTime is also replaced by the
        // actual start, so the start label shows when the meet really began.
        if (!meet.isInProgress() && !BinderUtils.isUpcoming(meet) && meet.wasStarted()) {
            startTime = BinderUtils.getActualStartTime(meet);
            long duration = (BinderUtils.getActualEndTime(meet) / 1000 - startTime / 1000) * 1000;
            end = DurationUtils.formatDuration(context, duration);
        } else {
            // For active meets, or past ones that never started, the end label is the scheduled
            // end time with a leading dash.
            end = "-" + DateUtils.formatDateTime(context, endTime, DateUtils.FORMAT_SHOW_TIME | CommonHelper.getDateFormatFlags(context));
        }
        topicView.setText(meet.getName());
        final Member host = meet.getMeetHost();
        // A host with an empty user id is shown with the Deleted_User string instead of a display
        // name.
        String hostName = TextUtils.isEmpty(host.getUserId()) ? context.getResources().getString(R.string.Deleted_User) : ShareUtils.getDisplayName(host);

        hostView.setText(context.getResources().getString(R.string.Hosted_by, hostName));

        startTimeView.setText(DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME | CommonHelper.getDateFormatFlags(context)));

        endTimeView.setText(end);
        // The row's tag is the UserBinder itself, while the play and action views carry a MeetTag.
        itemView.setOnClickListener(clickListener);
        itemView.setTag(meet);

        // Both buttons are hidden first. The reject button is never shown again in this method,
        // and the action button is shown only by the join or start branch below.
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(clickListener);

        rejectButton.setVisibility(View.GONE);
        rejectButton.setOnClickListener(clickListener);

        playIcon.setOnClickListener(clickListener);
        playView.setOnClickListener(clickListener);

        // The play icon and play text share one MeetTag whose action stays at the default 0.
        MeetTag tag = new MeetTag();
        tag.meet = meet;
        playIcon.setTag(tag);
        playView.setTag(tag);
        playView.setText(context.getString(R.string.Play).toUpperCase());

        // Join is checked before start. If the meet's session key is already the live meet, the
        // button reads RETURN with action 2; otherwise it reads Join with action 1.
        if (BinderUtils.canJoin(meet, true)) {
            actionButton.setVisibility(View.VISIBLE);
            MeetTag mt = new MeetTag();
            mt.meet = meet;
            actionButton.setTag(mt);
            if (LiveMeetManager.isMeetOfBinder(meet.getMeetSessionKey())) {
                mt.action = 2;
                actionButton.setText(R.string.RETURN);
            } else {
                mt.action = 1;
                actionButton.setText(R.string.Join);
            }
        } else if (BinderUtils.canStart(meet)) {
            // Start is offered only when joining is not possible, and it uses action 0.
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.Start);
            MeetTag mt = new MeetTag();
            mt.action = 0;
            mt.meet = meet;
            actionButton.setTag(mt);
        }

        // The recording strip depends only on whether a record resource exists, not on the meet's
        // state.
        if (meet.getMeetRecordResource() != null) {
            recordingLayout.setVisibility(View.VISIBLE);
        } else {
            recordingLayout.setVisibility(View.GONE);
        }
        bindAvatars(meet);
    }

    /**
     * The action codes set in bind are 0 for Start, 1 for Join and 2 for Return; the play views'
     * tag keeps the default 0.
     */
    public static class MeetTag {
        public int action;
        public UserBinder meet;
    }
}
