/*
 * Date helpers for recurring meets, plus launchers for the meet details screen. Most occurrence
 * queries work on the copy returned by copyForRecurrence: they pass its timezone, rule, exception
 * dates and scheduled start to RecurrenceCalculator over a time window and take the first or last
 * time returned. An empty result becomes 0, null or false. Rules are parsed and rebuilt through
 * the recurrence provider from AppResources, and day arithmetic uses the default timezone except
 * in setSelectDaysFromDate, which takes one.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.recurrence.RecurrenceCalculator;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.app.RepeatRuleProviderFactory;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.meetedit.MeetDetailsFragment;

import org.apache.commons.lang3.StringUtils;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class RecurringMeetUtils {

    /**
     * API to update 'Repeat:Until' date, if it's smaller than new meet occurrence date.
     */
    public static void updateRepeatEndDate(String repeatId, MeetInfo meetInfo) {
        RepeatRuleProviderFactory recurrenceImpl = AppResources.getInstance().getRecurrenceHost();
        RepeatEntity entity = recurrenceImpl.getProvider().parseRRule(repeatId);
        // A rule is changed only when its end date is strictly before the new start; equal times
        // leave it alone. The end date is then cleared, the end type set to 4, and the rebuilt
        // rule written into meetInfo; otherwise meetInfo is untouched.
        if (entity.getEndDate() != null &&
                meetInfo.getStartDate().getTime() > entity.getEndDate().getTime()) {
            entity.setEndDate(null);
            entity.setEndType(4);
            meetInfo.setRrule(recurrenceImpl.getProvider().toRRule(entity));
        }
    }

    /**
     * API to get next day date
     */
    public static Date getNextDay(UserBinder meet) {
        Date date = new Date(meet.getScheduledStartTime());
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(date.getTime());
        // Adds one calendar day in the default timezone and keeps the time of day, e.g. 10:00 on
        // 31 January becomes 10:00 on 1 February.
        nowCal.add(Calendar.DAY_OF_MONTH, 1);
        return nowCal.getTime();
    }

    /**
     * API to get next occurrence time
     */
    public static long getNextOccurrence(UserBinder meet) {
        UserBinder recurrence = meet.copyForRecurrence();
        Calendar nowCal = Calendar.getInstance();
        // The window starts 1 ms after this meet ends, so the meet itself is excluded, and it runs
        // 31 days. An occurrence further out than that returns 0, as if none existed.
        nowCal.setTimeInMillis(meet.getScheduledEndTime() + 1);
        long startTime = nowCal.getTimeInMillis();
        nowCal.add(Calendar.DAY_OF_MONTH, 31);
        long endTime = nowCal.getTimeInMillis();
        long[] occurrences = new RecurrenceCalculator().getRecurrenceTimes(recurrence.getMeetTimezone(), recurrence.getRrule(), recurrence.getExDate(), recurrence.getScheduledStartTime(), startTime, endTime, true);
        if (occurrences != null && occurrences.length > 0) {
            return occurrences[0];
        }

        return 0L;
    }

    public static Date getNextOccurrenceDate(UserBinder meet) {
        Date nextOccurrenceDate = null;
        long nextOccurrenceTime = getNextOccurrence(meet);
        // 0 from getNextOccurrence means no occurrence and gives null.
        if (nextOccurrenceTime != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(nextOccurrenceTime);
            nextOccurrenceDate = cal.getTime();
        }
        return nextOccurrenceDate;
    }

    /**
     * API to get the end of the day before the meet's start
     */
    public static Date getEndOfPreviousDay(UserBinder meetInfo) {
        Date date = new Date(meetInfo.getScheduledStartTime());
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(date.getTime());
        // Steps back one day, then sets the last millisecond of that day; e.g. a start at 09:00 on
        // 1 March gives 23:59:59.999 on the last day of February.
        nowCal.add(Calendar.DAY_OF_MONTH, -1);
        nowCal.set(Calendar.HOUR_OF_DAY, 23);
        nowCal.set(Calendar.MINUTE, 59);
        nowCal.set(Calendar.SECOND, 59);
        nowCal.set(Calendar.MILLISECOND, 999);
        return nowCal.getTime();
    }

    /**
     * Returns the end of the day of the last occurrence before the meet, or null if there is none.
     */
    public static Date getLastOccurrenceDate(UserBinder meet) {
        Date lastOccurrenceDate = null;
        long lastOccurrenceTime = getLastOccurrenceMillis(meet);
        // The time is moved to the last millisecond of the found day in the default timezone; 0
        // means no earlier occurrence and yields null.
        if (lastOccurrenceTime != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastOccurrenceTime);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            lastOccurrenceDate = calendar.getTime();
        }
        return lastOccurrenceDate;
    }

    public static long getLastOccurrenceMillis(UserBinder meet) {
        UserBinder recurrence = meet.copyForRecurrence();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(recurrence.getScheduledStartTime());
        long startTime = nowCal.getTimeInMillis();
        // The window runs from the copy's start to 1 ms before this meet's start, so it holds only
        // earlier occurrences. The last one is the nearest before this meet, and 0 is returned
        // when there is none.
        nowCal.setTimeInMillis(meet.getScheduledStartTime() - 1);
        long endTime = nowCal.getTimeInMillis();
        long[] occurrences = new RecurrenceCalculator().getRecurrenceTimes(recurrence.getMeetTimezone(), recurrence.getRrule(), recurrence.getExDate(), recurrence.getScheduledStartTime(), startTime, endTime, true);
        if (occurrences != null && occurrences.length > 0) {
            return occurrences[occurrences.length - 1];
        }

        return 0L;
    }

    public static void setSelectDaysFromDate(TimeZone timeZone, long startTime, RepeatEntity repeatEntity) {
        // The day is read in the given timezone, not the default one, so an instant near midnight
        // can yield a different weekday or day of month than local time shows.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(startTime);
        List<String> selectDays = new ArrayList<>();
        // Frequency type 2 stores the weekday name and type 3 stores the day of month, e.g. "15".
        // Other types leave the selected days unchanged.
        if (repeatEntity.getFreqType() == 2) {
            selectDays.add(CommonHelper.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK)));
            repeatEntity.setSelectDays(selectDays);
        } else if (repeatEntity.getFreqType() == 3) {
            selectDays.add(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            repeatEntity.setSelectDays(selectDays);
        }
    }

    public static boolean isExpired(UserBinder meetInfo) {
        if (meetInfo == null) {
            return true;
        }

        // A meet with no scheduled start counts as expired once it has ended. Otherwise expiry
        // only means the scheduled end is in the past, so an end time of 0 is always expired.
        if (meetInfo.getScheduledStartTime() == 0 && meetInfo.isMeetEnded()) {
            return true;
        }

        long endTime = meetInfo.getScheduledEndTime();
        if (System.currentTimeMillis() > endTime) {
            return true;
        }

        return false;
    }

    /**
     * Yes - if upcoming occurrence is in same day
     * No - if upcoming occurrence is next day or later
     * @return Yes/No
     */
    public static boolean isUpcomingOccurrence(UserBinder meet) {
        UserBinder recurrence = meet.copyForRecurrence();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(new Date());
        long nowTime = nowCal.getTimeInMillis();
        // If now falls strictly inside the copy's scheduled time, the window starts at the copy's
        // start so that the running occurrence is still found; otherwise it starts now. It runs 31
        // days, and only the first occurrence is compared by calendar day with this meet's start.
        long startTime = (nowTime > recurrence.getScheduledStartTime() && nowTime < recurrence.getScheduledEndTime()) ?
                recurrence.getScheduledStartTime() : nowTime;

        nowCal.add(Calendar.DAY_OF_MONTH, 31);
        long endTime = nowCal.getTimeInMillis();
        long[] occurrences = new RecurrenceCalculator().getRecurrenceTimes(recurrence.getMeetTimezone(), recurrence.getRrule(), recurrence.getExDate(), recurrence.getScheduledStartTime(), startTime, endTime, true);
        if (occurrences != null && occurrences.length > 0) {
            return DateUtils3.isSameDay(occurrences[0], meet.getScheduledStartTime());
        }
        return false;
    }

    public static boolean isLastOccurrenceValid(UserBinder meet) {
        if (meet == null) {
            return false;
        }

        if (!meet.isRecurringMeet()) {
            return false;
        }

        UserBinder recurrence = meet.copyForRecurrence();
        String repeatId = recurrence.getRrule();
        Date endDate = AppResources.getInstance().getRecurrenceHost().getProvider().parseRRule(repeatId).getEndDate();
        // Without an until date the series has no last occurrence, so the result is false.
        if (endDate == null) {
            return false;
        }
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(recurrence.getScheduledStartTime());
        long startTime = nowCal.getTimeInMillis();
        nowCal.setTimeInMillis(endDate.getTime());
        long endTime = nowCal.getTimeInMillis();
        // Occurrences run from the copy's start through the until date; the result is true when
        // the final one falls on the same day as this meet's start.
        long[] occurrences = new RecurrenceCalculator().getRecurrenceTimes(recurrence.getMeetTimezone(), repeatId, recurrence.getExDate(), recurrence.getScheduledStartTime(), startTime, endTime, true);
        if (occurrences != null && occurrences.length > 0) {
            return DateUtils3.isSameDay(occurrences[occurrences.length - 1], meet.getScheduledStartTime());
        }
        return false;
    }

    public static boolean isMeetingJoinable(UserBinder meet) {
        if (meet == null) {
            return false;
        }
        // Joinable only for the owner of a meet with exactly one member, and then only if the
        // current user is a standard user.
        if (!meet.isOwner() || meet.getTotalMembers() != 1) {
            return false;
        }
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isStandardUser();
    }

    public static boolean isSameMeeting(UserBinder meet) {
        if (meet == null) {
            return false;
        }
        if (!meet.isRecurringMeet()) {
            return false;
        }
        UserBinder recurrence = meet.copyForRecurrence();
        if (recurrence == null) {
            return false;
        }
        // Identity covers the case where the copy is this same object. Otherwise board id, start
        // and end must all match, and an empty board id on either side fails.
        if (meet == recurrence) {
            return true;
        }
        if (StringUtils.isEmpty(meet.getBoardId()) || StringUtils.isEmpty(recurrence.getBoardId())) {
            return false;
        }
        return meet.getBoardId().equals(recurrence.getBoardId()) &&
                meet.getScheduledStartTime() == recurrence.getScheduledStartTime() &&
                meet.getScheduledEndTime() == recurrence.getScheduledEndTime();
    }

    /**
     * Returns true if the series has exactly one occurrence up to its 'Repeat: Until' date.
     */
    public static boolean isSingleOccurrence(UserBinder meet) {
        if (meet == null) {
            return false;
        }
        if (!meet.isRecurringMeet()) {
            return false;
        }
        // From here on, meet refers to the copy, so the rule, timezone and times all come from it.
        meet = meet.copyForRecurrence();
        String repeatId = meet.getRrule();
        Date endDate = AppResources.getInstance().getRecurrenceHost().getProvider().parseRRule(repeatId).getEndDate();
        if (endDate == null) {
            return false;
        }
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(meet.getScheduledStartTime());
        long startTime = nowCal.getTimeInMillis();
        nowCal.setTimeInMillis(endDate.getTime());
        long endTime = nowCal.getTimeInMillis();
        long[] occurrences = new RecurrenceCalculator().getRecurrenceTimes(meet.getMeetTimezone(), repeatId, meet.getExDate(), meet.getScheduledStartTime(), startTime, endTime, true);
        // More or fewer than one occurrence, or a null result, returns false.
        return occurrences != null && occurrences.length == 1;
    }

    public static void startMeetFromCalendar(Context context, Fragment fragment, UserBinder meetInfo) {
        if (meetInfo == null) {
            return;
        }
        UserBinderVO meetInfoVO = new UserBinderVO();
        meetInfoVO.copyFrom(meetInfo);
        Bundle arg = new Bundle();
        // The meet is copied into a parcelable value object and wrapped under
        // arg_meet_from_calendar, the same key launchMeetHandler uses.
        arg.putParcelable("arg_meet_from_calendar", Parcels.wrap(meetInfoVO));
        // 133 is passed as the request code, and the activity class comes from the registry under
        // 8.
        UiUtils.startFragmentActivityForResult(context, fragment, 133, ActivityRegistry.getActivityClass(8),
                MeetDetailsFragment.class.getName(), arg, MeetDetailsFragment.TAG);
    }

    /**
     * Opens the meet details with the handler flag set.
     */
    public static void launchMeetHandler(Context context, UserBinder meetInfo) {
        if (meetInfo == null) {
            return;
        }
        UserBinderVO meetInfoVO = new UserBinderVO();
        meetInfoVO.copyFrom(meetInfo);
        Bundle arg = new Bundle();
        arg.putParcelable("arg_meet_from_calendar", Parcels.wrap(meetInfoVO));
        // Unlike startMeetFromCalendar, this sets arg_handler and shows the fragment without a
        // result request.
        arg.putBoolean("arg_handler", true);
        UiUtils.showFragment(context, ActivityRegistry.getActivityClass(8), MeetDetailsFragment.class.getName(), arg, MeetDetailsFragment.TAG);
    }

    public static void showUnableMeetDialog(boolean joinMeet) {
        // joinMeet picks the join or the start message; the dialog appears on the current
        // activity.
        String message = AppResources.getString(joinMeet ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet);
        MXAlertDialog.showAlert(AppResources.getCurrentActivity(), message, null);
    }
}
