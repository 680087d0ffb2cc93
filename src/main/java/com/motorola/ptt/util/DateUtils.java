package com.motorola.ptt.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Pair;

/**
 * Date helpers for the schedule, notifications and conversation lists, on top of the platform's
 * {@link android.text.format.DateUtils} (whose formatting methods and flags callers use through
 * this class too). Schedule dates travel as "yyyy-MM-dd" strings and times as "HH:mm:ss".
 */
public class DateUtils extends android.text.format.DateUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
    }

    private static Calendar startOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** Whole calendar days from the start of today to the timestamp's day (negative in the past). */
    private static long daysFromToday(long timestamp) {
        return differenceInDays(new Date(), new Date(timestamp));
    }

    /** The schedule's week: today and the six days after it, as "yyyy-MM-dd" strings. */
    public static Pair<String, String> getWeekRange() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = dateFormat();
        String first = format.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_YEAR, 6);
        return new Pair<>(first, format.format(calendar.getTime()));
    }

    public static Date buildDate(String date, String time) {
        return buildDate(date, time, TimeZone.getDefault());
    }

    /**
     * Joins a "yyyy-MM-dd" date and an "HH:mm:ss" (or "HH:mm") time in the given zone. A null time
     * gives the start of that day; a missing or unreadable date is taken as today in that zone.
     */
    public static Date buildDate(String date, String time, TimeZone timeZone) {
        TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
        SimpleDateFormat dayFormat = dateFormat();
        dayFormat.setTimeZone(zone);
        String day = date;
        if (day == null) {
            day = dayFormat.format(new Date());
        }
        String[] patterns = time == null
                ? new String[]{DATE_PATTERN}
                : new String[]{DATE_PATTERN + " HH:mm:ss", DATE_PATTERN + " HH:mm"};
        String text = time == null ? day : day + " " + time;
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            format.setTimeZone(zone);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return date == null ? new Date() : buildDate(null, time, zone);
    }

    /** True when the "yyyy-MM-dd" date is today; false for null or unreadable dates. */
    public static boolean isCurrentDay(String date) {
        return date != null && date.equals(dateFormat().format(new Date()));
    }

    public static boolean isCurrentDay(Long timestamp) {
        return timestamp != null && isToday(timestamp);
    }

    public static boolean isSameDate(long first, long second) {
        return startOfDay(first).getTimeInMillis() == startOfDay(second).getTimeInMillis();
    }

    public static boolean isTomorrow(long timestamp) {
        return daysFromToday(timestamp) == 1;
    }

    public static boolean isTomorrowOrAfter(long timestamp) {
        return daysFromToday(timestamp) >= 1;
    }

    public static boolean isYesterdayOrBefore(long timestamp) {
        return daysFromToday(timestamp) <= -1;
    }

    /** True when the timestamp falls in a minute before the current one. */
    public static boolean isMinuteInPastOrBefore(long timestamp) {
        return timestamp / MINUTE_IN_MILLIS < System.currentTimeMillis() / MINUTE_IN_MILLIS;
    }

    /**
     * Calendar days from the first date's day to the second's: the same day gives 0, the next
     * day 1 whatever the hours, an earlier second date a negative count.
     */
    public static long differenceInDays(Date from, Date to) {
        long start = startOfDay(from.getTime()).getTimeInMillis();
        long end = startOfDay(to.getTime()).getTimeInMillis();
        // Rounded, so a daylight-saving day of 23 or 25 hours still counts as one day.
        return Math.round((end - start) / (double) DAY_IN_MILLIS);
    }

    /** Minutes as hours and minutes, "HH:mm": 30 gives "00:30", 135 gives "02:15". */
    public static String minutesToHours(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** A duration in milliseconds as a clock, "MM:SS" or "H:MM:SS": 65000 gives "01:05". */
    public static String getFormattedClockMs(long durationMs) {
        return formatElapsedTime(durationMs / 1000);
    }

    /** The timestamp's date with its year, in the context's locale. */
    public static String getFormattedDate(Context context, long timestamp) {
        return formatDateTime(context, timestamp, FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR);
    }
}
