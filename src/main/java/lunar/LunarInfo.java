/*
 * Holds one solar date together with its lunar date and solar term; both are computed once in the
 * constructor. Every era name is derived from these fields when it is asked for, using the 60-step
 * stem and branch cycle.
 */
package lunar;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Everything the calendar data sources tell of one date: solar, lunar, era names, solar term. */
public class LunarInfo {
    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String ANIMALS = "鼠牛虎兔龙蛇马羊猴鸡狗猪";
    /** 1949-10-01 is a 甲子 day. */
    private static final long JIAZI_DAY = new GregorianCalendar(1949, Calendar.OCTOBER, 1, 12, 0).getTimeInMillis();

    private final int year;
    private final int month;
    private final int day;
    private final LunarCalendar.LunarDate lunar = new LunarCalendar.LunarDate();
    private final String solarTerm;

    public LunarInfo(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        LunarCalendar.SolarDate solar = new LunarCalendar.SolarDate();
        solar.year = year;
        solar.month = month;
        solar.day = day;
        LunarCalendar.solarToLunar(solar, lunar);
        solarTerm = SolarTerms.termOn(year, month, day);
    }

    private static String cycle(int index) {
        // Brings any index, even a negative one, into 0..59, so -1 becomes 59, which gives stem 9
        // and branch 11: 癸亥.
        int i = ((index % 60) + 60) % 60;
        return "" + STEMS.charAt(i % 10) + BRANCHES.charAt(i % 12);
    }

    public String getYearChineseEra() {
        // Lunar year 4 falls on 甲子 in this formula, so 2024 gives index 2020, which is 40 in the
        // cycle: 甲辰.
        return cycle(lunar.year - 4);
    }

    public String getYearAnimalName() {
        return String.valueOf(ANIMALS.charAt(((lunar.year - 4) % 12 + 12) % 12));
    }

    /** Month of the era: months start at the 节 terms, the year at 立春. */
    public String getMonthChineseEra() {
        int index = (month - 1) * 2;
        boolean afterTerm = day >= SolarTerms.day(year, index);
        // The branch advances at the first term of each month: March on or after 惊蛰 gives index 3
        // (卯), and before it index 2 (寅).
        int branch = (month + (afterTerm ? 0 : -1)) % 12;
        // Dates before 立春 in February, and every date in January, still belong to the previous era
        // year.
        int eraYear = year - (month < 2 || (month == 2 && !afterTerm) ? 1 : 0);
        int fromTiger = (branch - 2 + 12) % 12;
        // The tiger month's stem is (year stem % 5) * 2 + 2; for 2024 this is 2 (丙), so 丙寅, and
        // each month after it adds one.
        int stem = (((eraYear - 4) % 10 + 10) % 10 % 5 * 2 + 2 + fromTiger) % 10;
        return "" + STEMS.charAt(stem) + BRANCHES.charAt(branch);
    }

    public String getDayChineseEra() {
        long noon = new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis();
        // Whole days counted from the 甲子 reference day, both taken at noon and rounded, so a day
        // of 23 or 25 hours still counts as one; 1949-10-02 gives 1, which is 乙丑.
        return cycle((int) Math.round((noon - JIAZI_DAY) / 86_400_000d));
    }

    public String getMonthLunarName() {
        return lunar.monthName + "月";
    }

    public String getDayLunarName() {
        return lunar.dayName;
    }

    public int getYearLunarNumber() {
        return lunar.year;
    }

    public int getMonthLunarNumber() {
        return lunar.month;
    }

    public int getDayLunarNumber() {
        return lunar.day;
    }

    public boolean isLeapMonth() {
        return lunar.isLeapMonth;
    }

    public boolean hasSolarTerm() {
        return solarTerm != null;
    }

    public String getSolarTerm() {
        return solarTerm == null ? "" : solarTerm;
    }

    public int getYearSolarNumber() {
        return year;
    }

    public int getMonthSolarNumber() {
        return month;
    }

    public int getDaySolarNumber() {
        return day;
    }
}
