/*
 * Display helpers for dates. The same-day test uses the device's default calendar and time zone.
 * The two formatters use the user's Android time and medium date formats, and render in whatever
 * zone the caller passes.
 */
package app.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * True when both dates fall on the same calendar day in the device's time zone.
     */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Both the year and the day of the year must match: 1 Jan 2023 and 1 Jan 2024 are both day
        // 1, but their years differ.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The time of day in the user's 12 or 24 hour format, in the given time zone.
     */
    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        // The zone is set on the formatter, not on the date, so one instant can show a different
        // hour or day for each zone passed in.
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * The date in the user's medium date format, in the given time zone.
     */
    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getMediumDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
