/*
 * Lists the names a calendar shows for one Gregorian date. A single shared instance converts the
 * date with LunarCalendar and looks up festivals in two fixed "month-day" tables, one lunar and
 * one solar. It finds New Year's Eve by converting the next day, and gets the solar term from
 * SolarTerms.
 */
package lunar;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The festivals and the solar term of a date, as shown by calendar widgets. */
public final class LunarInfoProvider {
    private static final Map<String, String> LUNAR_FESTIVALS = new HashMap<>();
    private static final Map<String, String> SOLAR_FESTIVALS = new HashMap<>();
    private static volatile LunarInfoProvider instance;

    static {
        LUNAR_FESTIVALS.put("1-1", "春节");
        LUNAR_FESTIVALS.put("1-15", "元宵节");
        LUNAR_FESTIVALS.put("5-5", "端午节");
        LUNAR_FESTIVALS.put("7-7", "七夕");
        LUNAR_FESTIVALS.put("8-15", "中秋节");
        LUNAR_FESTIVALS.put("9-9", "重阳节");
        LUNAR_FESTIVALS.put("12-8", "腊八节");
        SOLAR_FESTIVALS.put("1-1", "元旦");
        SOLAR_FESTIVALS.put("2-14", "情人节");
        SOLAR_FESTIVALS.put("3-8", "妇女节");
        SOLAR_FESTIVALS.put("5-1", "劳动节");
        SOLAR_FESTIVALS.put("6-1", "儿童节");
        SOLAR_FESTIVALS.put("10-1", "国庆节");
        SOLAR_FESTIVALS.put("12-25", "圣诞节");
    }

    private LunarInfoProvider() {
    }

    /**
     * Creates the shared instance on first use; the volatile field and the second check inside the
     * lock stop two threads from each creating one.
     */
    public static LunarInfoProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (LunarInfoProvider.class) {
                if (instance == null) {
                    instance = new LunarInfoProvider();
                }
            }
        }
        return instance;
    }

    /**
     * [lunar festival, solar festival, New Year's Eve, solar term] of the date (month 1 to 12);
     * entries without one are "".
     */
    public String[] getLunarInfos(int year, int month, int day) {
        LunarCalendar.SolarDate solar = new LunarCalendar.SolarDate();
        solar.year = year;
        solar.month = month;
        solar.day = day;
        LunarCalendar.LunarDate lunar = new LunarCalendar.LunarDate();
        LunarCalendar.solarToLunar(solar, lunar);
        // A leap month never has a festival, so the 5th day of a leap 5th month is not 端午. Keys
        // are unpadded, for example "8-15".
        String lunarFestival = lunar.isLeapMonth ? null : LUNAR_FESTIVALS.get(lunar.month + "-" + lunar.day);
        String solarFestival = SOLAR_FESTIVALS.get(month + "-" + day);
        LunarCalendar.SolarDate next = new LunarCalendar.SolarDate();
        // Adding one day rolls over the month and the year, so 2024-12-31 becomes 2025-01-01.
        java.util.Calendar calendar = new java.util.GregorianCalendar(year, month - 1, day);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
        next.year = calendar.get(java.util.Calendar.YEAR);
        next.month = calendar.get(java.util.Calendar.MONTH) + 1;
        next.day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
        LunarCalendar.LunarDate tomorrow = new LunarCalendar.LunarDate();
        LunarCalendar.solarToLunar(next, tomorrow);
        // Looking for tomorrow's lunar 1-1 marks the last day of the year, whether the final month
        // has 29 days or 30.
        String eve = tomorrow.month == 1 && tomorrow.day == 1 && !tomorrow.isLeapMonth ? "除夕" : null;
        String term = SolarTerms.termOn(year, month, day);
        return new String[]{
                lunarFestival == null ? "" : lunarFestival,
                solarFestival == null ? "" : solarFestival,
                eve == null ? "" : eve,
                term == null ? "" : term};
    }
}
