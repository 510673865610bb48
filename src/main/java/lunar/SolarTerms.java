package lunar;

/**
 * The 24 solar terms of a year (2000 to 2099): term i falls in month i / 2 + 1, on the day
 * floor(Y * 0.2422 + C) - leap days, Y being the last two digits of the year.
 */
final class SolarTerms {
    static final String[] NAMES = {"小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨", "立夏", "小满",
            "芒种", "夏至", "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至"};
    private static final double[] C = {5.4055, 20.12, 3.87, 18.73, 5.63, 20.646, 4.81, 20.1, 5.52, 21.04,
            5.678, 21.37, 7.108, 22.83, 7.5, 23.13, 7.646, 23.042, 8.318, 23.438, 7.438, 22.36, 7.18, 21.94};

    private SolarTerms() {
    }

    /** Day of the month of term index (0 = 小寒). */
    static int day(int year, int index) {
        int y = year % 100;
        int leapDays = index < 4 ? (y - 1) / 4 : y / 4;
        if (index < 4 && y == 0) {
            leapDays = -1;
        }
        return (int) Math.floor(y * 0.2422 + C[index]) - leapDays;
    }

    /** The term on that date, or null. month is 1 to 12. */
    static String termOn(int year, int month, int day) {
        for (int index = (month - 1) * 2; index <= (month - 1) * 2 + 1; index++) {
            if (day(year, index) == day) {
                return NAMES[index];
            }
        }
        return null;
    }
}
