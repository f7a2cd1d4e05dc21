/*
 * A RecyclerView.ViewHolder, whatever its name says, that finds the meet details views once in its
 * constructor and fills them through bindFlow, setOwner, setMembers and setFiles; each of these
 * sets its own views, so they can be called in any order and again on a refresh. It is the click
 * listener of the meet id, start, join, edit, invite, copy-to and action views, and onClick routes
 * each by view id to one listener method, while recording rows get their own listeners. The
 * fragment is kept only to register editable recording rows for its context menu.
 */
package com.belrazo.mepsdk.meetedit;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import java.util.List;

/**
 * Binds a meet to the details view: topic, time, host, meeting id, the start or join and edit
 * buttons, the members and the recordings. Clicks go to the listener.
 */
public class MeetDetailsAdapter extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface MeetDetailsListener {
        void onEditRequested();

        void onEditMeetClick();

        void onStartMeetClick();

        void onJoinMeetClick();

        void onInviteClick();

        void onMeetActionClick();

        void onCopyClick(View view);

        void onCopyToClick();

        void onItemLongClick(View view, String recordId);

        void onRecordingClick(View view, Attachment2 recording);
    }

    private final Context context;
    private final MeetDetailsListener listener;
    private final Fragment fragment;
    private final TextView topicText, timeText, hostText, meetIdText, startButton, joinButton;
    private final LinearLayout membersLayout, filesLayout;

    public MeetDetailsAdapter(Context context, View view, MeetDetailsListener listener, Fragment fragment) {
        super(view);
        this.context = context;
        this.listener = listener;
        this.fragment = fragment;
        topicText = (TextView) view.findViewById(R.id.tv_meet_topic);
        timeText = (TextView) view.findViewById(R.id.tv_meet_time);
        hostText = (TextView) view.findViewById(R.id.tv_meet_host);
        meetIdText = (TextView) view.findViewById(R.id.tv_meet_id);
        startButton = (TextView) view.findViewById(R.id.btn_start_meet);
        joinButton = (TextView) view.findViewById(R.id.btn_join_meet);
        membersLayout = (LinearLayout) view.findViewById(R.id.layout_members);
        filesLayout = (LinearLayout) view.findViewById(R.id.layout_files);
        // The meet id text is clickable, so a tap reaches onCopyClick with the view itself.
        meetIdText.setOnClickListener(this);
        startButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        view.findViewById(R.id.btn_edit_meet).setOnClickListener(this);
        view.findViewById(R.id.btn_invite).setOnClickListener(this);
        view.findViewById(R.id.btn_copy_to).setOnClickListener(this);
        view.findViewById(R.id.btn_meet_action).setOnClickListener(this);
    }

    /**
     * A meet in progress offers Join, any other meet Start.
     */
    public void bindFlow(UserBinder meet) {
        topicText.setText(meet.getMeetTopic());
        // The scheduled start and end go to DateUtils as one range with date and time, so a meet
        // within a single day shows its date once with both times.
        timeText.setText(DateUtils.formatDateRange(context, meet.getScheduledStartTime(), meet.getScheduledEndTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        meetIdText.setText(meet.getMeetSessionKey());
        meetIdText.setTag(null);
        // In progress means started and not yet ended; a meet that has started and ended gives
        // false and shows Start, as does one never started.
        boolean inProgress = meet.isMeetStarted() && !meet.isMeetEnded();
        startButton.setVisibility(inProgress ? View.GONE : View.VISIBLE);
        joinButton.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    public void setOwner(Member owner) {
        // A null owner clears the host text rather than leaving the previous host in place.
        hostText.setText(owner != null ? owner.getName() : "");
    }

    public void setMembers(List<Member> members) {
        // Old rows are removed first, so a rebind replaces the list instead of appending to it; a
        // null list leaves the section empty.
        membersLayout.removeAllViews();
        if (members == null) {
            return;
        }
        for (Member member : members) {
            TextView row = new TextView(context);
            row.setText(member.getName());
            membersLayout.addView(row);
        }
    }

    /**
     * One row per recording; a tap plays it and a long press offers Copy to.
     */
    public void setFiles(List<Attachment2> files, boolean editable) {
        // Same rule as setMembers: old rows are cleared first, and a null list leaves no rows.
        filesLayout.removeAllViews();
        if (files == null) {
            return;
        }
        for (final Attachment2 file : files) {
            TextView row = new TextView(context);
            row.setText(file.getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's own view and recording are passed along, so the listener needs no
                    // index lookup.
                    listener.onRecordingClick(v, file);
                }
            });
            // With editable false, rows respond to a tap only, with no long press and no context
            // menu.
            if (editable) {
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        listener.onItemLongClick(v, file.getId());
                        // Returning false leaves the long press unconsumed, so once the listener
                        // has the recording id the view goes on to open the fragment's context
                        // menu registered below.
                        return false;
                    }
                });
                fragment.registerForContextMenu(row);
            }
            filesLayout.addView(row);
        }
    }

    @Override
    public void onClick(View v) {
        // Each id maps to exactly one listener method, and views not matched here are ignored; the
        // edit button reports through onEditRequested.
        int id = v.getId();
        if (id == R.id.tv_meet_id) {
            listener.onCopyClick(v);
        } else if (id == R.id.btn_start_meet) {
            listener.onStartMeetClick();
        } else if (id == R.id.btn_join_meet) {
            listener.onJoinMeetClick();
        } else if (id == R.id.btn_edit_meet) {
            listener.onEditRequested();
        } else if (id == R.id.btn_invite) {
            listener.onInviteClick();
        } else if (id == R.id.btn_copy_to) {
            listener.onCopyToClick();
        } else if (id == R.id.btn_meet_action) {
            listener.onMeetActionClick();
        }
    }
}
