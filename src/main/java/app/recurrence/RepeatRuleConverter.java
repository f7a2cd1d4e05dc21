package app.recurrence;

import android.text.TextUtils;

import b.e.d.d.f_2;
import b.e.d.d.l;
import b.e.d.d.p;
import b.e.d.d.q;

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

/**
 * Converts between RepeatEntity and RRULE text. Freq type 0 means none, 1 daily, 2 weekly, 3
 * monthly. End type 5 carries an end date; 4 has none.
 */
public class RepeatRuleConverter implements RepeatRuleProvider {

    @Override
    public String toRRule(RepeatEntity entity) {
        // A null entity or freq type 0 yields "", meaning no repetition.
        if (entity == null || entity.getFreqType() == 0) {
            return "";
        }

        // The "RRULE:" prefix is stripped from the output. parseRRule accepts either form.
        String rrule = buildRule(entity).b().replace("RRULE:", "");
        return rrule;
    }

    @Override
    public RepeatEntity parseRRule(String rrule) {
        // Starts as freq type 0 with end type 4, which is also what an empty or null rule returns.
        RepeatEntity entity = new RepeatEntity(0, 4);
        if (TextUtils.isEmpty(rrule)) {
            entity.setFreqType(0);
            return entity;
        }

        // Only ParseException is caught. On failure the entity is returned as filled so far, never
        // null.
        try {
            if (!rrule.contains("RRULE:")) {
                rrule = "RRULE:" + rrule;
            }
            l rule = new l(rrule);
            // Cleared first so daily rules carry no days. Weekly and monthly rules set their own.
            entity.setSelectDays(null);

            f_2 freq = rule.p();

            if (freq == f_2.DAILY) {
                entity.setFreqType(1);
                entity.setInterval(rule.q());

            } else if (freq == f_2.WEEKLY) {
                entity.setFreqType(2);
                entity.setSelectDays(toWeekdayStrings(rule.f()));
                entity.setInterval(rule.q());

            } else if (freq == f_2.MONTHLY) {
                // Monthly rules read no interval, and buildRule writes none for monthly either, so
                // a monthly interval does not round-trip.
                entity.setFreqType(3);
                entity.setSelectDays(intArrayToStrings(rule.j()));

            }

            b.e.d.d.b_2 until = (b.e.d.d.b_2) rule.r();

            // An UNTIL value gives end type 5 with an end date. No UNTIL gives end type 4.
            if (until != null) {
                entity.setEndType(5);

                // UNTIL fields are set in the device zone, then shifted by the raw offset.
                // buildRule subtracts the same offset, so the two directions cancel. With a raw
                // offset of +8h, UNTIL 12:00 becomes 20:00 local, and buildRule turns 20:00 back
                // into 12:00. The raw offset ignores daylight saving.
                Calendar calendar = new GregorianCalendar();
                calendar.set(Calendar.YEAR, until.c0());
                calendar.set(Calendar.MONTH, until.p() - 1);
                calendar.set(Calendar.DAY_OF_MONTH, until.X());
                calendar.set(Calendar.HOUR_OF_DAY, until.j());
                calendar.set(Calendar.MINUTE, until.h());
                calendar.set(Calendar.SECOND, until.i());
                calendar.set(Calendar.MILLISECOND, 0);

                entity.setEndDate(new Date(calendar.getTimeInMillis() + TimeZone.getDefault().getRawOffset()));
            } else {
                entity.setEndType(4);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return entity;
    }

    private l buildRule(RepeatEntity entity) {
        l rule = new l();
        rule.G(p.SU);
        // Freq types other than 1 to 3 leave the frequency unset.
        if (entity.getFreqType() == 1) {
            rule.D(f_2.DAILY);
            rule.E(entity.getInterval());
        } else if (entity.getFreqType() == 2) {
            rule.D(f_2.WEEKLY);
            rule.E(entity.getInterval());
            rule.t(toWeekdays(entity.getSelectDays()));
        } else if (entity.getFreqType() == 3) {
            rule.D(f_2.MONTHLY);
            rule.x(toMonthDays(entity.getSelectDays()));
        }

        // Only end type 5 writes an end date. Any other end type clears it.
        if (entity.getEndType() == 5) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(entity.getEndDate().getTime() - TimeZone.getDefault().getRawOffset());
            rule.F(new b.e.d.d.c_2(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
        } else {
            rule.F(null);
        }
        return rule;
    }

    /**
     * Every entry must parse as an int. A NumberFormatException is not caught here or in toRRule.
     */
    private int[] toMonthDays(List<String> selectDays) {
        int[] days = new int[selectDays.size()];
        int x = 0;
        for (String i : selectDays) {
            days[x++] = Integer.parseInt(i);
        }
        return days;
    }

    private List<q> toWeekdays(List<String> selectDays) {
        List<q> sun = new ArrayList<>();
        for (String day : selectDays) {
            sun.add(new q(0, parseWeekday(day)));
        }
        return sun;
    }

    /**
     * Names must equal CommonHelper.getWeekdayName output exactly. Any other name falls back to
     * Sunday.
     */
    private p parseWeekday(String weekdayName) {
        if (CommonHelper.getWeekdayName(Calendar.SUNDAY).equals(weekdayName)) {
            return p.SU;
        } else if (CommonHelper.getWeekdayName(Calendar.MONDAY).equals(weekdayName)) {
            return p.MO;
        } else if (CommonHelper.getWeekdayName(Calendar.TUESDAY).equals(weekdayName)) {
            return p.TU;
        } else if (CommonHelper.getWeekdayName(Calendar.WEDNESDAY).equals(weekdayName)) {
            return p.WE;
        } else if (CommonHelper.getWeekdayName(Calendar.THURSDAY).equals(weekdayName)) {
            return p.TH;
        } else if (CommonHelper.getWeekdayName(Calendar.FRIDAY).equals(weekdayName)) {
            return p.FR;
        } else if (CommonHelper.getWeekdayName(Calendar.SATURDAY).equals(weekdayName)) {
            return p.SA;
        }
        return p.SU;
    }

    /**
     * A null list gives an empty result and null entries are skipped. Unrecognized weekday values
     * are reported as Sunday.
     */
    private List<String> toWeekdayStrings(List<q> weekDayList) {
        List<String> result = new ArrayList<>();
        if (weekDayList == null) {
            return result;
        }
        for (q weekDay : weekDayList) {
            if (weekDay == null) {
                continue;
            }
            if (p.SU == weekDay.b) {
                result.add(CommonHelper.getWeekdayName(Calendar.SUNDAY));
            } else if (p.MO == weekDay.b) {
                result.add(CommonHelper.getWeekdayName(Calendar.MONDAY));
            } else if (p.TU == weekDay.b) {
                result.add(CommonHelper.getWeekdayName(Calendar.TUESDAY));
            } else if (p.WE == weekDay.b) {
                result.add(CommonHelper.getWeekdayName(Calendar.WEDNESDAY));
            } else if (p.TH == weekDay.b) {
                result.add(CommonHelper.getWeekdayName(Calendar.THURSDAY));
            } else if (p.FR == weekDay.b) {
                result.add(CommonHelper.getWeekdayName(Calendar.FRIDAY));
            } else if (p.SA == weekDay.b) {
                result.add(CommonHelper.getWeekdayName(Calendar.SATURDAY));
            } else {
                result.add(CommonHelper.getWeekdayName(Calendar.SUNDAY));
            }
        }
        return result;
    }

    /**
     * A null array gives an empty list.
     */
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
