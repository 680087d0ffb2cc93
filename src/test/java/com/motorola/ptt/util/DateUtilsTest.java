/*
 * Checks DateUtils against fixed instants and against days derived from the current clock, under a
 * plain Application so the app's own start-up does not run. Expected day strings come from the day
 * helper, which writes a Calendar as yyyy-MM-dd.
 */
package com.motorola.ptt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The date rules the schedule (portal dates and times, week range) and conversation lists use. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateUtilsTest {

    /**
     * SimpleDateFormat uses the JVM's default zone, the same one Calendar.getInstance uses, so the
     * expected strings follow the local calendar day.
     */
    private static String day(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
    }

    @Test
    public void buildDateJoinsPortalDateAndTimeInTheWorkdayZone() {
        TimeZone saoPaulo = TimeZone.getTimeZone("GMT-03:00");
        // 08:30 at UTC-3 is 11:30 UTC.
        assertEquals(1709638200000L, DateUtils.buildDate("2024-03-05", "08:30:00", saoPaulo).getTime());
        // Seconds may be left out. Without a time the expected value is 30,600,000 ms (8 h 30 min)
        // earlier, which is local midnight at UTC-3, or 03:00 UTC.
        assertEquals(1709638200000L, DateUtils.buildDate("2024-03-05", "08:30", saoPaulo).getTime());
        // No time: the start of that day, as goals use it.
        assertEquals(1709607600000L, DateUtils.buildDate("2024-03-05", null, saoPaulo).getTime());
    }

    @Test
    public void weekRangeAndDayChecksFollowTheCalendarDay() {
        Calendar today = Calendar.getInstance();
        Calendar lastDay = (Calendar) today.clone();
        // The week covers seven calendar days: today and the six that follow, both ends included.
        lastDay.add(Calendar.DAY_OF_YEAR, 6);
        Pair<String, String> week = DateUtils.getWeekRange();
        assertEquals(day(today), week.getFirst());
        assertEquals(day(lastDay), week.getSecond());

        assertTrue(DateUtils.isCurrentDay(day(today)));
        assertFalse(DateUtils.isCurrentDay(week.getSecond()));
        assertFalse(DateUtils.isCurrentDay((String) null));

        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // 00:01 of the next day and 23:xx of the previous day sit inside those days, so the checks
        // hold whatever time the test runs.
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 1);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 23);
        assertTrue(DateUtils.isTomorrow(tomorrow.getTimeInMillis()));
        assertTrue(DateUtils.isTomorrowOrAfter(lastDay.getTimeInMillis()));
        assertFalse(DateUtils.isTomorrowOrAfter(today.getTimeInMillis()));
        assertTrue(DateUtils.isYesterdayOrBefore(yesterday.getTimeInMillis()));
        assertFalse(DateUtils.isYesterdayOrBefore(today.getTimeInMillis()));
        // A moment exactly one minute old already counts; the present moment does not.
        assertTrue(DateUtils.isMinuteInPastOrBefore(System.currentTimeMillis() - 60_000L));
        assertFalse(DateUtils.isMinuteInPastOrBefore(System.currentTimeMillis()));
    }

    @Test
    public void differenceInDaysAndSameDateCountCalendarDays() {
        Calendar late = Calendar.getInstance();
        late.set(2024, Calendar.MARCH, 5, 23, 30);
        Calendar early = Calendar.getInstance();
        early.set(2024, Calendar.MARCH, 6, 0, 15);
        // 45 minutes apart but on the next day: the conversation list starts a new date header.
        assertEquals(1, DateUtils.differenceInDays(late.getTime(), early.getTime()));
        // Swapping the arguments flips the sign: the result is the second day minus the first.
        assertEquals(-1, DateUtils.differenceInDays(early.getTime(), late.getTime()));
        assertEquals(0, DateUtils.differenceInDays(new Date(), new Date()));
        assertFalse(DateUtils.isSameDate(late.getTimeInMillis(), early.getTimeInMillis()));
        // Moving early back to the 5th at 00:15 puts both on one calendar day, although they are
        // 23 h 15 min apart.
        early.set(Calendar.DAY_OF_MONTH, 5);
        assertTrue(DateUtils.isSameDate(late.getTimeInMillis(), early.getTimeInMillis()));
    }

    @Test
    public void durationsAreFormattedAsClocks() {
        assertEquals("00:30", DateUtils.minutesToHours(30));
        // 135 minutes is 2 × 60 + 15, giving 02:15. 65,000 ms is 1 min 5 s, and 3,661,000 ms is
        // 3,600 + 60 + 1 s, which gets an unpadded hour field.
        assertEquals("02:15", DateUtils.minutesToHours(135));
        assertEquals("01:05", DateUtils.getFormattedClockMs(65_000L));
        assertEquals("1:01:01", DateUtils.getFormattedClockMs(3_661_000L));
    }
}
