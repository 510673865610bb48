/*
 * Converts between date text and epoch milliseconds using a caller-given SimpleDateFormat pattern,
 * in the default locale and time zone. Each call builds its own formatter, so no formatter is
 * shared between threads.
 */
package com.heytap.widgetengine.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {
    /**
     * 将String按照format转为时间戳
     */
    public static long parseDateToMillis(String dateText, String format) {
        DateFormat dateFormat = new SimpleDateFormat(format);
        try {
            Date date = dateFormat.parse(dateText);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure is printed and becomes 0, which is the same value as the epoch itself.
        return 0L;
    }

    /**
     * 时间戳按format格式化
     */
    public static String formatTime(long timestamp, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(new Date(timestamp));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }
}
