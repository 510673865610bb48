package lunar;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Converts dates of the solar (Gregorian) calendar to the Chinese lunar calendar. */
public final class LunarCalendar {
    /** Offset between ICU's extended Chinese year and the Gregorian year the lunar year starts in. */
    private static final int EXTENDED_YEAR_OFFSET = 2637;
    static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] DIGITS = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    private LunarCalendar() {
    }

    public static class SolarDate {
        public int year;
        /** 1 to 12. */
        public int month;
        public int day;
    }

    public static class LunarDate {
        public int year;
        /** 1 to 12. */
        public int month;
        public int day;
        public boolean isLeapMonth;
        /** Month name without 月, with 闰 for a leap month ("正", "闰四"). */
        public String monthName;
        /** Day name ("初一", "十五", "廿三"). */
        public String dayName;
    }

    public static void solarToLunar(SolarDate solar, LunarDate out) {
        ChineseCalendar chinese = new ChineseCalendar();
        chinese.setTimeInMillis(new GregorianCalendar(solar.year, solar.month - 1, solar.day, 12, 0).getTimeInMillis());
        out.year = chinese.get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET;
        out.month = chinese.get(Calendar.MONTH) + 1;
        out.day = chinese.get(Calendar.DAY_OF_MONTH);
        out.isLeapMonth = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        out.monthName = (out.isLeapMonth ? "闰" : "") + MONTH_NAMES[out.month - 1];
        out.dayName = dayName(out.day);
    }

    static String dayName(int day) {
        if (day == 10) {
            return "初十";
        }
        if (day == 20) {
            return "二十";
        }
        if (day == 30) {
            return "三十";
        }
        return DAY_TENS[day / 10] + DIGITS[day % 10];
    }

    /** Whether the lunar year that starts in the given Gregorian year has a leap month. */
    public static boolean isLeapYear(int year) {
        ChineseCalendar chinese = new ChineseCalendar();
        chinese.clear();
        chinese.set(ChineseCalendar.EXTENDED_YEAR, year + EXTENDED_YEAR_OFFSET);
        chinese.set(Calendar.MONTH, 0);
        chinese.set(Calendar.DAY_OF_MONTH, 1);
        int months = 0;
        int start = chinese.get(ChineseCalendar.EXTENDED_YEAR);
        while (chinese.get(ChineseCalendar.EXTENDED_YEAR) == start && months < 14) {
            months++;
            chinese.add(Calendar.MONTH, 1);
        }
        return months > 12;
    }
}
