/*
 * Drives the meet edit form. onCreate builds the presenter and the participant adapter from the
 * arguments, and onViewCreated binds the views and then attaches the presenter, whose show*
 * callbacks fill the form. Pickers, the repeat, time-zone and invite screens report back through
 * listener classes and onActivityResult, and all of them write into meetInfo and timeZoneInfo. On
 * save, collectMeetInfo copies the form into meetInfo, and the presenter receives it together with
 * the added and excluded invitee lists. A recurring meet first goes through a scope dialog whose
 * choice becomes the scope code. timeZoneInfo must be set by showMeetDetails before any time text
 * is formatted or any picker is opened.
 */
package com.belrazo.mepsdk.meetedit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.framework.repeat.EndRepeatFragment;
import com.belrazo.binder.framework.repeat.RepeatFragment;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.app.RepeatRuleProviderFactory;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.ClickUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ParticipantsAdapter;
import com.belrazo.mepsdk.calendar.TimeZoneActivity;
import com.belrazo.mepsdk.calendar.TimeZoneEntry;
import com.belrazo.mepsdk.impl.MeetSdkImpl;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.util.DateRoundingUtils;
import com.belrazo.mepsdk.util.RecurringMeetUtils;
import com.belrazo.mepsdk.util.TimeZoneHelper;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Edit screen for a meet, or for a new one when opened without arguments. meetInfo is the working copy the form writes into.
 * addedContacts and excludedContacts hold invitee changes made since load, and they go to the
 * presenter with every save.
 */
public class MeetEditFragment extends BaseFragment2<MeetSettingsPresenter> implements View.OnClickListener, ActionBarHost, ParticipantsAdapter.ParticipantsListener, MeetSettingsView {
    public static final String TAG = MeetEditFragment.class.getSimpleName();
    private ActionBarView actionBar;
    private UserBinder binder;
    private EditText titleEdit, agendaEdit;
    private RelativeLayout startTimeLayout, endTimeLayout, repeatLayout, endRepeatLayout, timeZoneLayout;
    private TextView startTimeText, endTimeText, repeatText, endRepeatText, deleteText, timeZoneText;
    private ConstraintLayout deleteLayout;
    private BrandingSwitch addToCalendarSwitch, autoRecordSwitch, hostVideoSwitch, participantVideoSwitch;
    /**
     * Package-visible so that the picker listeners can read and write the start and end dates. It
     * stays null until showMeetDetails runs.
     */
    MeetInfo meetInfo;
    protected LinearLayout membersLayout;
    protected ParticipantsAdapter calendarHelper;
    protected RepeatEntity repeatEntity = null;
    /**
     * Replaced each time a recurring dialog builds its view, and read by getRecurringScope. While
     * it is null the scope defaults to 10.
     */
    private RecurringScopeAdapter recurrenceAdapter;
    private TextView autoRecordText;
    /**
     * Contacts added through the invite screen in this session. Removing one of them later drops
     * it from this list instead of recording an exclusion.
     */
    private List<ContactInfo> addedContacts = new ArrayList<>();
    /**
     * Members removed in this session. showInvitees filters them out of every loaded invitee list.
     */
    private List<Member> excludedContacts = new ArrayList<>();
    /**
     * The zone in which times are shown and picked. It is created from meetInfo's zone id in
     * showMeetDetails and replaced by the time-zone screen's result.
     */
    TimeZoneEntry timeZoneInfo = null;

    /**
     * 保存当前会议会议更新信息
     */
    private void createMeet() {
        // Does nothing if the presenter, meetInfo or the adapter is null. Otherwise it sends the
        // full selected list plus this session's additions and exclusions.
        if (presenter != null && meetInfo != null && calendarHelper != null) {
            presenter.updateMeetInfo(meetInfo, calendarHelper.getSelectedContacts(), addedContacts, excludedContacts);
        }
    }

    /**
     * 保存当前系列会议更新信息
     */
    private void updateMeet() {
        if (presenter != null && meetInfo != null && calendarHelper != null) {
            // Sends the same payload as createMeet, plus the scope code taken from the dialog
            // selection.
            presenter.updateRepeatMeet(meetInfo, calendarHelper.getSelectedContacts(), addedContacts, excludedContacts, getRecurringScope());
        }
    }

    private void updateEndRepeatText() {
        if (repeatEntity == null) {
            return;
        }
        if (endRepeatText != null) {
            // end type 4: repeats forever
            if (repeatEntity.getEndType() == 4) {
                endRepeatText.setText(getString(R.string.Never));
            } else {
                // This branch formats the stored end date using both the device zone and the
                // meet's zone, so timeZoneInfo must already be set.
                long endTime = repeatEntity.getEndDate().getTime();
                endRepeatText.setText(TimeZoneHelper.formatDisplayTime(getHostActivity(), endTime, TimeZone.getDefault(), timeZoneInfo.getTimeZone()));
            }
        }

    }

