/*
 * The occurrence tests ask RecurrenceCalculator for a rule's times in UTC, with the series
 * starting at MONDAY and a window running a given number of days from MONDAY, and compare the
 * times with whole days after MONDAY. The converter tests read rule text into a RepeatEntity and
 * write it back.
 */
package app.recurrence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.util.CommonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

/** The repeat rules of a meeting series: the rule text the edit screen keeps, and the occurrences it yields. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceTest {
    private static final long DAY = 24 * 3600000L;
    /** Monday 5 January 2026, 09:00 UTC */
    private static final long MONDAY = 1767603600000L;

    private static long[] occurrences(String rule, String exdate, long days) {
        // The window ends one millisecond before MONDAY plus the days, so a time falling exactly
        // on that end is left out; e.g. 6 days with interval 2 gives 0, 2 and 4 but not 6. The
        // last argument true returns the start itself.
        return new RecurrenceCalculator().getRecurrenceTimes("UTC", rule, exdate, MONDAY, MONDAY, MONDAY + days * DAY - 1, true);
    }

    @Test
    public void everyOtherDay() {
        assertArrayEquals(new long[]{MONDAY, MONDAY + 2 * DAY, MONDAY + 4 * DAY}, occurrences("FREQ=DAILY;INTERVAL=2", "", 6));
    }

    @Test
    public void weeklyOnMondaysAndWednesdays() {
        // Mondays and Wednesdays across two weeks fall 0, 2, 7 and 9 days after MONDAY.
        assertArrayEquals(new long[]{MONDAY, MONDAY + 2 * DAY, MONDAY + 7 * DAY, MONDAY + 9 * DAY},
                occurrences("FREQ=WEEKLY;BYDAY=MO,WE", "", 14));
    }

    @Test
    public void monthlyOnTheFifth() {
        // The month gaps here are 31 then 28 days, so the next fifths fall 31 and 59 days on; the
        // following one, 90 days on, is past the 70-day window.
        assertArrayEquals(new long[]{MONDAY, MONDAY + 31 * DAY, MONDAY + 59 * DAY}, occurrences("FREQ=MONTHLY;BYMONTHDAY=5", "", 70));
    }

    @Test
    public void anExcludedDateIsSkipped() {
        // The excluded date is the day after MONDAY, so of the daily times 0, 1 and 2 days on, the
        // middle one is removed.
        assertArrayEquals(new long[]{MONDAY, MONDAY + 2 * DAY}, occurrences("FREQ=DAILY", "20260106", 3));
    }

    @Test
    public void aWeeklyRuleReadsBackAsTheEditScreenShowsIt() {
        RepeatRuleConverter converter = new RepeatRuleConverter();
        RepeatEntity weekly = converter.parseRRule("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE");
        assertEquals(2, weekly.getFreqType());
        assertEquals(2, weekly.getInterval());
        assertEquals(4, weekly.getEndType());
        assertEquals(Arrays.asList(CommonHelper.getWeekdayName(Calendar.MONDAY), CommonHelper.getWeekdayName(Calendar.WEDNESDAY)),
                weekly.getSelectDays());
        // Writing the entity back to rule text and reading it again must keep the chosen days, and
        // an empty rule stays empty after the round trip.
        assertEquals(weekly.getSelectDays(), converter.parseRRule(converter.toRRule(weekly)).getSelectDays());
        assertEquals("", converter.toRRule(converter.parseRRule("")));
    }

    @Test
    public void aRuleEndingOnADayReadsBackWithItsEnd() {
        RepeatEntity daily = new RepeatRuleConverter().parseRRule("FREQ=DAILY;UNTIL=20260131");
        assertEquals(1, daily.getFreqType());
        assertEquals(5, daily.getEndType());
    }

    @Test
    public void theStartCanBeLeftOutWhenItHasSeconds() {
        // 15250 ms places the start 15.25 seconds past the hour; with the last argument false the
        // start is not returned, so the first time is one day later.
        long start = MONDAY + 15250;
        assertArrayEquals(new long[]{start + DAY, start + 2 * DAY},
                new RecurrenceCalculator().getRecurrenceTimes("UTC", "FREQ=DAILY", "", start, start, start + 3 * DAY - 1, false));
    }
}
