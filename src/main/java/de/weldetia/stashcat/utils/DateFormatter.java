/*
 * Formats and parses dates and times with the device's date and time formats taken from the given
 * Context, and builds short relative labels for message timestamps. The relative formatters read
 * the day-of-year of now and of the date, along with the absolute millisecond gap between them.
 * From those they pick a time, a localized "yesterday" style string, a weekday name or a full
 * date. Parsing never throws: a failed parse is logged and the current time is returned. All
 * methods are static and share no state besides the log tag.
 */
package de.weldetia.stashcat.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import de.weldetia.stashcat.R;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateFormatter {

    /**
     * Tag attached to every StashLog entry written by this class.
     */
    private static String TAG = DateFormatter.class.getSimpleName();

    public static String formatDateTime(Context context, Date date) {
        // The date always comes first, then one space, then the time; each part follows the user's
        // system settings, so the result differs between devices.
        return formatDate(context, date) + " " + formatTime(context, date);
    }

    public static String formatDate(Context context, Date date) {
        // A new format object is fetched on every call, so changes to the device settings take
        // effect at once.
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    public static String formatTime(Context context, Date date) {
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    public static Date parseDate(Context context, String s) {
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        // Starts as the current moment, so an unparsable string yields "now" rather than null.
        Date dateObj = new Date();
        try {
            dateObj = format.parse(s);
        } catch (ParseException e) {
            StashLog.e(TAG, Log.getStackTraceString(e));
        }
        return dateObj;
    }

    public static Date parseTime(Context context, String s) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        // Uses the same fallback to the current moment; on success only the time fields come from
        // the string.
        Date dateObj = new Date();
        try {
            dateObj = format.parse(s);
        } catch (ParseException e) {
            StashLog.e(TAG, Log.getStackTraceString(e));
        }
        return dateObj;
    }

    /**
     * Returns true when the two dates are at least the given number of seconds apart in either
     * direction, and also when a date is missing or the window is zero.
     */
    public static boolean isTimeDifferenceExceeded(@Nullable Date d1, @Nullable Date d2, long seconds) {
        if (d1 == null || d2 == null) {
            return true;
        }
        // A zero window makes every pair count as exceeded, even two identical dates.
        if (seconds == 0) {
            return true;
        }

        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        // The difference is signed, but the check below tests both bounds, so swapping d1 and d2
        // gives the same answer.
        long diff = c1.getTimeInMillis() - c2.getTimeInMillis();
        seconds = seconds * 1000;
        // Worked example: seconds=60 becomes 60000 ms; diff=59999 lies inside the window and gives
        // false, while diff=-60000 fails "> -60000" and gives true, so the boundary itself counts
        // as exceeded.
        return !(diff < seconds && diff > -seconds);
    }

    public static String formatRelativeDate(Context context, Date date) {
        // If the message was sent on a different day:
        // today, yesterday, week, date

        if (date == null) {
            return "";
        }
        Date now = new Date(System.currentTimeMillis());
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(now);
        int nowDay = nowCal.get(Calendar.DAY_OF_YEAR);

        // Reuses the same calendar for the message date after today's day-of-year has been read.
        nowCal.setTime(date);
        int msgDay = nowCal.get(Calendar.DAY_OF_YEAR);

        try {
            // Takes the absolute gap, so a date in the future is measured the same way as one in
            // the past.
            long diff = Math.abs(now.getTime() - date.getTime());
            int days = (int) (diff / 1000 / 60 / 60 / 24);
            // Both counts truncate: a gap of 90,000,000 ms gives days=1 and hours=25.
            int hours = (int) (diff / 1000 / 60 / 60);

            // Same day-of-year gives the time. A day-of-year one behind gives the time if the gap
            // is under 12 hours (a message at 23:00 seen at 08:00 is 9 hours old), otherwise the
            // "one day ago" string. Anything else gives the weekday within 7 whole days, or the
            // full date after that.
            return (nowDay == msgDay ? formatTime(context, date) : //today
                    (nowDay == msgDay + 1 ? (hours < 12 ? formatTime(context, date) : context.getString(R.string.one_day_ago)) : //yesterday
                            (days <= 7 ? getWeekdayName(context, date) : formatDate(context, date)))); //week
        } catch (Exception e) {
            // Any failure while formatting is logged and turns into an empty label.
            StashLog.e(TAG, Log.getStackTraceString(e));
        }
        return "";

    }

    /**
     * Splits the span into whole minutes, the seconds left over and the milliseconds left over;
     * for example diff=125450 gives "2 min, 5 sec, 450 ms".
     */
    @SuppressLint("DefaultLocale")
    static String formatDuration(long start, long end) {
        long diff = end - start;
        return String.format("%d min, %d sec, %d ms",
                              TimeUnit.MILLISECONDS.toMinutes(diff),
                              TimeUnit.MILLISECONDS.toSeconds(diff) -
                              TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)),
                              diff % 1000);
    }

    public static String formatMidnightTime(Context context) {
        Calendar cal = Calendar.getInstance();
        // Sets year, month, day, hour, minute and second to zero; only the 00:00:00 time of day
        // matters, because formatTime shows no date.
        cal.set(0, 0, 0, 0, 0, 0);

        return formatTime(context, cal.getTime());
    }

    public static String formatRelative(Context context, Date date) {
        // If the message was sent on a different day:
        // today, yesterday, week, date
        if (date == null) {
            return "";
        }
        Date now = new Date(System.currentTimeMillis());

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(now);
        int nowDay = nowCal.get(Calendar.DAY_OF_YEAR);

        nowCal.setTime(date);
        int msgDay = nowCal.get(Calendar.DAY_OF_YEAR);

        try {
            // Gives a fractional day count, for example 36 hours → 1.5, which bounds the "today"
            // and "yesterday" branches below.
            float daysDifference = Math.abs(now.getTime() - date.getTime()) / (float) (1000 * 60 * 60 * 24); //milliseconds to day
            StashLog.d(TAG, "days difference: %f", daysDifference);

            // Both of the first branches also require a gap under 2 days; today_at is a format
            // string whose single placeholder gets the time.
            if (daysDifference < 2 && nowDay == msgDay) {
                String chatBubbleDate = context.getString(R.string.today_at);
                return String.format(chatBubbleDate, formatTime(context, date));
            } else if (daysDifference < 2 && nowDay == msgDay + 1) {
                String chatBubbleDate = context.getString(R.string.yesterday_at);
                return String.format(chatBubbleDate, formatTime(context, date));
            } else if (daysDifference <= 7) {
                String chatBubbleDate = context.getString(R.string.any_day_at);
                String weekday = getWeekdayName(context, date);
                String hourTime = formatTime(context, date);
                return String.format(chatBubbleDate, weekday, hourTime);
            } else {
                // Older than 7 days: the date only, without a time.
                return formatDate(context, date);
            }
        } catch (Exception e) {
            StashLog.e(TAG, Log.getStackTraceString(e));
        }
        return "";
    }

    /**
     * Maps Calendar.DAY_OF_WEEK (1=Sunday … 7=Saturday) to a 0-based index into a Sunday-first
     * array of localized names, and returns "" if the lookup fails.
     */
    private static String getWeekdayName(Context context, Date date) {
        //as defined at calendar
        String[] weekdays = new String[]{
                context.getString(R.string.sunday),
                context.getString(R.string.monday),
                context.getString(R.string.tuesday),
                context.getString(R.string.wednesday),
                context.getString(R.string.thursday),
                context.getString(R.string.friday),
                context.getString(R.string.saturday)
        };

        String rVal = "";
        try {
            Calendar now = Calendar.getInstance();
            now.setTime(date);
            int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 1;
            // Wraps a negative index back into 0..6.
            dayOfWeek = (dayOfWeek >= 0 ? dayOfWeek : (dayOfWeek + 7));
            rVal = weekdays[dayOfWeek];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rVal;
    }
}
