/*
 * Reads the "date" condition of a calendar query and builds a LunarInfo for that day, in the
 * device's default time zone.
 */
package lunar;

import java.util.Calendar;

import app.dataprovider.SelectionParser;

/** The date a calendar data query asks about: "date = ?" in ms, today when absent. */
public final class LunarDateLookup {
    private LunarDateLookup() {
    }

    public static LunarInfo findLunarDate(String selection, String[] selectionArgs) {
        String date = new SelectionParser(selection, selectionArgs).getCondition("date");
        Calendar calendar = Calendar.getInstance();
        // With no date condition the calendar keeps the current time, so today's date is used.
        if (date != null) {
            try {
                calendar.setTimeInMillis(Long.parseLong(date));
            } catch (NumberFormatException e) {
                // A value that is not a number returns null instead of falling back to today.
                return null;
            }
        }
        return new LunarInfo(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }
}
