/*
 * Expands a repeat rule into occurrence times, in epoch milliseconds, that fall inside a window.
 * The start time is rebuilt as a zoned date-time at minute precision and the rule is iterated from
 * it. Each occurrence gets the start's seconds and milliseconds back, and days listed in exdate
 * are dropped. Any exception yields an empty array.
 */
package app.recurrence;

import com.belrazo.isdk.core.CoreListener;

import com.google.ical.compat.jodatime.DateTimeIteratorFactory;
import com.google.ical.values.DateTimeValueImpl;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableDateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class RecurrenceCalculator implements CoreListener {

    @Override
    public long[] getRecurrenceTimes(String timeZone_id, String recurrence, String exdate, long startTime, long windowStartTime, long windowEndTime, boolean include_time) {

        // This check runs outside the try block, so a null recurrence throws instead of returning
        // an empty array.
        if (!recurrence.contains("RRULE:")) {
            recurrence = "RRULE:" + recurrence;
        }
        List<Long> times = new ArrayList<Long>();
        try {

            Date startDate = new Date(startTime);
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZone_id));
            c.setTime(startDate);
            // Seconds and milliseconds are left out here; the loop restores them on every
            // occurrence so results line up with startTime.
            ReadableDateTime d = new DateTime(c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE), DateTimeZone.forID(timeZone_id));
            for (Iterator iter1 = DateTimeIteratorFactory.createDateTimeIterable(recurrence, d, DateTimeZone.forID(timeZone_id), true).iterator(); iter1.hasNext(); ) {
                DateTime dndate = (DateTime) iter1.next();
                long currentTime = dndate.getMillis();
                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone_id));
                calendar.setTimeInMillis(currentTime);
                calendar.set(Calendar.SECOND, c.get(Calendar.SECOND));
                calendar.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));
                currentTime = calendar.getTimeInMillis();
                // Both window ends are inclusive, and the break below assumes ascending
                // occurrences, so a rule with no end stops at the first time past windowEndTime.
                if (currentTime >= windowStartTime
                    && currentTime <= windowEndTime) {
                    DateTimeValueImpl dateDt = new DateTimeValueImpl(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DATE),
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            calendar.get(Calendar.SECOND));
                    // The date part before the T is matched with a plain substring test against
                    // exdate, so only the day counts, and a null exdate ends in the catch.
                    String xmDate=dateDt.toString().substring(0,dateDt.toString().indexOf("T"));
                    if (!exdate.contains(xmDate))
                        times.add(currentTime);
                } else if (currentTime > windowEndTime) {
                    break;
                }
            }
            if (!include_time) {
                // This sum equals startTime rebuilt the same way as each occurrence, so the
                // start's own occurrence is removed when present; Long.valueOf makes this
                // remove(Object), not removal by index.
                times.remove(Long.valueOf(d.getMillis() + c.get(Calendar.SECOND) * 1000L + c.get(Calendar.MILLISECOND)));
            }

            long[] result = new long[times.size()];
            for (int i = 0; i < times.size(); i++) {
                result[i] = times.get(i);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new long[] {};
        }
    }
}
