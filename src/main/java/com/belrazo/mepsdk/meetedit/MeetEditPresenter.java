/*
 * Drives a meeting edit screen. It loads the meeting's board and members into a MeetSettingsView,
 * compares the edited MeetInfo with the stored meeting, and then schedules, updates, deletes or
 * invites through MeetInteractor and BinderInteractorContract. Recurring meetings are edited by
 * splitting them: an edited occurrence or tail is scheduled as a new meeting, and the original
 * series is adjusted by tagging an excluded date, moving its start to the next occurrence, or
 * ending its rule at the previous occurrence. Each asynchronous request increments the shared
 * pendingRequests counter and each callback decrements it, so progress hides and the screen closes
 * only when the count reaches zero. setMeet or initialize must run before attachView, since
 * attachView uses the BinderInteractorImpl that setMeet creates, and cleanup undoes the EventBus
 * registration made in setMeet.
 */
package com.belrazo.mepsdk.meetedit;

import android.text.TextUtils;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MeetInteractor;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.MeetStarter;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.app.RepeatRuleProviderFactory;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.calendar.TimeZoneEntry;
import com.belrazo.mepsdk.util.RecurringMeetUtils;
import com.belrazo.mepsdk.util.TimeZoneHelper;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;

import com.google.ical.values.DateTimeValueImpl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.apache.commons.lang3.time.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Presenter whose state lives across one editing session: meet is the stored meeting (null for a
 * new one), and the fields below are shared between synchronous entry points and the callbacks
 * they start.
 */
public class MeetEditPresenter implements MeetSettingsPresenter {

    private static final String TAG = "MeetEditPresenter";

    /**
     * Own instance used for create, update, delete and invite requests; cleanup releases it.
     */
    private final MeetInteractor meetScheduler = new MeetInteractorImpl();
    private final MyProfileInteractor accountManager = MyProfileInteractorImpl.getInstance();

    /**
     * Meeting reported to the view when all requests finish: set by scheduleMeet on creation or by
     * updateMeet when isNewMeet is true, then handed once to view.onMeetCancelled and cleared in
     * finishOperation.
     */
    private UserBinder newMeet;

    /**
     * Stored meeting being edited; null means the screen is creating a new meeting, which several
     * methods treat as "everything changed".
     */
    private UserBinder meet;

    private Binder binder;

    private BinderInteractorContract binderInteractor;

    /**
     * Original board id of the meeting, empty for a new one; scheduleMeet uses it to subtract one
     * invitee before the member limit check.
     */
    private String binderId;

    private List<Member> members;

    private MeetSettingsView view;

    /**
     * Count of requests still in flight: every request increments it before starting and every
     * callback decrements it, and the view is closed only by the callback that brings it to zero.
     */
    private AtomicInteger pendingRequests = new AtomicInteger(0);

    /**
     * Passed to view.setEditable when work finishes; delete paths set it true and update paths set
     * it false before starting.
     */
    private boolean isDeleting = false;
    private PresenceManager presenceManager;

    /**
     * When true, finishOperation posts an ActionEvent of type 206 for meet after closing the view;
     * set by branches that change the original series.
     */
    private boolean notifyOnFinish = false;

    public MeetEditPresenter() {
        presenceManager = SessionManager.getInstance().getPresenceManager();
    }

    /**
     * Moves the series start to the next occurrence while keeping the original duration, so the
     * edited first occurrence drops out of the series. Example: a 10:00–11:00 meeting has duration
     * 3,600,000 ms; with the next occurrence at 10:00 a week later, the end becomes 11:00 that
     * day. Only series fields are sent: no invitees, not a new meet, no time-change reset.
     */
    private void updateOriginalStartDateToNextMeet(boolean shipNotification) {
        Log.i(TAG, "updateOriginalRecurringMeetStartDateToNextMeetDate skipNotification = {}",
                shipNotification);

        // get next meet date and end date
        Date nextMeetDate = RecurringMeetUtils.getNextOccurrenceDate(meet);
        // When the rule yields no later occurrence, the following day is used as the new start
        // instead.
        if (nextMeetDate == null) {
            nextMeetDate = RecurringMeetUtils.getNextDay(meet);
        }
        long endTime = nextMeetDate.getTime() + (meet.getScheduledEndTime() - meet
                .getScheduledStartTime());
        Date endDate = new Date(endTime);

        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setStartDate(nextMeetDate);
        meetInfo.setEndDate(endDate);

        updateMeet(meetInfo, null, false, false, shipNotification);
    }

    /**
     * Returns whether the edited start, end, timezone or, optionally, repeat rule differs from the
     * stored meeting. The stored rule is parsed and re-serialized by the recurrence provider so
     * only a different rule, not a different spelling of the same rule, counts; with no provider
     * the old rule stays "" and any non-empty new rule counts as changed.
     */
    private boolean isMeetInfoTimeChanged(MeetInfo meetInfo, boolean isAddMemberChanged) {

        Date oldStartDate = new Date(meet.getScheduledStartTime());
        Date oldEndDate = new Date(meet.getScheduledEndTime());
        String oldRruleString = "";

        RepeatRuleProviderFactory repeatProviderHolder = AppResources.getInstance()
                .getRecurrenceHost();
        if (repeatProviderHolder != null) {
            RepeatEntity mRepeatEntity = repeatProviderHolder.getProvider()
                    .parseRRule(meet.getRrule());
            oldRruleString = repeatProviderHolder.getProvider().toRRule(mRepeatEntity);
        }
        // Start and end are compared as exact instants, so a new hour on the same day counts.
        // A timezone change alone also counts as a time change.
        boolean isTimeChanged = !DateUtils.isSameInstant(meetInfo.getStartDate(), oldStartDate)
                || !DateUtils.isSameInstant(meetInfo.getEndDate(), oldEndDate)
                || !TextUtils.equals(meetInfo.getTimezone(), meet.getMeetTimezone());

        // The rule comparison is skipped when isAddMemberChanged is true, as in updateRepeatMeet's
        // single-occurrence branch, which later clears the rule for the new one-off meeting
        // anyway.
        if (!isAddMemberChanged && !TextUtils.equals(meetInfo.getRrule(), oldRruleString)) {
            isTimeChanged = true;
        }
        Log.d(TAG, "isMeetInfoTimeChanged isChanged = {}", isTimeChanged);
        return isTimeChanged;
    }