    private void updateRepeatText() {
        if (repeatText == null) {
            return;
        }
        // When no repeat rule is loaded, the text is left unchanged.
        if (repeatEntity != null) {
            // frequency type 0: no repeat
            if (repeatEntity.getFreqType() == 0) {
                repeatText.setText(getString(R.string.Never));
                if (endRepeatLayout != null) {
                    endRepeatLayout.setVisibility(View.GONE);
                }
            } else {
                repeatText.setText(BinderUtils.getRepeatSummary(repeatEntity));
                if (endRepeatLayout != null) {
                    endRepeatLayout.setVisibility(View.VISIBLE);
                }
                // The end-of-repeat text is refreshed only for a repeating meet, because the row
                // is hidden otherwise.
                updateEndRepeatText();
            }
        }
    }

    /**
     * 重新计算并刷新重复的文字描述
     */
    final void refreshRepeat() {
        if (repeatText == null) {
            return;
        }
        if (repeatEntity != null && meetInfo != null && timeZoneInfo != null) {
            // Recomputes the repeat's selected days from the current start date in the meet's zone
            // before the text is redrawn. The callers use this when the start moves to another day
            // or shows differently in a new zone.
            RecurringMeetUtils.setSelectDaysFromDate(timeZoneInfo.getTimeZone(), meetInfo.getStartDate().getTime(), repeatEntity);
        }
        updateRepeatText();
    }

    private void setTimeZoneText(String timeZoneId) {
        if (timeZoneId != null) {
            // timeZoneText is not null-checked, so this must run after onViewCreated has bound it.
            timeZoneText.setText(timeZoneId);
        }
    }

    private int getRecurringScope() {
        // Maps the dialog's selected label back to a code: This meeting gives 10, This and
        // following meetings gives 20, All meetings gives 30. With no adapter, or no label that
        // matches, the result is 10. The labels come from the same getString calls that getView
        // uses, so they match.
        int mRecurringScope = 10;
        if (recurrenceAdapter != null) {
            String selectedItem = recurrenceAdapter.getSelectedItem();
            // 此次会议
            if (TextUtils.equals(selectedItem, getString(R.string.This_meeting))) {
                mRecurringScope = 10;
                // 此次和之后会议
            } else if (TextUtils.equals(selectedItem, getString(R.string.This_and_following_meetings))) {
                mRecurringScope = 20;
                // 该系列所有会议
            } else if (TextUtils.equals(selectedItem, getString(R.string.All_meetings))) {
                mRecurringScope = 30;
            }
        }
        return mRecurringScope;
    }

