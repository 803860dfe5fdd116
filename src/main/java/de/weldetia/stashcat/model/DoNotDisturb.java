/*
 * Weekly quiet period made of seven day flags (Monday first), a start and an end time, and an
 * enabled flag. It is built from JSON, from a Parcel or from arrays, and written back with toJson
 * and writeToParcel in matching layouts. allDays is a cached flag recomputed by updateAllDays
 * after the constructors and setDay. isActiveNow uses only the hour and minute of the start and
 * end times, applied to today's date.
 */
package de.weldetia.stashcat.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.weldetia.stashcat.R;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoNotDisturb implements Parcelable {
    /**
     * Parcelable needs this CREATOR to rebuild instances through the Parcel constructor.
     */
    public static final Creator<DoNotDisturb> CREATOR = new Creator<DoNotDisturb>() {
        @Override
        public DoNotDisturb createFromParcel(Parcel in) {
            return new DoNotDisturb(in);
        }

        @Override
        public DoNotDisturb[] newArray(int size) {
            return new DoNotDisturb[size];
        }
    };
    private final String tag = getClass().getSimpleName();
    /**
     * Index 0 is Monday through 6 for Sunday, matching toDayIndex and getDayName.
     */
    private boolean[] activeDays = new boolean[7];
    private boolean enabled = false;
    private boolean allDays = false;
    private Calendar startTime;
    private Calendar endTime;

    public DoNotDisturb(Parcel in) {
        readFromParcel(in);
    }

    public DoNotDisturb(JSONObject settings) {
        startTime = Calendar.getInstance();
        // A missing "start" or "end" key gives 0 ms, since optLong defaults to 0.
        startTime.setTimeInMillis(settings.optLong("start"));

        endTime = Calendar.getInstance();
        endTime.setTimeInMillis(settings.optLong("end"));

        enabled = settings.optBoolean("active", false);

        JSONArray optJsonArray = settings.optJSONArray("days");
        if (optJsonArray != null) {
            // Fewer than seven entries leave the remaining days false; more than seven would throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < optJsonArray.length(); i++) {
                activeDays[i] = optJsonArray.optBoolean(i, false);
            }
        }
        updateAllDays();
    }

    public DoNotDisturb(boolean[] days, Calendar startTime, Calendar endTime) {
        // The given array and calendars are stored as is, and enabled keeps its default of false.
        this.activeDays = days;
        this.startTime = startTime;
        this.endTime = endTime;
        updateAllDays();
    }

    private String getDayName(Context context, int dayId) {
        String dayName = "";
        switch (dayId) {
            case 0:
                dayName = context.getString(R.string.monday);
                break;
            case 1:
                dayName = context.getString(R.string.tuesday);
                break;
            case 2:
                dayName = context.getString(R.string.wednesday);
                break;
            case 3:
                dayName = context.getString(R.string.thursday);
                break;
            case 4:
                dayName = context.getString(R.string.friday);
                break;
            case 5:
                dayName = context.getString(R.string.saturday);
                break;
            case 6:
                dayName = context.getString(R.string.sunday);
                break;
            default:
                return "";
        }
        // Keeps the first two characters of the localized name, so a name such as Monday becomes
        // Mo; ids outside 0 to 6 give an empty string.
        return dayName.substring(0, 2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        // Fills the existing seven-element array; Parcel throws if the stored array length
        // differs.
        in.readBooleanArray(activeDays);
        long startTimeInMillis = in.readLong();
        // -1 is the marker writeToParcel uses for a null calendar, so that field is left null.
        if (startTimeInMillis != -1) {
            startTime = Calendar.getInstance();
            startTime.setTimeInMillis(startTimeInMillis);
        }

        long endTimeInMillis = in.readLong();
        if (endTimeInMillis != -1) {
            endTime = Calendar.getInstance();
            endTime.setTimeInMillis(endTimeInMillis);
        }
        enabled = in.readInt() == 1;
        updateAllDays();
    }

    /**
     * Converts a java.util.Calendar.DAY_OF_WEEK value to an array index (Monday = 0)
     *
     * @param day java.util.Calendar.DAY_OF_WEEK
     * @return Days array index
     */
    private int toDayIndex(int day) {
        int index = 0;
        switch (day) {
            case Calendar.MONDAY:
                index = 0;
                break;
            case Calendar.TUESDAY:
                index = 1;
                break;
            case Calendar.WEDNESDAY:
                index = 2;
                break;
            case Calendar.THURSDAY:
                index = 3;
                break;
            case Calendar.FRIDAY:
                index = 4;
                break;
            case Calendar.SATURDAY:
                index = 5;
                break;
            case Calendar.SUNDAY:
                index = 6;
                break;
        }
        // A value that matches no case keeps index 0, i.e. Monday.
        return index;
    }

    private void updateAllDays() {
        // True only when every entry is true; an empty array would also give true.
        boolean all = true;
        for (boolean day : activeDays) {
            if (!day) {
                all = false;
            }
        }
        allDays = all;
    }

    public String getDaysText(Context context) {
        String daysText;
        // Example: Monday and Friday build "Mo, Fr, " and the trailing ", " is cut to give "Mo,
        // Fr"; one day gives "Mo, " of length 4, trimmed to "Mo"; no days gives an empty string.
        if (isAllDays()) {
            daysText = context.getString(R.string.daily);
        } else {
            StringBuilder csvDays = new StringBuilder();
            final String COMMA = ", ";
            boolean[] days = getDays();
            for (int i = 0; i < days.length; i++) {
                if (days[i]) {
                    final String dayName = getDayName(context, i);
                    csvDays.append(dayName).append(COMMA);
                }
            }
            daysText = csvDays.toString();
            if (daysText.length() > 3) {
                daysText = daysText.substring(0, csvDays.length() - COMMA.length());
            }
        }
        return daysText;
    }

    public void setDay(int dayId, boolean value) {
        // Recomputing keeps isAllDays in step; a dayId outside 0 to 6 throws.
        activeDays[dayId] = value;
        updateAllDays();
    }

    public boolean isAllDays() {
        return allDays;
    }

    /**
     * @param dayId id of the day
     * @return true if the not disturb period is active on the day
     */
    public boolean isDayEnabled(int dayId) {
        return activeDays[dayId];
    }

    /**
     * @return true if this do not disturb period is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean[] getDays() {
        return activeDays;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public boolean isActiveNow() {
        boolean active = false;
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);

        // The weekday checked is today's, so the after-midnight part of an overnight window counts
        // under the day on which it falls.
        if (enabled && isDayEnabled(toDayIndex((day)))) {
            Calendar today = Calendar.getInstance();
            Calendar todayEnd = Calendar.getInstance();
            // Both bounds start as copies of now, so only hour and minute are replaced and seconds
            // and milliseconds stay equal to now's.
            today.setTime(now.getTime());
            todayEnd.setTime(now.getTime());

            final int startHour = startTime.get(Calendar.HOUR_OF_DAY);
            final int startMinute = startTime.get(Calendar.MINUTE);

            today.set(Calendar.HOUR_OF_DAY, startHour);
            today.set(Calendar.MINUTE, startMinute);

            final int endHour = endTime.get(Calendar.HOUR_OF_DAY);
            final int endMinute = endTime.get(Calendar.MINUTE);

            todayEnd.set(Calendar.HOUR_OF_DAY, endHour);
            todayEnd.set(Calendar.MINUTE, endMinute);


            // Start later than end means the window spans midnight: 22:00 to 06:00 is active at
            // 23:30 (after start) or 05:00 (before end); otherwise 09:00 to 17:00 is active at
            // 12:00. Because seconds match now, the exact start minute counts as not after start,
            // and equal start and end times are never active.
            if (today.after(todayEnd)) {
                if (now.after(today) || now.before(todayEnd)) {
                    active = true;
                }
            } else {
                if (now.after(today) && now.before(todayEnd)) {
                    active = true;
                }
            }
        }
        return active;
    }

    public boolean hasAnyDay() {
        boolean anyDay = false;
        // Stops at the first enabled day.
        for (boolean defDay : activeDays) {
            if (defDay) {
                anyDay = true;
                break;
            }
        }
        return anyDay;
    }

    public JSONObject toJson() {
        JSONObject setting = new JSONObject();

        try {
            // Keys and value types mirror what the JSON constructor reads, so output can be fed
            // back into it.
            setting.put("start", startTime.getTime().getTime());
            setting.put("end", endTime.getTime().getTime());
            setting.put("active", enabled);

            JSONArray days = new JSONArray();
            for (int i = 0; i < activeDays.length; i++) {
                days.put(activeDays[i]);
            }
            setting.put("days", days);
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        }
        return setting;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel; null calendars are written as -1.
        dest.writeBooleanArray(activeDays);
        dest.writeLong(startTime != null ? startTime.getTime().getTime() : -1);
        dest.writeLong(endTime != null ? endTime.getTime().getTime() : -1);
        dest.writeInt(enabled ? 1 : 0);
    }
}
