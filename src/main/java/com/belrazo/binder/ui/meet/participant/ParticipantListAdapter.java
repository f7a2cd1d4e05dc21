/*
 * Feeds an expandable meeting roster: a flat list of MeetRecording entries is sorted by
 * compareParticipants and split by rebuildGroups into three groups at fixed positions, waiting
 * (0), joined (1) and invited (2), which the header and child callbacks read back. The add,
 * remove, mark and update methods each take lock, change the master list, rebuild the groups, drop
 * pending handler callbacks and call notifyChanged. bindChild picks a row style from the group
 * position. Invited rows are dimmed, waiting rows get deny and approve buttons routed to
 * ParticipantActionListener, and joined rows get role subtitles and an audio indicator whose
 * active-speaker animation is reset through the handler.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.common.PendingState;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.widget.MXRosterAvatarView;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.MepUiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ParticipantListAdapter extends BaseParticipantAdapter {

    /**
     * Child types match the group positions that rebuildGroups fills: waiting is 0, joined is 1
     * and invited is 2; getChildType depends on that fixed order.
     */
    public static final int CHILD_TYPE_PENDING_ATTENDEE = 1;
    public static final int CHILD_TYPE_NORMAL_ATTENDEE = 2;
    public static final int CHILD_TYPE_INVITED_ATTENDEE = 3;

    /**
     * Shared by every instance and stateless; it only delegates, so rebuildGroups can pass it to
     * sortParticipants.
     */
    private static Comparator<MeetRecording> participantComparator = new Comparator<MeetRecording>() {
        @Override
        public int compare(final MeetRecording lhs, final MeetRecording rhs) {
            return compareParticipants(lhs, rhs);
        }
    };

    /**
     * Held by the mutating methods around changes to participants and groups; rebuildGroups takes
     * no lock itself and relies on its callers holding it.
     */
    protected final Object lock = new Object();
    /**
     * Empty until the first rebuild; afterwards it holds either exactly three groups or none, when
     * the participant list is empty.
     */
    private List<ParticipantGroup> groups = new ArrayList<>();
    private List<MeetRecording> participants = new ArrayList<MeetRecording>();
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * adapter; it runs the delayed active-speaker resets queued in bindChild.
     */
    private Handler handler = new Handler();
    private List<MeetRecording> searchList;
    /**
     * May stay null, in which case deny and approve clicks do nothing.
     */
    private ParticipantActionListener listener;

    /**
     * Sort order is myself first, then hosts, presenters and active speakers, and finally names
     * compared case-insensitively. A null name sorts after a non-null one; two null names compare
     * equal and keep their relative order, since Collections.sort is stable.
     */
    static int compareParticipants(MeetRecording lhs, MeetRecording rhs) {
        if (lhs.isMyself() && !rhs.isMyself()) {
            return -1;
        } else if (!lhs.isMyself() && rhs.isMyself()) {
            return 1;
        } else if (lhs.isHost() && !rhs.isHost()) {
            return -1;
        } else if (!lhs.isHost() && rhs.isHost()) {
            return 1;
        } else if (lhs.isPresenter() && !rhs.isPresenter()) {
            return -1;
        } else if (!lhs.isPresenter() && rhs.isPresenter()) {
            return 1;
        } else if (lhs.isActiveSpeaker() && !rhs.isActiveSpeaker()) {
            return -1;
        } else if (!lhs.isActiveSpeaker() && rhs.isActiveSpeaker()) {
            return 1;
        } else if (lhs.isActiveSpeaker() && rhs.isActiveSpeaker()) {
            final String lhname = lhs.getName();
            final String rhname = rhs.getName();
            if (lhname != null && rhname != null) {
                return lhname.toLowerCase().compareTo(rhname.toLowerCase());
            } else if (lhname != null || rhname != null) {
                return lhname == null ? 1 : -1;
            }
        } else {
            final String lhname = lhs.getName();
            final String rhname = rhs.getName();
            if (lhname != null && rhname != null) {
                return lhname.toLowerCase().compareTo(rhname.toLowerCase());
            } else if (lhname != null || rhname != null) {
                return lhname == null ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Starts with no groups, so getGroupCount is 0 until a participant is added or update is
     * called.
     */
    public ParticipantListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getGroupCount() {
        // Reports 0 while rebuildGroups has left the group list empty.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getGroupLayoutId(int viewType) {
        return R.layout.layout_participant_type;
    }

    @Override
    public void bindHeader(ViewHolder holder, int groupPosition) {
        // The title is the localized Waiting, Joined or Invited string set in rebuildGroups; the
        // text is set only when the header layout has that view.
        final ParticipantGroup typeGroup = groups.get(groupPosition);

        TextView headerTv = holder.getView(R.id.tv_header);
        if (headerTv != null) {
            holder.setText(R.id.tv_header, typeGroup.getTitle());
        }
    }

    @Override
    public boolean hasItems(int groupPosition) {
        // True only for a non-empty group, so an empty group reports no items.
        final ParticipantGroup typeGroup = groups.get(groupPosition);
        return typeGroup.getParticipants().size() > 0;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // All headers share one type and the single layout returned by getGroupLayoutId.
        return 0;
    }

    @Override
    public int getChildLayoutId(int viewType) {
        // Pending and invited rows share the waiting layout, which holds the deny and approve
        // buttons; an unknown type yields 0.
        if (viewType == CHILD_TYPE_NORMAL_ATTENDEE) {
            return R.layout.item_meet_participant_list;
        } else if (viewType == CHILD_TYPE_PENDING_ATTENDEE) {
            return R.layout.item_meet_participant_list_waiting;
        } else if (viewType == CHILD_TYPE_INVITED_ATTENDEE) {
            return R.layout.item_meet_participant_list_waiting;
        }
        return 0;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // The type comes only from the group index; childPosition reaches the base class only for
        // positions beyond 2.
        if (groupPosition == 0) {
            return CHILD_TYPE_PENDING_ATTENDEE;
        } else if (groupPosition == 1) {
            return CHILD_TYPE_NORMAL_ATTENDEE;
        } else if (groupPosition == 2) {
            return CHILD_TYPE_INVITED_ATTENDEE;
        }

        return super.getChildType(groupPosition, childPosition);
    }

    /**
     * Gives the plain unmuted icon for the connection type, or -1 when the participant has joined
     * neither by VoIP nor by phone. It is used once the active-speaker animation ends.
     */
    protected int getMuteIcon(MeetRecording p) {
        if (p.isVoipJoined()) {
            return R.drawable.mic_unmute;
        } else if (p.isTelephonyJoined()) {
            return R.drawable.call_telephony_unmute;
        } else {
            return -1;
        }
    }

    /**
     * VoIP is checked first, so a participant joined both ways gets a VoIP icon. A VoIP audio
     * state other than Mute or Unmute leaves -1, as does joining by neither route; bindChild then
     * hides the indicator.
     */
    protected int getAudioIcon(MeetRecording p, boolean isPrivate) {
        int iconResource = -1;

        if (p.isVoipJoined()) {
            if (p.getAudioState() == MeetParticipant.AudioState.Mute) {
                iconResource = R.drawable.mic_mute;
            } else if (p.getAudioState() == MeetParticipant.AudioState.Unmute) {
                // The animated speaker icon needs both the speaker flag and isInAudio; a speaker
                // who is not in audio keeps the plain unmuted mic.
                if (p.isActiveSpeaker() && p.isInAudio()) {
                    iconResource = R.drawable.active_speaker;
                } else {
                    iconResource = R.drawable.mic_unmute;
                }
            }
        } else if (p.isTelephonyJoined()) {
            if (p.isTelephonyMuted()) {
                iconResource = R.drawable.call_telephony_mute;
            } else if (p.isActiveSpeaker() && p.isInAudio()) {
                iconResource = R.drawable.active_call_telephony;
            } else {
                iconResource = R.drawable.call_telephony_unmute;
            }
        }
        return iconResource;
    }

    @Override
    public int getChildCount(int groupPosition) {
        List<MeetRecording> attendees = groups.get(groupPosition).getParticipants();
        return attendees == null ? 0 : attendees.size();
    }

    @Override
    public boolean isChildSelectable(int groupPosition) {
        return false;
    }

    @Override
    public void bindChild(ViewHolder holder, int groupPosition, int childPosition) {
        // The participant is fetched before the null check, so an out-of-range child position
        // throws before it is reached.
        final MeetRecording participant = groups.get(groupPosition).getParticipants().get(childPosition);
        final int type = getChildType(groupPosition, childPosition);
        if (participant == null) {
            return;
        }
        final MXRosterAvatarView avatarView = holder.getView(R.id.iv_avatar);
        if (avatarView == null) {
            return;
        }
        // An empty or null user id marks the participant as anonymous; this drives the Guest
        // labels and turns off the same-user matching on the waiting-row buttons.
        final boolean isAnonymous = TextUtils.isEmpty(participant.getUserId());

        final TextView tvName = holder.getView(R.id.tv_title);
        final TextView tvContent = holder.getView(R.id.tv_subtitle);

        // Team entries get a fixed avatar and no subtitle; the external-org check is skipped for
        // them.
        if (participant.isTeam()) {
            String customName = participant.getName();
            tvName.setText(TextUtils.isEmpty(customName) ? AppResources.getString(R.string.Unknown) : customName);
            avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
            tvContent.setVisibility(View.GONE);
        } else {
            avatarView.setAvatar(AvatarUtils.getAvatarUrl(participant), ShareUtils.getInitials(participant.getFirstName(), participant.getLastName()));

            String customName = participant.getName();

            //check external profile
            ImageView externalIv = holder.getView(R.id.external_indicator);
            if (externalIv != null) {
                FeatureConfig config = FeatureConfig.getInstance();
                // The badge needs all three conditions: the feature flag on, a non-empty org id
                // for the signed-in user, and a participant org id that differs from it.
                if (config.isEnabled(R.bool.enable_external_indicator) &&
                        !TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId()) &&
                        !participant.getOrgId().equals(MyProfileInteractorImpl.getInstance().getOrgId())) {
                    externalIv.setVisibility(View.VISIBLE);
                } else {
                    externalIv.setVisibility(View.GONE);
                }
            }

            if (TextUtils.isEmpty(customName)) {
                tvName.setText(R.string.Unknown);
            } else if (participant.isMyself()) {
                // Only the signed-in user's own row gets the formatted x_Me name; an empty name
                // shows Unknown even for that row.
                tvName.setText(AppResources.getFormattedString(R.string.x_Me, customName));
            } else {
                tvName.setText(customName);
            }
        }

        if (type == CHILD_TYPE_INVITED_ATTENDEE) {
            // Invited rows are dimmed to half opacity; the Guest text replaces any name when the
            // user id is empty.
            avatarView.setAlpha(0.5f);
            tvName.setAlpha(0.5f);
            tvContent.setAlpha(0.5f);
            if (isAnonymous) {
                tvName.setText(AppResources.getString(R.string.Guest));
            }
            tvContent.setText(MepUiUtil.getDisplayLabel(participant));

            holder.getView(R.id.iv_participant_deny).setVisibility(View.GONE);
            holder.getView(R.id.iv_participant_participant_approve).setVisibility(View.GONE);
        } else if (type == CHILD_TYPE_PENDING_ATTENDEE) {
            // Pending and invited rows share one layout, so full opacity is set again in case the
            // view was last bound as a dimmed invited row.
            avatarView.setAlpha(1.0f);
            tvName.setAlpha(1.0f);
            tvContent.setAlpha(1.0f);
            tvContent.setText(AppResources.getString(R.string.Waiting_to_join));

            holder.getView(R.id.iv_participant_deny).setVisibility(View.VISIBLE);
            holder.getView(R.id.iv_participant_deny).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The waiting list is read when the button is clicked, not when the row is
                        // bound. With more than one waiting entry, every entry whose non-empty user
                        // id matches (TextUtils.equals) is denied, the clicked one included.
                        List<MeetRecording> waitingList = groups.get(0).getParticipants();

                        // For waiting entries A and B with user id u1 and C with u2, clicking deny
                        // on A calls onDeny for A and then B, in list order. With only one waiting
                        // entry, or for an anonymous participant, just the clicked entry is
                        // denied.
                        if (waitingList.size() > 1 && !isAnonymous) {
                            // Deny every waiting participant with the same user id
                            for (MeetRecording meetRecording : waitingList) {
                                if (TextUtils.equals(meetRecording.getUserId(), participant.getUserId())) {
                                    listener.onDeny(meetRecording);
                                }
                            }
                        } else {
                            listener.onDeny(participant);
                        }
                    }
                }
            });
            holder.getView(R.id.iv_participant_participant_approve).setVisibility(View.VISIBLE);
            holder.getView(R.id.iv_participant_participant_approve).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The same rule as deny: at click time, every waiting entry with a
                        // matching non-empty user id is approved when more than one is waiting.
                        List<MeetRecording> waitingList = groups.get(0).getParticipants();

                        // isAnonymous was captured when the row was bound, so an anonymous entry
                        // always approves only itself.
                        if (waitingList.size() > 1 && !isAnonymous) {
                            // Approve every waiting participant with the same user id
                            for (MeetRecording meetRecording : waitingList) {
                                if (TextUtils.equals(meetRecording.getUserId(), participant.getUserId())) {
                                    listener.onApprove(meetRecording);
                                }
                            }
                        } else {
                            listener.onApprove(participant);
                        }
                    }
                }
            });
        } else {
            tvName.setTextColor(AppResources.getColor(R.color.mxGrey90));
            tvContent.setTextColor(AppResources.getColor(R.color.mxGrey40));
            // Guest here excludes the user's own row, so an anonymous self entry gets the ordinary
            // label.
            final boolean isGuest = isAnonymous && !participant.isMyself();
            // The subtitle lists roles in the order Guest, Host, Presenter; for example, an
            // anonymous host who presents shows "Guest, Host, Presenter" and a signed-in presenter
            // shows "Presenter".
            if (participant.isHost()) {
                tvContent.setVisibility(View.VISIBLE);
                if (!participant.isPresenter()) {
                    if (isGuest) {
                        tvContent.setText(String.format("%s, %s", AppResources.getString(R.string.Guest), AppResources.getString(R.string.Host)));
                    } else {
                        tvContent.setText(String.format("%s", AppResources.getString(R.string.Host)));
                    }
                } else {
                    if (isGuest) {
                        tvContent.setText(String.format("%s, %s, %s", AppResources.getString(R.string.Guest), AppResources.getString(R.string.Host), AppResources.getString(R.string.Presenter)));
                    } else {
                        tvContent.setText(String.format("%s, %s", AppResources.getString(R.string.Host), AppResources.getString(R.string.Presenter)));
                    }
                }
            } else if (participant.isPresenter()) {
                tvContent.setVisibility(View.VISIBLE);
                if (isGuest) {
                    tvContent.setText(String.format("%s, %s", AppResources.getString(R.string.Guest), AppResources.getString(R.string.Presenter)));
                } else {
                    tvContent.setText(String.format("%s", AppResources.getString(R.string.Presenter)));
                }
            } else {
                if (isGuest) {
                    // A guest with no roles shows the email after Guest when one is known,
                    // otherwise Guest alone.
                    if (!TextUtils.isEmpty(participant.getEmail())) {
                        tvContent.setText(String.format("%s, %s", AppResources.getString(R.string.Guest), participant.getEmail()));
                    } else {
                        tvContent.setText(R.string.Guest);
                    }
                } else {
                    tvContent.setText(MepUiUtil.getDisplayLabel(participant));
                }
            }

            holder.getView(R.id.iv_indicator).setVisibility(View.VISIBLE);

            if (!participant.isTelephonyJoined()) {
                participant.isVoipJoined();
            }

            int audioIcon = getAudioIcon(participant, false);
            // INVISIBLE rather than GONE keeps the indicator's space in the row when there is no
            // audio icon.
            if (audioIcon == -1) {
                ((ImageView) holder.getView(R.id.iv_indicator)).setVisibility(View.INVISIBLE);
            } else {
                final ImageView iconView = holder.getView(R.id.iv_indicator);
                final Handler handler = this.handler;
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(audioIcon);
                Drawable img = iconView.getDrawable();
                if (!participant.isInAudio()) {
                    // LightingColorFilter ignores the alpha of its arguments, so a zero RGB
                    // multiplier plus the added color repaints every visible pixel in
                    // audio_icon_color while keeping the icon's shape.
                    img.setColorFilter(new LightingColorFilter(0xFF000000, AppResources.getColor(R.color.audio_icon_color)));
                }

                // Animate the active speaker icon briefly, then fall back to the plain icon
                if (img instanceof AnimationDrawable) {
                    if (participant.isActiveSpeaker()) {
                        ((AnimationDrawable) img).start();
                        // After 1010 ms, if the participant is still flagged as speaking, the flag
                        // is cleared on the model itself and the icon falls back to getMuteIcon,
                        // with the same tint when the participant is not in audio. The mutators
                        // cancel these callbacks through removeCallbacksAndMessages before
                        // rebinding.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (participant.isActiveSpeaker()) {
                                    participant.setActiveSpeaker(false);
                                    iconView.setImageResource(getMuteIcon(participant));
                                    if (!participant.isInAudio()) {
                                        iconView.getDrawable().setColorFilter(new LightingColorFilter(0xFF000000, AppResources.getColor(R.color.audio_icon_color)));
                                    }
                                }
                            }
                        }, 1010);
                    } else {
                        ((AnimationDrawable) img).stop();
                    }
                }
            }
        }
    }

    @Override
    public void bindFooter(ViewHolder holder, int groupPosition) {

    }

    /**
     * The new entry is appended and then placed by the full re-sort in rebuildGroups; the new
     * entry is not checked against entries already in the list.
     */
    public void addParticipant(MeetRecording p) {
        synchronized (lock) {
            this.participants.add(p);
            rebuildGroups(participants);
            // Drops every pending delayed reset before notifyChanged, so no queued callback
            // changes a speaker flag or an icon after the views are rebound.
            handler.removeCallbacksAndMessages(null);
            notifyChanged();
        }
    }

    public void addParticipants(List<MeetRecording> participantList) {
        synchronized (this.lock) {
            this.participants.addAll(participantList);
            this.rebuildGroups(this.participants);
            handler.removeCallbacksAndMessages(null);
            notifyChanged();
        }
    }

    /**
     * Matches on getIndex, not getId or getParticipantId, scans the master list in its sorted
     * order and returns the first hit or null.
     */
    public MeetRecording findParticipantById(long index) {
        MeetRecording participant = null;
        for (int i = 0, size = this.participants.size(); i < size; ++i) {
            participant = participants.get(i);
            if (participant != null && index == participant.getIndex()) {
                return participant;
            }
        }
        return null;
    }

    public MeetRecording getChildParticipant(int position) {
        // Only rows in the joined group return a participant; waiting and invited rows and headers
        // give null. The flat position is turned into group and child indexes by getGroupPosition
        // and getChildPosition.
        int type = getViewType(position);
        if (type == CHILD_TYPE_NORMAL_ATTENDEE) {
            int groupPosition = getGroupPosition(position);
            int childPosition = getChildPosition(groupPosition, position);
            ParticipantGroup group = groups.get(groupPosition);
            return group.getParticipants().get(childPosition);
        }

        return null;
    }

    /**
     * The given list replaces the master list by reference and is sorted in place, so each group
     * keeps the sorted order.
     */
    public void rebuildGroups(List<MeetRecording> participants) {
        this.participants = participants;
        sortParticipants(participantComparator);
        groups.clear();

        List<MeetRecording> waitingList = new ArrayList<MeetRecording>();
        List<MeetRecording> joinedList = new ArrayList<MeetRecording>();
        List<MeetRecording> invitedList = new ArrayList<MeetRecording>();
        // An empty or null list leaves groups empty rather than three empty groups, and
        // bindChild's click handlers expect group 0 to exist.
        if (this.participants != null && this.participants.size() > 0) {
            for (MeetRecording participant : this.participants) {
                // A pending request takes precedence over status, so a pending participant lands
                // in Waiting whatever its status. An entry that fits none of the three branches
                // appears in no group but stays in the master list.
                if (participant.getPendingState() == PendingState.pending) {
                    waitingList.add(participant);
                } else if (participant.getStatus() == MeetRecording.Status.WAIT_FOR_RESPONSE || participant.getStatus() == MeetRecording.Status.NO_RESPONSE || participant.getStatus() == MeetRecording.Status.LEFT) {
                    invitedList.add(participant);
                } else if (participant.getStatus() == MeetRecording.Status.JOINED && participant.getPendingState() == PendingState.none) {
                    // Only joined participants without a pending request count as joined
                    joinedList.add(participant);
                }
            }
            groups.add(new ParticipantGroup(AppResources.getString(R.string.Waiting), waitingList));
            groups.add(new ParticipantGroup(AppResources.getString(R.string.Joined), joinedList));
            groups.add(new ParticipantGroup(AppResources.getString(R.string.Invited), invitedList));
        }
    }

    /**
     * Every entry with an equal participant id is removed, not just the first; p's participant id
     * must not be null, since equals is called on each entry's id.
     */
    public void removeParticipant(MeetRecording p) {
        synchronized (this.lock) {
            Iterator<MeetRecording> it = participants.iterator();
            while (it.hasNext()) {
                final MeetRecording next = it.next();
                if (next.getParticipantId().equals(p.getParticipantId())) {
                    it.remove();
                }
            }
            this.rebuildGroups(participants);
            handler.removeCallbacksAndMessages(null);
            notifyChanged();
        }
    }

    /**
     * Here entries match on getId rather than getParticipantId; each given entry triggers a full
     * scan of the master list.
     */
    public void removeParticipants(List<MeetRecording> participantList) {
        synchronized (this.lock) {
            Iterator<MeetRecording> participantIterator = participantList.iterator();
            while (participantIterator.hasNext()) {
                MeetRecording participant = participantIterator.next();
                Iterator<MeetRecording> it = participants.iterator();
                while (it.hasNext()) {
                    if (it.next().getId().equals(participant.getId())) {
                        it.remove();
                    }
                }
            }
            this.rebuildGroups(participants);
            handler.removeCallbacksAndMessages(null);
            notifyChanged();
        }
    }

    /**
     * A null list changes nothing and triggers no refresh. Otherwise every participant's matched
     * and active-speaker flags are set to whether its id appears in the list. Because the
     * comparator ranks active speakers ahead of name order, matches move up within their group,
     * after self, hosts and presenters.
     */
    public void markFromList(List<MeetRecording> searchList) {
        synchronized (this.lock) {
            if (searchList != null) {
                this.searchList = searchList;
                for (MeetRecording participant : participants) {
                    boolean isFound = false;
                    for (MeetRecording vo : this.searchList) {
                        if (participant.getId().equals(vo.getId())) {
                            isFound = true;
                        }
                    }
                    participant.setMatched(isFound);
                    participant.setActiveSpeaker(isFound);
                }
                rebuildGroups(participants);
                handler.removeCallbacksAndMessages(null);
                notifyChanged();
            }
        }
    }

    public void setListener(ParticipantActionListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a raw Comparator and sorts the master list in place under lock; lock is reentrant, so
     * rebuildGroups can call this while its caller already holds lock.
     */
    public void sortParticipants(Comparator c) {
        synchronized (this.lock) {
            if (participants != null) {
                Collections.sort(participants, c);
            }
        }
    }

    /**
     * Re-sorts and regroups the current list, for when entries have changed in place without being
     * added or removed.
     */
    public void update() {
        synchronized (this.lock) {
            rebuildGroups(participants);
            handler.removeCallbacksAndMessages(null);
            notifyChanged();
        }
    }

    /**
     * Called from the waiting-row buttons, possibly once for each waiting entry that shares a user
     * id.
     */
    public interface ParticipantActionListener {
        public void onDeny(MeetRecording participant);

        public void onApprove(MeetRecording participant);
    }
}