    private void onSaveClicked() {
        // Non-organizers get a privileges alert. For organizers, the save is blocked when the
        // start is in the past; otherwise the form is collected and then either the screen closes,
        // the meet is saved directly, or the recurring scope dialog opens.
        UiUtils.hideKeyboard(getHostActivity());
        if (presenter != null && meetInfo != null) {
            // 判断是否组织者
            boolean isOrganizer = presenter.isOrganizer();
            if (isOrganizer) {
                Date startTime = meetInfo.getStartDate();
                Calendar now = Calendar.getInstance();
                // now is truncated to the minute, so a start in the current minute is not counted
                // as past. For example, at 10:05:40 a start of 10:05:00 passes, because now
                // becomes 10:05:00 and before() returns false.
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                // The past-start block applies only when canEditMeet allows editing this binder.
                if (BinderUtils.canEditMeet(binder) && startTime.before(now.getTime())) {
                    Log.w(TAG, "Schedule meet start date is before now.");
                    AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getHostActivity());
                    dialogBuilder.setTitle(AppResources.getString(R.string.Invalid_Time))
                            .setMessage(AppResources.getString(R.string.Meeting_start_time_cannot_be_in_the_past))
                            .setNegativeButton(AppResources.getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false);
                    dialogBuilder.show();
                    return;
                }
                // collectMeetInfo must run before validateMeetInfo so that the check sees the
                // form's current values.
                collectMeetInfo();
                // The screen closes without saving only when validateMeetInfo returns false and
                // neither invitee list has changed. Any invitee change forces a save.
                if (!this.presenter.validateMeetInfo(meetInfo) && addedContacts.isEmpty() && excludedContacts.isEmpty()) {
                    onClose();
                } else {
                    if (binder != null && binder.isRecurringMeet()) {
                        // The positive button of this dialog later calls updateMeet with the
                        // chosen scope.
                        showUpdateRecurringDialog();
                        // 当前为一次性会议
                    } else {
                        createMeet();
                    }

                }
            } else {
                MXAlertDialog.showAlert(getHostActivity(), getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, presenter.getEditLabel()), null);
            }
        } else {
            if (meetInfo == null) {
                Log.w(TAG, "save: invalid meet info");
            }
        }
    }

    private void setAgendaText(final String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (agendaEdit != null) {
            agendaEdit.setText(agenda);
        }
    }

    final void setEndTimeText(final long timeInMillis) {
        Log.i(TAG, "setMeetEndTimes");
        if (endTimeText != null) {
            // Reads timeZoneInfo, so it must not run before showMeetDetails has set it. The picker
            // listeners also call it.
            String endTimeStr = TimeZoneHelper.formatTimeWithPreference(getHostActivity(), timeInMillis, TimeZone.getDefault(), timeZoneInfo.getTimeZone());
            endTimeText.setText(endTimeStr);
        }
    }

    private void collectMeetInfo() {
        if (meetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }
        final String title = titleEdit.getText().toString();
        String validTitle = title;
        // An empty title is replaced by a default built from the current user's first name.
        if (TextUtils.isEmpty(title)) {
            validTitle = AppResources.getFormattedString(R.string._Meet, MyProfileInteractorImpl.getInstance().getCurrentUser().getFirstName());
        }
        meetInfo.setTopic(validTitle);
        meetInfo.setAgenda(agendaEdit.getText().toString());
        RepeatRuleProviderFactory holder = AppResources.getInstance().getRecurrenceHost();
        // The rrule is written only when a recurrence host exists. Otherwise meetInfo keeps
        // whatever rule it already had.
        if (holder != null) {
            String rrule = holder.getProvider().toRRule(repeatEntity);
            meetInfo.setRrule(rrule);
        }
        // A missing switch counts as off.
        meetInfo.setAddToCalendar(addToCalendarSwitch != null && addToCalendarSwitch.isChecked());
        meetInfo.setAutoRecording(autoRecordSwitch != null && autoRecordSwitch.isChecked());
        // 是否支持视频权限
        boolean videoEnabled = SessionManager.getInstance().getFeatureFlags().isVideoEnabled();
        meetInfo.setHostVideoOn(videoEnabled && hostVideoSwitch != null && hostVideoSwitch.isChecked());
        meetInfo.setParticipantVideoOn(SessionManager.getInstance().getFeatureFlags().isVideoEnabled() && participantVideoSwitch != null && participantVideoSwitch.isChecked());
    }

    private void setTitleText(final String title) {
        Log.i(TAG, "setMeetName");
        if (titleEdit != null) {
            titleEdit.setText(title);
        }
    }

    final void setStartTimeText(final long timeInMillis) {
        Log.i(TAG, "setMeetStartTimes");
        if (startTimeText != null) {
            String startTimeStr = TimeZoneHelper.formatTimeWithPreference(getHostActivity(), timeInMillis, TimeZone.getDefault(), timeZoneInfo.getTimeZone());
            startTimeText.setText(startTimeStr);
        }
    }

    private void updateViewsEnabled(UserBinder binder) {
        // Without a presenter, the user is treated as organizer. The fields become editable only
        // for an organizer whom canEditMeet allows. The auto-record switch additionally needs
        // presenter.isEditable() to be false.
        boolean isOrganizer = true;
        if (presenter != null) {
            isOrganizer = presenter.isOrganizer();
        }

        boolean isEditable = false;
        if (isOrganizer && BinderUtils.canEditMeet(binder)) {
            isEditable = true;
        }

        if (titleEdit != null) {
            titleEdit.setEnabled(isEditable);
        }
        if (agendaEdit != null) {
            agendaEdit.setEnabled(isEditable);
        }
        if (startTimeLayout != null) {
            startTimeLayout.setEnabled(isEditable);
        }
        if (endTimeLayout != null) {
            endTimeLayout.setEnabled(isEditable);
        }
        if (repeatLayout != null) {
            repeatLayout.setEnabled(isEditable);
        }
        if (endRepeatLayout != null) {
            endRepeatLayout.setEnabled(isEditable);
        }
        if (addToCalendarSwitch != null) {
            addToCalendarSwitch.setEnabled(isEditable);
        }
        if (autoRecordSwitch != null) {
            autoRecordSwitch.setEnabled(isEditable && !presenter.isEditable());
        }
        if (hostVideoSwitch != null) {
            hostVideoSwitch.setEnabled(isEditable);
        }
        if (participantVideoSwitch != null) {
            participantVideoSwitch.setEnabled(isEditable);
        }
        // enable or disable  deleted
        boolean canDeleteMeet = BinderUtils.canDeleteMeet(binder);
        if (canDeleteMeet) {
            if (deleteText != null) {
                deleteText.setEnabled(isOrganizer);
            }
        } else {
            if (deleteLayout != null) {
                deleteLayout.setVisibility(View.GONE);
            }
        }
        if (timeZoneLayout != null) {
            timeZoneLayout.setEnabled(isEditable);
        }
    }

    private void onDeleteClicked() {
        // A meet that has started and not yet ended only gets a toast instead of a delete
        // confirmation.
        if (binder.isMeetStarted() && !binder.isMeetEnded()) {
            showMeetInProgressToast();
        } else {
            confirmDelete();
        }
    }

    private void showDeleteDialog() {
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getHostActivity());
        builder.setMessage(AppResources.getString(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        // This fragment handles the dialog buttons, and onClickPositive tells the dialogs apart by
        // the tag passed to showDialog.
        builder.setPositiveButton(R.string.Delete, this, AppResources.getColor(R.color.mxRed));
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.build(), "delete_confirm_dlg");
    }

    private void showDeleteRecurringDialog() {
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getHostActivity());
        builder.setTitle(AppResources.getString(R.string.Delete_recurring_meeting));
        // Makes the dialog call getView, which builds the scope list for this tag.
        builder.setViewProvider(this);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setCancelable(false);
        super.showDialog(builder.build(), "delete_recurring_meet_confirm_dlg");
    }

    private void showUpdateRecurringDialog() {
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getHostActivity());
        builder.setTitle(AppResources.getString(R.string.Update_recurring_meeting));
        builder.setViewProvider(this);
        builder.setPositiveButton(AppResources.getString(R.string.Confirm), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);
        builder.setCancelable(false);
        super.showDialog(builder.build(), "update_recurring_meet_confirm_dlg");
    }

    private void updateActionBar() {
        if (actionBar == null) {
            return;
        }
        boolean isOrganizer = true;
        if (presenter != null) {
            isOrganizer = presenter.isOrganizer();
        }
        // Organizers of an editable meet get Cancel and Save. Everyone else gets only Close, which
        // onClick recognises by its label.
        if (isOrganizer && BinderUtils.isRepeatEditable(binder)) {
            actionBar.setLeftText(R.string.Cancel);
            actionBar.setRightText(R.string.Save);
        } else {
            actionBar.setRightText(R.string.Close);
        }
        actionBar.setTitle(getString(R.string.Edit_meet));
    }

    public void onContactsSelected(List<ContactInfo> selectedContacts) {
        if (selectedContacts == null || selectedContacts.isEmpty()) {
            return;
        }
        // The second argument is true for a new meet (null binder) or when the binder reports
        // isOwner. Contacts are recorded as added only if the adapter accepts them.
        if (calendarHelper != null && calendarHelper.addParticipants(selectedContacts, binder == null || binder.isOwner())) {
            // 添加参与人数
            addedContacts.addAll(selectedContacts);
            // The presenter receives the adapter's whole selected list, not just the new contacts.
            presenter.addContacts(calendarHelper.getSelectedContacts());
        }
    }

    @Override
    public void setEditable(boolean editable) {
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        View customView = inflater.inflate(R.layout.item_customize_toast, null);
        TextView tvToast = (TextView) customView.findViewById(R.id.tv_message);

        // The toast is as wide as the screen minus 48 dp. For example, a 1080 px screen at density
        // 3 gives 1080 − 144 = 936 px.
        tvToast.getLayoutParams().width = (int) UiUtils.getScreenSize(getHostActivity()).width - UiUtils.dpToPx(getHostActivity(), 48.0f);

        // true selects the deleted message and false selects the updated message.
        if (editable) {
            tvToast.setText(getString(R.string.Meeting_successfully_deleted));
        } else {
            tvToast.setText(getString(R.string.Meeting_successfully_updated));
        }
        UiUtils.showCustomToast(getHostActivity(), customView);
    }

    @Override
    public void showInvitees(List<Member> inviteeList) {
        if (calendarHelper == null || inviteeList == null || binder == null) {
            return;
        }
        // Rebuilds the shown list as the loaded invitees minus this session's exclusions, plus
        // this session's additions, so a reload keeps the local edits.
        List<ContactInfo> showContacts = new ArrayList<>();
        for (Member member : inviteeList) {
            if (!excludedContacts.contains(member)) {
                showContacts.add(new ContactInfo(member));
            }
        }
        if (addedContacts != null && !addedContacts.isEmpty()) {
            showContacts.addAll(addedContacts);
        }

        boolean isOrganizer = true;
        if (presenter != null) {
            isOrganizer = presenter.isOrganizer();
        }
        // Invite rights need both organizer status and isInviteAllowed. The members row is hidden
        // only when the list is empty and the user cannot invite.
        if (isOrganizer && BinderUtils.isInviteAllowed(binder)) {
            isOrganizer = true;
        } else {
            isOrganizer = false;
        }
        if (membersLayout != null) {
            if (inviteeList.isEmpty() && !isOrganizer) {
                membersLayout.setVisibility(View.GONE);
            } else {
                membersLayout.setVisibility(View.VISIBLE);
                calendarHelper.setParticipants(showContacts, isOrganizer);
                // After each refresh, the adapter's selected list is pushed back to the presenter.
                presenter.addContacts(calendarHelper.getSelectedContacts());
            }
        }
    }

    @Override
    public ActionBarCallback getActionBarCallback(boolean isChatProfile) {
        return new ActionBarCallback() {
            @Override
            public void configure(final ActionBarView actionBarView) {
                // Keeps the bar so that updateActionBar, which showMeetDetails also calls, can
                // relabel it.
                MeetEditFragment.this.actionBar = actionBarView;
                updateActionBar();
            }
        };
    }

    @Override
    public void showMeetDetails(UserBinder mMeet, boolean isAutoRecordMeetEnable) {
        // There are three cases. With no meet and no working copy, a new meet is built. With an
        // existing meet and no working copy, meetInfo is filled from the meet. With an existing
        // working copy, it is kept, so a repeated call does not overwrite form edits.
        if (mMeet == null && meetInfo == null) {
            // a new meet: an hour from the next five minutes, in the device's zone
            meetInfo = new MeetInfo();
            meetInfo.setStartDate(DateRoundingUtils.roundToNextFiveMinutes(new Date()));
            meetInfo.setEndDate(new Date(meetInfo.getStartDate().getTime() + 3600000));
            meetInfo.setTimezone(TimeZoneHelper.getDefaultZoneId());
        }
        updateActionBar();
        if (meetInfo == null) {
            meetInfo = new MeetInfo();

            long startTimeMs = 0;
            long endTimeMs = 0;
            // Started or past meets show their actual times, and scheduled meets show their
            // planned times.
            if (mMeet.isMeetStarted() || BinderUtils.isPastMeet(mMeet)) {
                startTimeMs = BinderUtils.getActualStartTime(mMeet);
                endTimeMs = BinderUtils.getActualEndTime(mMeet);
            } else {
                startTimeMs = BinderUtils.getStartTime(mMeet);
                endTimeMs = BinderUtils.getEndTime(mMeet);
            }
            meetInfo.setTopic(mMeet.getName());
            meetInfo.setStartDate(new Date(startTimeMs));
            meetInfo.setEndDate(new Date(endTimeMs));
            meetInfo.setAgenda(mMeet.getAgenda());
            meetInfo.setRrule(mMeet.getRrule());
            // Only the host's own meets keep their stored zone, mapped to an equivalent id and
            // falling back to the device zone when the result is empty. Other users see the device
            // zone.
            if (mMeet.getMeetHost().isMyself()) {
                String timeZone = mMeet.getMeetTimezone();
                timeZone = TimeZoneHelper.findEquivalentZone(timeZone);
                if (TextUtils.isEmpty(timeZone)) {
                    timeZone = TimeZoneHelper.getDefaultZoneId();
                }
                meetInfo.setTimezone(timeZone);
            } else {
                meetInfo.setTimezone(TimeZoneHelper.getDefaultZoneId());
            }

        }
        // Set before any time text is formatted, because the time setters read it.
        timeZoneInfo = TimeZoneHelper.createZone(meetInfo.getTimezone());

        setTitleText(meetInfo.getTopic());
        setAgendaText(meetInfo.getAgenda());
        setStartTimeText(meetInfo.getStartDate().getTime());
        setEndTimeText(meetInfo.getEndDate().getTime());
        // Recurrence loads only with the feature flag on, and loadRecurrence skips a null meet, so
        // a new meet starts without a repeatEntity.
        if (FeatureConfig.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            loadRecurrence(mMeet);
        }

        setAutoRecord(isAutoRecordMeetEnable);
        setTimeZoneText(meetInfo.getTimezone());
        // Edit rights are applied last, after every field has its value.
        updateViewsEnabled(mMeet);
    }

    @Override
    public void showFolder(Binder folder) {
        if (folder != null) {
            if (hostVideoSwitch != null) {
                hostVideoSwitch.setChecked(folder.isHostVideoOn());
            }
            if (participantVideoSwitch != null) {
                participantVideoSwitch.setChecked(folder.isParticipantVideoOn());
            }
        }
    }

    @Override
    public View getView(CommonDialog dlg) {
        // Builds the scope list for both recurring dialogs. This and following meetings is left
        // out for an upcoming occurrence, so the list holds two or three entries. Any other tag
        // gets no custom view.
        String tag = dlg.getTag();
        if ("update_recurring_meet_confirm_dlg".equals(tag) || "delete_recurring_meet_confirm_dlg".equals(tag)) {
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_with_recycler_view, null);
            ArrayList<String> extraList = new ArrayList<>();
            extraList.add(getString(R.string.This_meeting));
            boolean isUpcomingOccurrence = RecurringMeetUtils.isUpcomingOccurrence(binder);
            if (!isUpcomingOccurrence) {
                extraList.add(getString(R.string.This_and_following_meetings));
            }
            extraList.add(getString(R.string.All_meetings));

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
            recurrenceAdapter = new RecurringScopeAdapter();
            recurrenceAdapter.setItems(extraList);
            recurrenceAdapter.setOnScopeSelectedListener(new RecurringScopeAdapter.OnScopeSelectedListener() {
                @Override
                public void onScopeSelected() {
                    // Picking a scope enables the dialog's positive button.
                    dlg.setPositiveButtonEnabled(true);

                }
            });
            recyclerView.setAdapter(recurrenceAdapter);
            return view;
        }
        return null;
    }

    @Override
    public void onContactRemoved(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return;
        }
        // Only contacts whose user object is a BaseEntity are handled. A matching entry in
        // addedContacts is removed from there; otherwise the member is recorded in
        // excludedContacts.
        Object entity = contactInfo.getUserObject();
        if (entity instanceof BaseEntity) {
            Member member = new Member();
            member.setObjectId(((BaseEntity) entity).getObjectId());
            member.setId(((BaseEntity) entity).getId());
            boolean isAdded = false;
            for (ContactInfo contact : addedContacts) {
                Object userObject = contact.getUserObject();
                if (userObject instanceof UserEntity2) {
                    UserEntity2 user = (UserEntity2) userObject;
                    if (user.getId().equals(member.getId())
                            && user.getName().equals(member.getName())) {
                        isAdded = true;
                        addedContacts.remove(contact);
                        // Breaking right after the remove keeps the for-each loop from continuing
                        // over a list it has just modified.
                        break;
                    }
                }
            }
            if (!isAdded) {
                excludedContacts.add(member);
            }
        }
    }

    @Override
    public void onMeetCancelled(UserBinder mMeet) {
        MeetSdkImpl meetSdk = MeetSdk.getSdk();
        ActionListener<Meet> callback = LiveMeetManager.getMeetListener();
        // A registered live-meet listener receives the meet if one exists. Otherwise the meet is
        // started from the calendar.
        if (callback != null) {
            Log.i(TAG, "Open new meet after edit: notify callback");
            Meet meet = new MeetImpl(mMeet);
            callback.onAction(null, meet);
        } else {
            RecurringMeetUtils.startMeetFromCalendar(getHostActivity(), this, mMeet);
        }
    }

    @Override
    public void showLoading() {
        // Shows an alert with the selected count over the maximum, for example "(25/25)".
        long maxInvitees = CurrentSession.getMaxInvitees();
        long inviteeSize = calendarHelper.getSelectedContacts().size();
        MXAlertDialog.showAlert(AppResources.getAppContext(), AppResources.getString(R.string.Unable_to_invite),
                String.format("%s (%d/%d)", AppResources.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting),
                        inviteeSize, maxInvitees), R.string.Dismiss, null);
    }

    public void showEndTimePicker() {
        // The date picker opens at the current end date in the meet's zone, with the start date as
        // the earliest day. This calendar then belongs to EndDatePickerListener and
        // EndTimePickerListener.
        final Calendar calendar = Calendar.getInstance(timeZoneInfo.getTimeZone());
        calendar.setTime(meetInfo.getEndDate());
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new EndDatePickerListener(this, calendar), calendar);
        final Calendar currentCalendar = Calendar.getInstance(timeZoneInfo.getTimeZone());
        currentCalendar.setTimeInMillis(meetInfo.getStartDate().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(CommonHelper.isNightMode(getContext()));
        }
        datePickerDialog.setMinDate(currentCalendar);
        datePickerDialog.setAccentColor(BrandingManager.getInstance().getBrandingColor());
        CommonHelper.showDatePickerDialog(this, datePickerDialog, "Datepickerdialog");
    }

    public void setAutoRecord(boolean isAutoRecordMeetEnable) {
        if (autoRecordSwitch != null) {
            autoRecordSwitch.setChecked(isAutoRecordMeetEnable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code matches the one used to launch the screen: 1001 for repeat, 1002 for
        // end of repeat, 100 for invite, and 301 for time zone.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 1001) {
            Parcelable parcelable = data.getExtras().getParcelable("RepeatEntity");
            // Both repeat screens return a whole RepeatEntity that replaces the current one.
            repeatEntity = (RepeatEntity) Parcels.unwrap(parcelable);
            updateRepeatText();
        } else if (requestCode == 1002) {
            Parcelable parcelable = data.getExtras().getParcelable("RepeatEntity");
            repeatEntity = (RepeatEntity) Parcels.unwrap(parcelable);
            updateEndRepeatText();
        } else if (requestCode == 100) {
            List<ContactInfo> selectedContacts = data.getParcelableArrayListExtra("contacts");
            onContactsSelected(selectedContacts);
        } else if (requestCode == 301) {
            // The old zone is kept so that the start's displayed time in the old zone can be
            // compared with the new zone.
            TimeZoneEntry oldZone = timeZoneInfo;
            timeZoneInfo = (TimeZoneEntry) data.getExtras().getSerializable("data");
            meetInfo.setTimezone(timeZoneInfo.getId());
            setTimeZoneText(meetInfo.getTimezone());
            setStartTimeText(meetInfo.getStartDate().getTime());
            setEndTimeText(meetInfo.getEndDate().getTime());

            // The repeat days are recomputed only if the start displays differently in the new
            // zone.
            if (!TimeZoneHelper.isSameDisplayTime(getHostActivity(), meetInfo.getStartDate().getTime(), TimeZone.getDefault(), oldZone.getTimeZone(), timeZoneInfo.getTimeZone())) {
                refreshRepeat();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // The right button means Save or Close depending on its current label, which
            // updateActionBar sets.
            if (v instanceof TextView && TextUtils.equals(((TextView) v).getText().toString(), this.getResources().getString(R.string.Close))) {
                this.onClose();
            } else {
                this.onSaveClicked();
            }
        } else if (R.id.btn_left_text == id) {
            this.onClose();
        } else if (R.id.layout_start_time == id) {
            showStartTimePicker();
        } else if (R.id.layout_end_time == id) {
            showEndTimePicker();
        } else if (R.id.layout_repeat == id) {
            Bundle args = new Bundle();
            // The repeat screens receive the rule, the start time and the meet's TimeZone, and
            // their results return under codes 1001 and 1002.
            args.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            args.putLong("startTime", meetInfo.getStartDate().getTime());
            args.putSerializable("extra_timezone", timeZoneInfo.getTimeZone());
            UiUtils.startFragmentActivityForResult(getHostActivity(), this, 1001, ActivityRegistry.getActivityClass(8), RepeatFragment.class.getName(), args, null);
        } else if (R.id.layout_end_repeat == id) {
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            args.putLong("extra_schedule_meet_start_time", meetInfo.getStartDate().getTime());
            args.putSerializable("extra_timezone", timeZoneInfo.getTimeZone());
            UiUtils.startFragmentActivityForResult(getHostActivity(), this, 1002, ActivityRegistry.getActivityClass(8), EndRepeatFragment.class.getName(), args, null);
        } else if (R.id.tv_delete == id) {
            onDeleteClicked();
        } else if (R.id.layout_time_zone == id) {
            // Rapid repeated taps are dropped, so the time-zone screen opens only once.
            if (ClickUtils.isFastClick()) {
                return;
            }
            Intent intent = new Intent(getHostActivity(), TimeZoneActivity.class);
            intent.putExtra("startTime", meetInfo.getStartDate().getTime());
            this.startActivityForResult(intent, 301);
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        // The tag selects the action. A recurring update saves with the chosen scope, a plain
        // delete deletes, and a recurring delete passes the scope to onOptionSelected.
        if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            updateMeet();
        } else if ("delete_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.deleteMeet();
            }
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.onOptionSelected(getRecurringScope());
            }
        }
    }

    @Override
    public void onClose() {
        getHostActivity().finish();
    }

    /**
     * Rebuilds a UserBinder from the item id and object id in the arguments only. Without
     * arguments (a new meet), binder stays null and the presenter gets null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (super.getArguments() != null) {
            Parcelable userVOParcelable = super.getArguments().getParcelable("UserBinderVO");
            UserBinderVO binderVo = (UserBinderVO) Parcels.unwrap(userVOParcelable);
            binder = new UserBinder();
            binder.setItemId(binderVo.getItemId());
            binder.setObjectId(binderVo.getObjectId());
        }
        // The presenter exists before any view does, and onViewCreated later attaches this
        // fragment to it.
        this.presenter = new MeetEditPresenter();
        presenter.setMeet(binder);
        calendarHelper = new ParticipantsAdapter(getHostActivity(), binder, 2, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup viewGroup, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meet_flow_edit, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleEdit = (EditText) view.findViewById(R.id.et_meet_title);
        agendaEdit = (EditText) view.findViewById(R.id.et_meet_agenda);
        startTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_start_time);
        startTimeLayout.setOnClickListener(this);
        startTimeText = (TextView) view.findViewById(R.id.tv_start_time);
        endTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_end_time);
        endTimeLayout.setOnClickListener(this);
        endTimeText = (TextView) view.findViewById(R.id.tv_end_time);
        repeatLayout = (RelativeLayout) view.findViewById(R.id.layout_repeat);
        repeatLayout.setOnClickListener(this);
        repeatText = (TextView) view.findViewById(R.id.tv_repeat);
        endRepeatLayout = (RelativeLayout) view.findViewById(R.id.layout_end_repeat);
        endRepeatLayout.setOnClickListener(this);
        endRepeatText = (TextView) view.findViewById(R.id.tv_end_repeat);
        deleteLayout = (ConstraintLayout) view.findViewById(R.id.layout_delete);
        deleteText = (TextView) view.findViewById(R.id.tv_delete);
        deleteText.setOnClickListener(this);
        addToCalendarSwitch = (BrandingSwitch) view.findViewById(R.id.switch_add_to_calendar);
        autoRecordText = (TextView) view.findViewById(R.id.tv_auto_record);
        autoRecordSwitch = (BrandingSwitch) view.findViewById(R.id.switch_auto_record);
        view.findViewById(R.id.layout_record).setVisibility(presenter.hasRepeat() ? View.VISIBLE : View.GONE);
        Log.d(TAG, "MeetFlowEditFragment isAutoRecordMeetEnable = {}", presenter.isEditable());
        // When presenter.isEditable() is true, recording is forced on and locked. Otherwise it
        // starts off and can be toggled.
        if (presenter.isEditable()) {
            autoRecordText.setText(getString(R.string.Automatically_Record_Meeting));
            autoRecordText.setEnabled(false);
            autoRecordSwitch.setEnabled(false);
            autoRecordSwitch.setChecked(true);
        } else {
            autoRecordSwitch.setChecked(false);
            autoRecordSwitch.setEnabled(true);
            autoRecordText.setEnabled(true);
            autoRecordText.setText(getString(R.string.Record_Meet));
        }
        hostVideoSwitch = (BrandingSwitch) view.findViewById(R.id.switch_host_video_on);
        View hostVideoView = view.findViewById(R.id.layout_host_video_on);
        // All four video-related views follow the session's video flag, the same flag that
        // collectMeetInfo checks.
        hostVideoView.setVisibility(SessionManager.getInstance().getFeatureFlags().isVideoEnabled() ? View.VISIBLE : View.GONE);
        participantVideoSwitch = (BrandingSwitch) view.findViewById(R.id.switch_participant_video_on);
        View participantVideoView = view.findViewById(R.id.layout_participant_video_on);
        participantVideoView.setVisibility(SessionManager.getInstance().getFeatureFlags().isVideoEnabled() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.view_space).setVisibility(SessionManager.getInstance().getFeatureFlags().isVideoEnabled() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.divider_line).setVisibility(SessionManager.getInstance().getFeatureFlags().isVideoEnabled() ? View.VISIBLE : View.GONE);
        membersLayout = (LinearLayout) view.findViewById(R.id.layout_members);
        calendarHelper.setContainerView(membersLayout);
        // The participant list starts empty until showInvitees supplies invitees.
        calendarHelper.setParticipants(null, true);
        timeZoneLayout = (RelativeLayout) view.findViewById(R.id.layout_time_zone);
        timeZoneLayout.setOnClickListener(this);
        timeZoneText = (TextView) view.findViewById(R.id.tv_timezone);
        if (presenter != null) {
            // Attaching comes last, so every view field is bound before the presenter is given
            // this view.
            presenter.attachView(this);
        }
    }

    @Override
    public void showContacts(List<ContactInfo> contacts) {
        // Only a non-empty list triggers a refresh, and the contacts themselves are not passed to
        // the adapter.
        if (contacts != null && contacts.size() > 0) {
            if (calendarHelper != null) {
                calendarHelper.refresh();
            }
        }
    }

    protected void loadRecurrence(UserBinder mBinder) {
        if (mBinder == null) {
            return;
        }
        RepeatRuleProviderFactory scheduleHolder = AppResources.getInstance().getRecurrenceHost();
        if (scheduleHolder != null) {
            // Parses the meet's rrule string into the RepeatEntity that the repeat and end-repeat
            // screens edit.
            repeatEntity = scheduleHolder.getProvider().parseRRule(mBinder.getRrule());
            updateRepeatText();
        }
    }

    public void confirmDelete() {
        UserBinder userBinder = this.binder;
        // A recurring meet that has not ended asks for a scope. Anything else, including a new
        // meet, gets the simple confirmation.
        if (userBinder != null && userBinder.isRecurringMeet() && !this.binder.isMeetEnded()) {
            showDeleteRecurringDialog();
        } else {
            showDeleteDialog();
        }
    }

    @Override
    public void onInviteClicked(View view) {
        // The invite screen receives the current participants and their count, and its result
        // returns under code 100.
        startActivityForResult(InviteActivity.createIntentWithCounts(getHostActivity(), calendarHelper.getParticipants(false), true, presenter.getMeetBinder(), 22, calendarHelper.getParticipants(false).size()), 100);
    }

    public void showMeetInProgressToast() {
        UiUtils.showToast(getHostActivity(), getString(R.string.Meet_In_Progress));
    }

    public void showStartTimePicker() {
        // cal1 is the current time in the meet's zone and sets the earliest selectable day. cal2
        // holds the start rounded by DateRoundingUtils and becomes the calendar shared by the
        // start listeners.
        final Calendar cal1 = Calendar.getInstance(timeZoneInfo.getTimeZone());

        Calendar cal2 = Calendar.getInstance(timeZoneInfo.getTimeZone());
        // 设置当前会议startTime
        cal2.setTime(DateRoundingUtils.roundToNextFiveMinutes(meetInfo.getStartDate()));
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new StartDatePickerListener(this, cal2), cal2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(CommonHelper.isNightMode(getContext()));
        }
        datePickerDialog.setMinDate(cal1);
        datePickerDialog.setAccentColor(BrandingManager.getInstance().getBrandingColor());
        CommonHelper.showDatePickerDialog(this, datePickerDialog, "Datepickerdialog");
    }
}