    /**
     * Fetches all board members, shows them if a view is attached and caches them in members; does
     * nothing once cleanup has cleared binderInteractor, and errors are only logged.
     */
    private void reloadMembers() {
        Log.d(TAG, "reloadMembers()");
        if (binderInteractor != null) {
            binderInteractor.retrieveAllMembers(new Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> result) {
                    Log.d(TAG, "reloadMembers onCompleted");
                    if (null != view) {
                        view.showInvitees(result);
                    }
                    members = result;
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.d(TAG, "reloadMembers error, errorCode={}, messge={}", errorCode, msg);
                }
            });
        }

    }

    /**
     * Starts one removal request per member, each counted in pendingRequests. A success goes
     * through finishOperation and can close the screen when it is the last request; a failure only
     * hides progress, leaving the screen open.
     */
    private void removeMembers(MeetInfo meetInfo, List<ContactInfo> allInvitees,
            List<ContactInfo> addInvitees, List<Member> removeMembers) {
        Log.d(TAG, "removeMember removeMembers = {}", removeMembers);
        for (Member member : removeMembers) {
            if (binderInteractor != null) {
                pendingRequests.incrementAndGet();
                binderInteractor.removeMember(member, new Callback<Void>() {

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "removeMember errorCode{} message{}", errorCode, message);
                        if (pendingRequests.decrementAndGet() <= 0) {
                            if (null != view) {
                                view.hideProgress();
                            }
                        }
                    }

                    @Override
                    public void onCompleted(Void result) {
                        Log.d(TAG, "removeMember success");
                        finishOperation();
                    }
                });
            }
        }
    }

    /**
     * Path for attendees who are not the owner: only membership changes are sent, never meeting
     * fields such as time or topic.
     */
    private void attendeeUpdateMembers(MeetInfo meetInfo, List<ContactInfo> allInvitees,
            List<ContactInfo> addInvitees, List<Member> removeMembers) {
        Log.d(TAG, "attendeeUpdateMembers addInvitees = {}, removeMembers = {}", addInvitees,
                removeMembers);

        if (null != removeMembers && !removeMembers.isEmpty()) {
            removeMembers(meetInfo, allInvitees, addInvitees, removeMembers);
        }
        if (null != addInvitees && !addInvitees.isEmpty()) {
            inviteContacts(meet, addInvitees);
        }
        // When neither list started a request, nothing is pending, so the view closes here;
        // otherwise the last finishing callback closes it through finishOperation.
        if (pendingRequests.get() <= 0) {
            if (null != view) {
                view.hideProgress();
                view.onClose();
            }
        }
    }
    /**
     * Creates a new meeting from meetInfo and then invites the given contacts to it. Returns false
     * without sending anything when the member limit or duration check rejects the input, and true
     * once the create request has been issued; callers use false to skip their follow-up changes
     * to the original series.
     */
    private boolean scheduleMeet(MeetInfo meetInfo, final List<ContactInfo> invitees,
            String binderId, boolean isEditRecurringMeet, boolean isTimeChanged) {
        if (meetScheduler == null || meetInfo == null) {
            return false;
        }
        final String originalBinderId = binderId;

        Log.d(TAG, "schedule invitees = {}, originalBinderId = {}, isEditRecurringMeet = {}",
                invitees, originalBinderId, isEditRecurringMeet);

        // With an original board one invitee is left out of the count: 5 invitees on an existing
        // board are checked as 4, on a new meeting as 5.
        int inviteeSize =
                TextUtils.isEmpty(originalBinderId) ?
                        invitees.size() : invitees.size() - 1;
        // A limit rejection hides progress before returning; the duration rejection just below
        // returns without touching the view.
        if(CurrentSession.checkMemberLimit(true, inviteeSize)) {
            if (null != view) {
                view.hideProgress();
            }
            return false;
        }

        long duration = meetInfo.getEndDate().getTime() - meetInfo.getStartDate().getTime();
        if (CurrentSession.checkMeetDuration(duration)){
            return false;
        }

        pendingRequests.incrementAndGet();

        // The option map stays null unless a flag applies, and each applicable flag adds one key
        // with value "1"; for example video disabled plus host video on gives a map with two
        // entries.
        Map<String, String> meetOptions = null;
        if (!SessionManager.getInstance().getFeatureFlags().isVideoEnabled()) {
            Log.d(TAG, "schedule: video disabled");
            meetOptions = new HashMap<>();
            meetOptions.put("API_disable_video", "1");
        }
        if (meetInfo.isHostVideoOn()) {
            if (null == meetOptions) {
                meetOptions = new HashMap<>();
            }
            meetOptions.put("API_host_video_on", "1");
        }
        if (meetInfo.isParticipantVideoOn()) {
            if (null == meetOptions) {
                meetOptions = new HashMap<>();
            }
            meetOptions.put("API_participant_video_on", "1");
        }

        // The increment above is balanced by exactly one decrement in either callback: directly in
        // onError, or through finishOperation in onCompleted.
        meetScheduler
                .createMeet(meetInfo.getTopic(), meetInfo.getStartDate().getTime(),
                        meetInfo.getEndDate().getTime(), meetInfo.getTimezone(), null,
                        meetInfo.getAgenda(), meetInfo.isAutoRecording(), meetInfo.getRrule(),
                        meetOptions, new Callback<UserBinder>() {

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "schedule onError(), errorCode={}, message={}", errorCode, message);
                        if (pendingRequests.decrementAndGet() <= 0) {
                            if (null != view) {
                                view.hideProgress();
                            }

                        }

                        if (!CurrentSession.isSilentError(errorCode)) {
                            UiUtils.showError(AppResources.getAppContext(), message);
                        }

                    }

                    @Override
                    public void onCompleted(UserBinder created) {
                        // Kept so finishOperation can report the created meeting once all invites
                        // have also finished.
                        newMeet = created;

                        Log.i(TAG, "schedule onCompleted()");

                        if (invitees != null) {
                            // For a recurring occurrence whose time is unchanged, existing
                            // invitees are re-invited without notification so their state carries
                            // over: members with accept status 0 are invited directly, other
                            // members indirectly, and new user entities get an ordinary invite.
                            // Any other case invites everyone the ordinary way.
                            if (!isTimeChanged && isEditRecurringMeet) {
                                List<ContactInfo> oldAcceptInvitees = new ArrayList<>();
                                List<ContactInfo> oldPendingInvitees = new ArrayList<>();
                                List<ContactInfo> newInvitees = new ArrayList<>();

                                for (ContactInfo contactInfo : invitees) {

                                    if (contactInfo == null || contactInfo.isMyself()) {
                                        continue;
                                    }

                                    Object entity = contactInfo.getUserObject();

                                    boolean isOldInvitees = false;
                                    if (entity instanceof Member) {
                                        Member member = (Member) entity;
                                        // Team members and disabled members are not counted as old
                                        // invitees, and since they are not UserEntity2 either,
                                        // they end up in none of the three lists.
                                        if (!member.isTeamMember() && !member.isDisabled()) {
                                            isOldInvitees = true;

                                            if (member.getAcceptStatus() == 0) {
                                                oldAcceptInvitees.add(contactInfo);
                                            } else {
                                                oldPendingInvitees.add(contactInfo);
                                            }
                                        }
                                    }

                                    if (!isOldInvitees && entity instanceof UserEntity2) {
                                        newInvitees.add(contactInfo);
                                    }
                                }

                                if (!oldAcceptInvitees.isEmpty()) {
                                    Log.d(TAG, "inviteMembers oldAcceptInvitees: " +
                                            oldAcceptInvitees);
                                    inviteMembers(created, oldAcceptInvitees, true, true);
                                }

                                if (!oldPendingInvitees.isEmpty()) {
                                    Log.d(TAG,
                                            "inviteMembers oldPendingInvitees: " +
                                                    oldPendingInvitees);
                                    inviteMembers(created, oldPendingInvitees, false, true);
                                }

                                if (!newInvitees.isEmpty()) {
                                    Log.d(TAG, "inviteMembers newInvitees: " +
                                            newInvitees);
                                    inviteMembers(created, newInvitees, false, false);
                                }
                            } else {
                                inviteContacts(created, invitees);
                            }
                        }

                        // Invites started above increment pendingRequests synchronously before
                        // this decrement, so the screen stays open until those invites also
                        // finish.
                        finishOperation();
                    }
                });
        return true;
    }

    /**
     * Ends the original series before the edited occurrence by putting the last occurrence date
     * into the rule as its end date and rewriting the end type, then sends the rebuilt rule with
     * the other series fields unchanged.
     */
    private void setPreviousDateAsRepeatEnd(boolean shipNotification) {
        Log.i(TAG, "setPreviousMeetDateAsRepeatEndDateForOriginalRecurringMeet skipNotification =" +
                " {}", shipNotification);

        // get previous meet end date;
        Date previousEndDate = RecurringMeetUtils.getLastOccurrenceDate(meet);
        // With no earlier occurrence, the end of the previous day is used as the repeat end.
        if (previousEndDate == null) {
            previousEndDate = RecurringMeetUtils.getEndOfPreviousDay(meet);
        }

        // set end date type and end date to recurring meet info and update
        RepeatRuleProviderFactory repeatProviderHolder = AppResources.getInstance()
                .getRecurrenceHost();
        RepeatEntity mRepeatEntity = repeatProviderHolder.getProvider()
                .parseRRule(meet.getRrule());

        mRepeatEntity.setEndDate(previousEndDate);
        mRepeatEntity.setEndType(5);
        String rruleString = repeatProviderHolder.getProvider().toRRule(mRepeatEntity);

        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setRrule(rruleString);
        updateMeet(meetInfo, null, false, false, shipNotification);
    }

    /**
     * Called by every successful callback. Only the call that brings the counter to zero acts, and
     * only with a view attached: it hides progress, sets editability, reports and clears newMeet,
     * closes the view and, if notifyOnFinish is set, posts the event. With no view attached
     * nothing is done, and the event is not posted either.
     */
    private void finishOperation() {
        if (pendingRequests.decrementAndGet() <= 0) {
            if (null != view) {
                view.hideProgress();
                view.setEditable(isDeleting);
                if (null != newMeet) {
                    view.onMeetCancelled(newMeet);
                    newMeet = null;
                }
                view.onClose();
                if (notifyOnFinish) {
                    EventBus.getDefault().post(new ActionEvent(meet, 206));
                }
            }
        }
    }

    /**
     * Builds a MeetInfo from the series base values (copyForRecurrence), not from the edit form,
     * so callers can change a single field such as start, rule or excluded dates and resend the
     * rest unchanged. Video enabled is always set true, and auto recording is read from
     * binderInteractor, which must still be non-null.
     */
    private MeetInfo buildMeetInfo() {
        UserBinder meetForUpdate = meet.copyForRecurrence();
        MeetInfo meetInfo = new MeetInfo();
        meetInfo.setTopic(meetForUpdate.getMeetTopic());
        meetInfo.setAgenda(meetForUpdate.getAgenda());
        meetInfo.setStartDate(new Date(meetForUpdate.getScheduledStartTime()));
        meetInfo.setEndDate(new Date(meetForUpdate.getScheduledEndTime()));
        meetInfo.setRrule(meetForUpdate.getRrule());
        meetInfo.setTimezone(meetForUpdate.getMeetTimezone());
        meetInfo.setExDates(meetForUpdate.getExDate());
        meetInfo.setVideoEnabled(true);
        meetInfo.setParticipantVideoOn(meetForUpdate.isParticipantVideoOn());
        meetInfo.setHostVideoOn(meetForUpdate.isHostVideoOn());
        meetInfo.setAutoRecording(binderInteractor.isAutoRecordingEnabled());

        return meetInfo;
    }

    /**
     * Adds this occurrence's start to the original meeting's excluded dates so the series skips
     * it. The start is converted to wall-clock fields in the meeting's own timezone, so the tag
     * matches local time rather than the device zone.
     */
    private void tagThisDateInOriginalMeet(boolean shipNotification) {
        Log.i(TAG, "tagThisDateInOriginalRecurringMeet skipNotification = {}", shipNotification);

        TimeZoneEntry timeZoneEntry = TimeZoneHelper.createZone(meet.getMeetTimezone());
        Calendar startTimeCal = new GregorianCalendar(timeZoneEntry.getTimeZone());
        startTimeCal.setTimeInMillis(meet.getScheduledStartTime());
        // Calendar.MONTH is zero-based, so one is added: March reads as 2 and is stored as 3.
        DateTimeValueImpl dateTag = new DateTimeValueImpl(startTimeCal.get
                (Calendar
                        .YEAR), startTimeCal.get(Calendar.MONTH) + 1, startTimeCal.get
                (Calendar.DAY_OF_MONTH), startTimeCal.get(Calendar.HOUR_OF_DAY), startTimeCal.get
                (Calendar.MINUTE), startTimeCal.get(Calendar.SECOND));

        // do update of labels of meet board
        String oldLabels = meet.getExDate();
        String newLabels;
        // With no existing tags the list is just the new tag; otherwise it is appended after a
        // comma, e.g. existing "X" becomes "X,<tag>".
        if (TextUtils.isEmpty(oldLabels)) {
            newLabels = dateTag.toString();
        } else {
            newLabels = oldLabels + "," + dateTag.toString();
        }
        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setExDates(newLabels);

        updateMeet(meetInfo, null, false, false, shipNotification);
    }

    /**
     * Sends meetInfo as an update of meet. With isNewMeet, newMeet is set to a recurrence copy or
     * to meet itself so finishOperation reports it. Any invitees are invited only after the update
     * succeeds, which keeps the counter above zero until those invites finish too.
     */
    private void updateMeet(MeetInfo meetInfo, List<ContactInfo> invitees, boolean isNewMeet,
            boolean isTimeChanged, boolean shipNotification) {
        Log.d(TAG, "updateMeet addInvitees = {}, resetBinderAcceptState = {}, skipNotification = {}",
                invitees, isTimeChanged, shipNotification);

        if (isNewMeet) {
            if (meet.isRecurringMeet()) {
                newMeet = meet.copyForRecurrence();
            } else {
                newMeet = meet;
            }
        }

        pendingRequests.incrementAndGet();

        meetScheduler
                .updateMeet(meet, meet.getMeetOriginalBoardId(), meetInfo.getTopic(),
                        meetInfo.getStartDate().getTime(), meetInfo.getEndDate().getTime(),
                        meetInfo.getTimezone(), meetInfo.getAgenda(), meetInfo.isAutoRecording(),
                        meetInfo.getRrule(), meetInfo.getExDates(), isTimeChanged,
                        shipNotification, meetInfo.isHostVideoOn(), meetInfo.isParticipantVideoOn(),
                        new Callback<UserBinder>() {
                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "updateMeetInfo errorCode{} message{}", errorCode, message);
                                if (pendingRequests.decrementAndGet() <= 0) {
                                    if (null != view) {
                                        view.hideProgress();
                                    }
                                }
                            }

                            @Override
                            public void onCompleted(UserBinder meet) {
                                if (null != invitees && !invitees.isEmpty()) {
                                    // Invites go to the presenter's stored meet, not to the meet
                                    // returned by the callback, whose parameter shadows the field.
                                    inviteContacts(MeetEditPresenter.this.meet, invitees);
                                }
                                finishOperation();
                            }
                        });
    }

    /**
     * Repeat settings require both a standard user and the feature flag.
     */
    @Override
    public boolean hasRepeat() {
        return accountManager.getCurrentUser().isStandardUser() && SessionManager.getInstance().getFeatureFlags()
                .isVisible();
    }

    /**
     * Ordinary invite: not direct and with notification.
     */
    public void inviteContacts(UserBinder meet, List<ContactInfo> addInvitees) {
        inviteMembers(meet, addInvitees, false, false);
    }

    /**
     * Sorts contacts into user ids, emails, team ids and phone numbers and sends one invite
     * request. Returns before counting anything when the list or meet is null; null contacts and
     * the current user are skipped.
     */
    public void inviteMembers(UserBinder meet, List<ContactInfo> inviteesList, boolean directly,
            boolean skipNotification) {
        Log.d(TAG, "inviteMembers addInvitees = {}, directly = {}, skipNotification = {}",
                inviteesList, directly, skipNotification);
        if (inviteesList == null || meet == null) {
            return;
        }

        final List<ContactInfo> invitees = inviteesList;

        ArrayList<String> emails = new ArrayList<>();
        ArrayList<String> userIds = new ArrayList<>();
        ArrayList<String> teamIds = new ArrayList<>();
        ArrayList<String> phoneNumbers = new ArrayList<>();

        for (ContactInfo contactInfo : invitees) {
            if (contactInfo == null || contactInfo.isMyself()) {
                continue;
            }
            // A team, or a member who belongs to a team, is invited by team id rather than
            // individually.
            if (contactInfo.getUserObject() instanceof Team) {
                teamIds.add(((Team) contactInfo.getUserObject()).getTeamId());
                continue;
            }
            if (contactInfo.getUserObject() instanceof Member &&
                    ((Member) contactInfo.getUserObject()).isTeamMember()) {
                teamIds.add(((Member) contactInfo.getUserObject()).getTeam().getTeamId());
                continue;
            }
            if (contactInfo.getUserObject() instanceof Member
                    && ((Member) contactInfo.getUserObject()).isDisabled()) {
                continue;

            }
            String email = contactInfo.getEmail();
            String userId = contactInfo.getUserId();
            String phoneNumber = contactInfo.getPhoneNumber();
            // Each contact is sent by one identifier only, in the order user id, email, phone: a
            // contact with both a user id and an email goes only into userIds, and a contact with
            // none of the three is dropped.
            if (!TextUtils.isEmpty(userId)) {
                userIds.add(userId);
            } else if (!TextUtils.isEmpty(email)) {
                emails.add(email);
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                phoneNumbers.add(phoneNumber);
            }
        }

        InviteesVO vo = new InviteesVO();
        vo.setEmails(emails);
        vo.setUserIds(userIds);
        vo.setTeamIds(teamIds);
        vo.setPhoneNumbers(phoneNumbers);
        // Counted even when all four lists are empty; the request is still sent.
        pendingRequests.incrementAndGet();

        final Callback<Void> callback = new Callback<Void>() {

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "inviteToMeet errorCode{} message{}", errorCode, message);
                if (pendingRequests.decrementAndGet() <= 0) {
                    if (null != view) {
                        view.hideProgress();
                        // For error code 120 the view is asked to showLoading after progress is
                        // hidden, but only when this was the last pending request.
                        if (errorCode == 120) {
                            view.showLoading();
                        }
                    }
                }
            }

            @Override
            public void onCompleted(Void v) {
                Log.d(TAG, "inviteToMeet success");
                finishOperation();
            }
        };

        meetScheduler
                .inviteToMeet(meet, null, vo, directly, skipNotification, callback);
    }

    /**
     * Also used in onBinderLoaded, where a true result makes the auto-recording flag show as on
     * regardless of the board setting.
     */
    @Override
    public boolean isEditable() {
        return accountManager.getCurrentUser().isStandardUser() && SessionManager.getInstance().getFeatureFlags()
                .isAutoRecordMeetEnable();
    }

    /**
     * Deletes from a recurring meeting. Option 10 removes one occurrence by changing the original
     * series: with a single occurrence its date is tagged as excluded; when isSameMeeting holds,
     * the series start moves to the next occurrence; when it is the last occurrence, the rule ends
     * at the previous one; otherwise its date is tagged. Option 20 ends the series before this
     * occurrence, option 30 deletes the whole meeting, and any other value only sets isDeleting.
     */
    @Override
    public void onOptionSelected(int option) {
        isDeleting = true;
        Log.i(TAG, "deleteRecurringMeet type = {}", option);
        if (option == 10) { // this meet only
            boolean isOnlyOne = RecurringMeetUtils.isSingleOccurrence(meet);
            boolean isOriginalMeet = RecurringMeetUtils.isSameMeeting(meet);
            boolean isLastMeet = RecurringMeetUtils.isLastOccurrenceValid(meet);
            Log.i(TAG, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", isOnlyOne,
                    isOriginalMeet, isLastMeet);
            if (isOnlyOne) {
                // If only one meet, tag this date in original meet
                if (isOriginalMeet) {
                    // Post an event when finished, as the edited meet is the original one
                    notifyOnFinish = true;
                }
                tagThisDateInOriginalMeet(true);
            } else if (isOriginalMeet) {
                // Post an event when finished, as the edited meet is the original one
                notifyOnFinish = true;
                // Update the original start date.
                updateOriginalStartDateToNextMeet(true);
            } else if (isLastMeet) {
                // If last meet, update repeat end date of original meet
                setPreviousDateAsRepeatEnd(true);
            } else {
                // Otherwise, tag this event date in original meet
                tagThisDateInOriginalMeet(true);
            }
        } else if (option == 20) { // this and following meets
            // settings repeat end date of previous and update original meet board
            setPreviousDateAsRepeatEnd(true);
        } else if (option == 30) { // all meets
            // delete all events
            deleteMeet();
        }
    }

    /**
     * Returns "" without an original board id; otherwise the name of a fresh Binder that has only
     * its id set.
     */
    @Override
    public String getEditLabel() {
        if (TextUtils.isEmpty(binderId)) {
            return "";
        }
        Binder binder = new Binder();
        binder.setBinderId(binderId);
        return binder.getName();
    }

    /**
     * Stores the view, listens for board events and subscribes to the meeting's board. Listener
     * callbacks reach the view through this.view, so after detachView they skip the view, while
     * member events still reload members.
     */
    @Override
    public void attachView(MeetSettingsView view) {
        this.view = view;
        this.binderInteractor.setListener(new BinderInteractorContract.BinderEventListener() {

            @Override
            public void onBinderDeleted() {
                Log.d(TAG, "onBinderDeleted");
                if (null != MeetEditPresenter.this.view) {
                    MeetEditPresenter.this.view.onClose();
                }
            }

            @Override
            public void onBinderUpdated() {
            }

            @Override
            public void onBinderUpToDate() {
            }

            @Override
            public void onSubscribeFailed(int error, String reason) {
                if (null != MeetEditPresenter.this.view) {
                    MeetEditPresenter.this.view.showMeetDetails(MeetEditPresenter.this.meet,
                            MeetEditPresenter.this.binderInteractor.isAutoRecordingEnabled());
                }
            }

            @Override
            public void onBinderLoaded(boolean isOwner) {
                if (null != MeetEditPresenter.this.view) {
                    // When isEditable is true, auto recording is shown as on; otherwise the
                    // board's setting is shown.
                    MeetEditPresenter.this.view.showMeetDetails(meet, isEditable() ? true :
                            binderInteractor.isAutoRecordingEnabled());
                    MeetEditPresenter.this.view.showFolder(binder);
                }
                reloadMembers();

            }

            @Override
            public void onMemberTyping(Member member, long delta) {
            }

            @Override
            public void onBinderUnavailable(int errorCode, String reason) {
                if (null != MeetEditPresenter.this.view) {
                    MeetEditPresenter.this.view.showMeetDetails(MeetEditPresenter.this.meet,
                            MeetEditPresenter.this.binderInteractor.isAutoRecordingEnabled());
                }
            }

            @Override
            public void onMembersAdded(List<Member> addedMembers) {
                reloadMembers();
            }

            @Override
            public void onMembersUpdated(List<Member> members) {
                reloadMembers();
            }

            @Override
            public void onMembersRemoved(List<Member> removedMembers) {
                reloadMembers();
            }

            @Override
            public void onThumbnailUpdated() {
            }

            @Override
            public void onRoutingStatusUpdated() {
            }

            @Override
            public void onMemberEntered(BinderInteractorContract.SyncState syncState) {
            }

            @Override
            public void onBinderNotAccessible(int error, String reason) {
                if (null != MeetEditPresenter.this.view) {
                    MeetEditPresenter.this.view.showMeetDetails(MeetEditPresenter.this.meet,
                            MeetEditPresenter.this.binderInteractor.isAutoRecordingEnabled());
                }
            }
        });

        // Subscribes even with a null meet; for a new meeting no board will load, so empty details
        // are shown directly.
        this.binderInteractor.setBoardAndSubscribe(meet, null);
        if (meet == null) {
            view.showMeetDetails(null, isEditable());
        }
    }

    /**
     * A new meeting counts as organized by the current user; otherwise ownership is checked on
     * meet.
     */
    @Override
    public boolean isOrganizer() {
        return meet == null || BinderUtils.isOwner(meet);
    }

    @Override
    public void detachView() {
        // Callbacks check view for null, so pending requests may finish after this without
        // touching a view.
        this.view = null;
    }

    /**
     * Refreshes presence for the contacts that are UserEntity2, then shows the whole list,
     * including other contacts. If the refresh fails nothing is shown, and a null or empty list
     * does nothing.
     */
    @Override
    public void addContacts(final List<ContactInfo> allInvitees) {
        if (allInvitees != null && allInvitees.size() > 0) {
            List<UserEntity2> users = new ArrayList<>();
            for (ContactInfo contact : allInvitees) {
                if (contact.getUserObject() instanceof UserEntity2) {
                    users.add((UserEntity2) contact.getUserObject());
                }
            }
            Callback<Void> callback = new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");
                    if (null != view) {
                        view.showContacts(allInvitees);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode,
                            errorMessage);
                }
            };
            presenceManager.refreshStatuses(users, callback);
        }
    }

    /**
     * After this binderInteractor is null, so later member reloads are skipped, and the EventBus
     * registration made in setMeet is removed.
     */
    @Override
    public void cleanup() {
        meetScheduler.cleanup();
        if (null != binderInteractor) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true when the edited info differs from the stored meeting in any saved field,
     * meaning there is something to save; a new meeting always returns true.
     */
    @Override
    public boolean validateMeetInfo(MeetInfo meetInfo) {
        // topic, startime, endtime, agenda, autorecording, hostvideoon, participantvideoon,
        // repeat, timezone; a new meet has all to save
        if (meet == null) {
            return true;
        }
        Date startDate = new Date(meet.getScheduledStartTime());
        Date endDate = new Date(meet.getScheduledEndTime());
        String agenda = meet.getAgenda();
        boolean isAutoRecording = binderInteractor.isAutoRecordingEnabled();
        MeetImpl impl = new MeetImpl(meet);
        boolean isHostVideoOn = meet.isHostVideoOn();
        boolean isParticipantVideoOn = meet.isParticipantVideoOn();


        // The stored rule is normalized through the recurrence provider, as in
        // isMeetInfoTimeChanged, so an unchanged rule in a different spelling compares equal.
        String oldRruleString = "";

        RepeatRuleProviderFactory repeatProviderHolder = AppResources.getInstance()
                .getRecurrenceHost();
        if (repeatProviderHolder != null) {
            RepeatEntity mRepeatEntity = repeatProviderHolder.getProvider()
                    .parseRRule(meet.getRrule());
            oldRruleString = repeatProviderHolder.getProvider().toRRule(mRepeatEntity);
        }

        // Returns true when any field differs from the stored meet. The topic is compared with
        // meet.getName(), and start and end are compared as exact instants.
        boolean result = !TextUtils.equals(meetInfo.getTopic(), meet.getName()) ||
                !DateUtils.isSameInstant(meetInfo.getStartDate(), startDate) ||
                !DateUtils.isSameInstant(meetInfo.getEndDate(), endDate) ||
                !TextUtils.equals(agenda, meetInfo.getAgenda()) ||
                isAutoRecording != meetInfo.isAutoRecording() ||
                isHostVideoOn != meetInfo.isHostVideoOn() ||
                isParticipantVideoOn != meetInfo.isParticipantVideoOn() ||
                !TextUtils.equals(meetInfo.getRrule(), oldRruleString) ||
                !TextUtils.equals(meetInfo.getTimezone(), meet.getMeetTimezone());

        return result;
    }

    /**
     * Saves a non-recurring edit. Non-owners only change members; owners go through the duration
     * check before progress is shown, so a rejected duration leaves no progress indicator.
     */
    @Override
    public void updateMeetInfo(MeetInfo meetInfo, List<ContactInfo> allInvitees,
            final List<ContactInfo> addInvitees, List<Member> removeMembers) {
        isDeleting = false;
        if (null == meetScheduler || null == meetInfo) {
            return;
        }

        if (meet != null && !meet.isOwner()) {
            Log.d(TAG, "updateNormalMeetInfo attendeeUpdateMembers" +
                    " addInvitees = {} removeMembers = {}", addInvitees, removeMembers);

            attendeeUpdateMembers(meetInfo, allInvitees, addInvitees, removeMembers);
            return;
        }

        long duration = meetInfo.getEndDate().getTime() - meetInfo.getStartDate().getTime();
        if (CurrentSession.checkMeetDuration(duration)){
            return;
        }

        if (null != view) {
            view.showProgress();
        }

        // The repeat end date is derived from the new rule of meetInfo itself before either branch
        // uses it.
        RecurringMeetUtils.updateRepeatEndDate(meetInfo.getRrule(), meetInfo);

        // A new meet, or an ended one-time meet that gains a rule, is scheduled as a new meet
        // rather than updated.
        if (meet == null || meet.isMeetEnded() && !meet.isRecurringMeet() && !TextUtils.isEmpty(meetInfo
                .getRrule())) { //ended meet to recurring meet
            Log.d(TAG, "updateNormalMeetInfo edit a ended meet to recurring meet, Schedule a new " +
                    "meet");
            scheduleMeet(meetInfo, allInvitees, binderId, false, true);
        } else {
            long startTime = meetInfo.getStartDate().getTime();
            long endTime = meetInfo.getEndDate().getTime();

            // Removals start before the update, and each adds its own count, so the view closes
            // only after all of them and the update finish.
            if (null != removeMembers && !removeMembers.isEmpty()) {
                removeMembers(meetInfo, allInvitees, addInvitees, removeMembers);
            }
            // Count for the update request below; the callbacks balance it through finishOperation
            // or the direct decrement in onError.
            pendingRequests.incrementAndGet();
            // The two flags are opposites: a changed time resets acceptance and notifies invitees,
            // while an unchanged time is saved without notification.
            boolean resetBinderAcceptState = isMeetInfoTimeChanged(meetInfo, false);
            boolean skipNotification = !isMeetInfoTimeChanged(meetInfo, false);

            Log.d(TAG, "updateNormalMeetInfo " +
                    "resetBinderAcceptState = {} shipNotification = {}", resetBinderAcceptState,
                    skipNotification);

            meetScheduler
                    .updateMeet(meet, meet.getMeetOriginalBoardId(), meetInfo.getTopic(), startTime,
                            endTime, meetInfo.getTimezone(), meetInfo.getAgenda(), meetInfo
                                    .isAutoRecording(), meetInfo.getRrule(), meetInfo
                                    .getExDates(), resetBinderAcceptState, skipNotification,
                            meetInfo.isHostVideoOn(), meetInfo.isParticipantVideoOn(),
                            new Callback<UserBinder>() {
                                @Override
                                public void onCompleted(UserBinder meet) {
                                    // New invitees are added only after the update succeeds.
                                    if (null != addInvitees && !addInvitees.isEmpty()) {
                                        inviteContacts(MeetEditPresenter.this.meet, addInvitees);
                                    }
                                    finishOperation();
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    Log.e(TAG, "updateMeetInfo errorCode{} message{}", code, msg);
                                    if (pendingRequests.decrementAndGet() <= 0) {
                                        if (null != view) {
                                            view.hideProgress();
                                        }
                                    }
                                }
                            });
        }
    }

    /**
     * Deletes the whole meeting without touching pendingRequests or progress; success only sets
     * the view's editability from isDeleting, which is true here, and errors are ignored.
     */
    @Override
    public void deleteMeet() {
        isDeleting = true;
        if (null == meetScheduler || null == meet) {
            return;
        }
        Log.i(TAG, "deleteNormalMeet");
        meetScheduler.deleteMeet(meet, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder meet) {
                if (null != view) {
                    view.setEditable(isDeleting);
                }
            }

            @Override
            public void onError(int code, String msg) {

            }
        });
    }

    /**
     * Registers with EventBus on every call; greenrobot EventBus rejects a second registration of
     * the same subscriber, so call this once before cleanup. A null meet gets only an interactor,
     * since there is no board to load.
     */
    @Override
    public void setMeet(UserBinder meet) {
        EventBus.getDefault().register(this);

        this.meet = meet;
        if (meet == null) {
            // a new meet: nothing to load until it is scheduled
            this.binderInteractor = new BinderInteractorImpl();
            return;
        }
        // binder holds the meeting's board id for showFolder, while binderId holds the original
        // board id used for scheduling and labels.
        this.binder = new Binder();
        binder.setBinderId(meet.getBoardId());
        this.binderId = meet.getMeetOriginalBoardId();
        this.binderInteractor = new BinderInteractorImpl();
        // Prepares the meeting session by its session key; both results are ignored.
        MeetStarter.getInstance().prepareMeet(meet.getMeetSessionKey(), false, new Callback<Void>() {
            @Override
            public void onCompleted(Void resule) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    /**
     * Same as setMeet, including its single-call rule for the EventBus registration.
     */
    @Override
    public void initialize(UserBinder meet) {
        setMeet(meet);
    }

    /**
     * Whether the invite screen opens for a private meeting, where invitees can only be picked from
     * contacts, not typed in by email.
     */
    @Override
    public boolean getMeetBinder() {
        return false;
    }

    /**
     * Reads the delegate flag of the current account.
     */
    @Override
    public boolean isCreator() {
        return AccountManager.getInstance().getCurrentAccount().isDelegateLite();
    }

    /**
     * Receives ActionEvents because setMeet registered this presenter; type 194 closes the view
     * and other types are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(ActionEvent evt) {
        if (evt.getType() == 194) {
            if (null != view) {
                view.onClose();
            }
        }
    }

    /**
     * Saves an edit to a recurring meeting, with updateType chosen as in onOptionSelected: 10 for
     * this occurrence, 20 for this and following, 30 for all. Non-owners only change members, and
     * the duration check runs before progress is shown.
     */
    @Override
    public void updateRepeatMeet(MeetInfo meetInfo, List<ContactInfo> allInvitees,
            final List<ContactInfo> addInvitees, List<Member> removeMembers, int updateType) {
        isDeleting = false;
        if (null == meet || null == meetScheduler || null == meetInfo) {
            return;
        }

        if (!meet.isOwner()) {
            Log.d(TAG, "updateRecurringMeetInfo attendeeUpdateMembers" +
                    " addInvitees = {} removeMembers = {}", addInvitees, removeMembers);
            attendeeUpdateMembers(meetInfo, allInvitees, addInvitees, removeMembers);
            return;
        }

        long duration = meetInfo.getEndDate().getTime() - meetInfo.getStartDate().getTime();
        if (CurrentSession.checkMeetDuration(duration)){
            return;
        }

        if (null != view) {
            view.showProgress();
        }

        // The time change is computed before the rule is cleared, with the rule comparison
        // skipped. Clearing the rule and excluded dates makes the new meeting a one-off. It is
        // scheduled first; if scheduling is rejected the original series is left untouched.
        // Otherwise the series is adjusted as in the delete case, and both requests share the
        // counter, so the view closes only after both finish.
        if (updateType == 10) { // this meet only

            boolean resetBinderAcceptState = isMeetInfoTimeChanged(meetInfo, true);

            // add fields in MeetInfo with no repeat for new recurring event board
            meetInfo.setRrule(null);
            meetInfo.setExDates("");
            if (!scheduleMeet(meetInfo, allInvitees, binderId, true, resetBinderAcceptState)) {
                return;
            }
            boolean isOnlyOne = RecurringMeetUtils.isSingleOccurrence(meet);
            boolean isOriginalMeet = RecurringMeetUtils.isSameMeeting(meet);
            boolean isLastMeet = RecurringMeetUtils.isLastOccurrenceValid(meet);
            Log.i(TAG, "updateRecurringMeetInfo TYPE_THIS_MEET isOnlyOne = {} isOriginalMeet = " +
                    "{} isLastMeet = {}", isOnlyOne, isOriginalMeet, isLastMeet);

            if (isOnlyOne) {
                // If only one meet, tag this date in original meet
                if (isOriginalMeet) {
                    // Post an event when finished, as the edited meet is the original one
                    notifyOnFinish = true;
                }
                tagThisDateInOriginalMeet(true);
            } else if (isOriginalMeet) {
                // Post an event when finished, as the edited meet is the original one
                notifyOnFinish = true;
                updateOriginalStartDateToNextMeet(true);
            } else if (isLastMeet) {
                // If last meet, update repeat end date of original meet
                setPreviousDateAsRepeatEnd(true);
            } else {
                // Otherwise, tag this event date in original meet
                tagThisDateInOriginalMeet(true);
            }
        } else if (updateType == 20) { // this and following meets
            // Here the repeat end date comes from the stored meeting's rule; a new meeting is
            // scheduled for this and the following occurrences, and then the original series is
            // ended before this occurrence.
            boolean resetBinderAcceptState = isMeetInfoTimeChanged(meetInfo, false);
            // Update repeat end date
            RecurringMeetUtils.updateRepeatEndDate(meet.getRrule(), meetInfo);

            // Schedule a new meeting
            if (!scheduleMeet(meetInfo, allInvitees, binderId, true, resetBinderAcceptState)) {
                return;
            }

            Log.i(TAG, "updateRecurringMeetInfo TYPE_THIS_AND_FOLLOWING_MEET");

            // Set repeat end date of prev
            setPreviousDateAsRepeatEnd(true);
        } else if (updateType == 30) { // all meets
            Log.i(TAG, "updateRecurringMeetInfo TYPE_ALL_MEET");
            // Editing all occurrences updates the original series itself, after starting any
            // member removals.
            if (null != removeMembers && !removeMembers.isEmpty()) {
                removeMembers(meetInfo, allInvitees, addInvitees, removeMembers);
            }
            String oldRruleString = "";

            RepeatRuleProviderFactory repeatProviderHolder = AppResources.getInstance()
                    .getRecurrenceHost();
            if (repeatProviderHolder != null) {
                RepeatEntity mRepeatEntity = repeatProviderHolder.getProvider()
                        .parseRRule(meet.getRrule());
                oldRruleString = repeatProviderHolder.getProvider().toRRule(mRepeatEntity);
            }
            // If the start instant, timezone or normalized rule changes, all previously tagged
            // excluded dates are dropped.
            if (meet.getScheduledStartTime() != meetInfo.getStartDate().getTime() ||
                    !TextUtils.equals(meet.getMeetTimezone(), meetInfo.getTimezone()) ||
                    !TextUtils.equals(oldRruleString, meetInfo.getRrule())) {
                // Start time, timezone or repeat rule changed:
                // clear all the tags previously added
                meetInfo.setExDates("");
            }

            // Shift the original meet's times by the edited offsets when the day is unchanged.
            if (DateUtils3.isSameDay(meetInfo.getStartDate().getTime(), meet
                    .getScheduledStartTime())) {
                long startTime = meet.copyForRecurrence().getScheduledStartTime() + (meetInfo
                        .getStartDate().getTime() - meet.getScheduledStartTime());
                long endTime = meet.copyForRecurrence().getScheduledEndTime() + (meetInfo
                        .getEndDate().getTime() - meet.getScheduledEndTime());
                meetInfo.setStartDate(new Date(startTime));
                meetInfo.setEndDate(new Date(endTime));
            }

            RecurringMeetUtils.updateRepeatEndDate(meet.getRrule(), meetInfo);

            // The original series changes, so the event is posted when everything finishes.
            notifyOnFinish = true;
            boolean isTimeChanged = isMeetInfoTimeChanged(meetInfo, false);
            boolean skipNotification = !isMeetInfoTimeChanged(meetInfo, false);

            Log.d(TAG, "updateRecurringMeetInfo resetBinderAcceptState = {} " +
                    "shipNotification = {}", isTimeChanged, skipNotification);

            // isNewMeet is true, so the updated meeting is also reported to the view through
            // newMeet when the last request completes.
            updateMeet(meetInfo, addInvitees, true, isTimeChanged, skipNotification);
        }
    }
}
