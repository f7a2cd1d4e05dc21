/*
 * Converts between RepeatEntity and RRULE text. freqType 1, 2 and 3 map to DAILY, WEEKLY and
 * MONTHLY, and 0 means no repeat; endType 5 carries an UNTIL date and 4 has none. Weekly days
 * travel as localized weekday names from CommonHelper and monthly days as number strings. The
 * UNTIL value is shifted by the default zone's raw offset in opposite directions on the way out
 * and back, so a round trip normally keeps endDate to the second.
 */
package app.recurrence;

import android.text.TextUtils;

import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.TimeValue;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import com.belrazo.binder.ui.app.RepeatRuleProvider;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.vo.RepeatEntity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class RepeatRuleConverter implements RepeatRuleProvider {

    @Override
    public String toRRule(RepeatEntity entity) {
        // A null entity or freqType 0 gives an empty string, meaning no rule.
        if (entity == null || entity.getFreqType() == 0) {
            return "";
        }

        // toIcal writes the RRULE: prefix, which is cut here; parseRRule and getRecurrenceTimes
        // add it back when missing.
        String rrule = buildRule(entity).toIcal().replace("RRULE:", "");
        return rrule;
    }

    @Override
    public RepeatEntity parseRRule(String rrule) {
        RepeatEntity entity = new RepeatEntity(0, 4);
        if (TextUtils.isEmpty(rrule)) {
            // Empty input yields freqType 0, the same no-repeat value toRRule turns into an empty
            // string.
            entity.setFreqType(0);
            return entity;
        }

        try {
            if (!rrule.contains("RRULE:")) {
                rrule = "RRULE:" + rrule;
            }
            RRule rule = new RRule(rrule);
            // Cleared first so frequencies other than WEEKLY and MONTHLY leave no days. DAILY and
            // WEEKLY copy the interval, MONTHLY does not, and any other frequency leaves freqType
            // untouched by this method.
            entity.setSelectDays(null);

            Frequency freq = rule.getFreq();

            if (freq == Frequency.DAILY) {
                entity.setFreqType(1);
                entity.setInterval(rule.getInterval());

            } else if (freq == Frequency.WEEKLY) {
                entity.setFreqType(2);
                entity.setSelectDays(toWeekdayStrings(rule.getByDay()));
                entity.setInterval(rule.getInterval());

            } else if (freq == Frequency.MONTHLY) {
                entity.setFreqType(3);
                entity.setSelectDays(intArrayToStrings(rule.getByMonthDay()));

            }

            DateValue until = rule.getUntil();
            // An UNTIL that is only a date has no time part, so its time fields become midnight.
            TimeValue untilTime = until instanceof TimeValue ? (TimeValue) until : null;

            if (until != null) {
                entity.setEndType(5);

                Calendar calendar = new GregorianCalendar();
                calendar.set(Calendar.YEAR, until.year());
                calendar.set(Calendar.MONTH, until.month() - 1);
                calendar.set(Calendar.DAY_OF_MONTH, until.day());
                calendar.set(Calendar.HOUR_OF_DAY, untilTime != null ? untilTime.hour() : 0);
                calendar.set(Calendar.MINUTE, untilTime != null ? untilTime.minute() : 0);
                calendar.set(Calendar.SECOND, untilTime != null ? untilTime.second() : 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Adding the raw offset undoes the subtraction in buildRule: in a zone with a raw
                // offset of plus 8 hours and no daylight saving, an UNTIL of 15:00, read as local
                // time and shifted 8 hours, gives an endDate at local 23:00.
                entity.setEndDate(new Date(calendar.getTimeInMillis() + TimeZone.getDefault().getRawOffset()));
            } else {
                entity.setEndType(4);
            }

        } catch (ParseException e) {
            // A malformed rule returns the entity with whatever fields were set before the
            // failure.
            e.printStackTrace();
        }
        return entity;
    }

    private RRule buildRule(RepeatEntity entity) {
        RRule rule = new RRule();
        // Generated rules always start the week on Sunday.
        rule.setWkSt(Weekday.SU);
        if (entity.getFreqType() == 1) {
            rule.setFreq(Frequency.DAILY);
            rule.setInterval(entity.getInterval());
        } else if (entity.getFreqType() == 2) {
            rule.setFreq(Frequency.WEEKLY);
            rule.setInterval(entity.getInterval());
            rule.setByDay(toWeekdays(entity.getSelectDays()));
        } else if (entity.getFreqType() == 3) {
            rule.setFreq(Frequency.MONTHLY);
            rule.setByMonthDay(toMonthDays(entity.getSelectDays()));
        }

        // endType 5 needs a non-null endDate; any other endType writes no UNTIL.
        if (entity.getEndType() == 5) {
            Calendar calendar = new GregorianCalendar();
            // Subtracting the raw offset makes the local fields read below equal the UTC fields of
            // endDate outside daylight saving, so UNTIL carries that UTC wall time; milliseconds
            // are dropped.
            calendar.setTimeInMillis(entity.getEndDate().getTime() - TimeZone.getDefault().getRawOffset());
            rule.setUntil(new DateTimeValueImpl(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
        } else {
            rule.setUntil(null);
        }
        return rule;
    }

    private int[] toMonthDays(List<String> selectDays) {
        // Each entry must be a decimal integer, or NumberFormatException is thrown; a null list
        // throws as well.
        int[] days = new int[selectDays.size()];
        int x = 0;
        for (String i : selectDays) {
            days[x++] = Integer.parseInt(i);
        }
        return days;
    }

    private List<WeekdayNum> toWeekdays(List<String> selectDays) {
        List<WeekdayNum> sun = new ArrayList<>();
        for (String day : selectDays) {
            // Ordinal 0 puts no week position on the day, so the rule covers every such weekday.
            sun.add(new WeekdayNum(0, parseWeekday(day)));
        }
        return sun;
    }

    private Weekday parseWeekday(String weekdayName) {
        // Compared against the same localized names toWeekdayStrings writes, so the two
        // round-trip; an unmatched name falls back to Sunday.
        if (CommonHelper.getWeekdayName(Calendar.SUNDAY).equals(weekdayName)) {
            return Weekday.SU;
        } else if (CommonHelper.getWeekdayName(Calendar.MONDAY).equals(weekdayName)) {
            return Weekday.MO;
        } else if (CommonHelper.getWeekdayName(Calendar.TUESDAY).equals(weekdayName)) {
            return Weekday.TU;
        } else if (CommonHelper.getWeekdayName(Calendar.WEDNESDAY).equals(weekdayName)) {
            return Weekday.WE;
        } else if (CommonHelper.getWeekdayName(Calendar.THURSDAY).equals(weekdayName)) {
            return Weekday.TH;
        } else if (CommonHelper.getWeekdayName(Calendar.FRIDAY).equals(weekdayName)) {
            return Weekday.FR;
        } else if (CommonHelper.getWeekdayName(Calendar.SATURDAY).equals(weekdayName)) {
            return Weekday.SA;
        }
        return Weekday.SU;
    }

    private List<String> toWeekdayStrings(List<WeekdayNum> weekDayList) {
        List<String> result = new ArrayList<>();
        if (weekDayList == null) {
            return result;
        }
        for (WeekdayNum weekDay : weekDayList) {
            // Null entries are skipped, and any weekday outside the seven cases maps to Sunday, as
            // in parseWeekday.
            if (weekDay == null) {
                continue;
            }
            if (Weekday.SU == weekDay.wday) {
                result.add(CommonHelper.getWeekdayName(Calendar.SUNDAY));
            } else if (Weekday.MO == weekDay.wday) {
                result.add(CommonHelper.getWeekdayName(Calendar.MONDAY));
            } else if (Weekday.TU == weekDay.wday) {
                result.add(CommonHelper.getWeekdayName(Calendar.TUESDAY));
            } else if (Weekday.WE == weekDay.wday) {
                result.add(CommonHelper.getWeekdayName(Calendar.WEDNESDAY));
            } else if (Weekday.TH == weekDay.wday) {
                result.add(CommonHelper.getWeekdayName(Calendar.THURSDAY));
            } else if (Weekday.FR == weekDay.wday) {
                result.add(CommonHelper.getWeekdayName(Calendar.FRIDAY));
            } else if (Weekday.SA == weekDay.wday) {
                result.add(CommonHelper.getWeekdayName(Calendar.SATURDAY));
            } else {
                result.add(CommonHelper.getWeekdayName(Calendar.SUNDAY));
            }
        }
        return result;
    }

    private List<String> intArrayToStrings(int[] range) {
        List<String> result = new ArrayList<>();
        if (range == null) {
            return result;
        }

        for (int i = 0; i < range.length; i++) {
            result.add(String.valueOf(range[i]));
        }
        return result;
    }
}
