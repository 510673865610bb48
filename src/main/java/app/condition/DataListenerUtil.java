/*
 * Evaluates condition strings against the current clock, battery and weather state. checkCondition
 * turns an integer code into a StatType and hands the value string to one checker. Most checkers
 * treat "|" as a separator between alternatives and "," as a separator between fields, and return
 * true as soon as one alternative matches. Time checks compare the current minute of the day
 * (hour*60+minute) against inclusive start and end bounds. Battery checks overwrite the shared
 * static batteryInfo before reading it. Weather and temperature read UserData and ignore readings
 * more than 60 minutes old.
 */
package app.condition;

import android.content.Context;

import com.wx.desktop.renderdesignconfig.model.UserData;

import java.util.ArrayList;
import java.util.Calendar;

import app.battery.BatteryHelper;
import app.battery.BatteryInfo;
import app.battery.ChargeSpeed;

import app.util2.LogUtils;
import app.util2.TextUtils2;

import stats.StatType;

public class DataListenerUtil {
    /**
     * Stored by init and read only by reloadBattery.
     */
    static Context context;
    /**
     * Assigned only by init, and only when a non-null value is passed.
     */
    static IniData iniData;
    /**
     * Shared battery snapshot: checkBattery and reloadBattery both replace it, and
     * matchesChargeMode and isChargingState read whatever was stored last.
     */
    static BatteryInfo batteryInfo;
    public static ArrayList<ConditionEntry> conditionItems = new ArrayList<>();

    /**
     * 判断各个类型的数据当前是否满足系统条件
     */
    public static boolean checkCondition(int type, String value) {
        boolean ret = false;
        StatType statType = StatType.fromCode(type);
        switch (statType) {
            case CHARGETYPE:
            case POWER:
                ret = checkBattery(statType, value);
                break;
            case STEP:
                ret = checkStep(value);
                break;
            case TIME:
                ret = checkTime(value);
                break;
            case TEMPERATURES:
                ret = checkTemperature(value);
                break;
            case WEEK_TIME_LOOP:
                ret = checkWeekTime(value);
                break;
            case MONTH_TIME_LOOP:
                ret = checkMonthTime(value);
                break;
            case YEAR_TIME_LOOP:
                ret = checkYearTime(value);
                break;
            case ABS_TIME_LOOP:
                ret = checkAbsTime(value);
                break;
            case WEATHER:
                ret = checkWeather(value);
                break;
            // Types without a case here are logged and give false.
            default:
                LogUtils.logTagged("DataListenerUtil", "未知数据类型：" + type);
                break;
        }
        return ret;
    }

    /**
     * 绝对时间条件判断。。。
     */
    private static boolean checkAbsTime(String param) {
        // An empty value string never matches.
        if (TextUtils2.isEmpty(param)) {
            return false;
        }
        String[] array = param.split("\\|");
        boolean ret = false;
        // The alternatives are OR-ed: the first matching segment ends the loop.
        for (int i = 0; i < array.length; i++) {
            if (checkAbsTimeSegment(array[i])) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * A segment is "Y-M-D,start,end". Start and end are "H:mm" or a plain minute count, so "9:05"
     * becomes 9*60+5 = 545. The date in s[0] is compared as text below, not through time[0].
     */
    private static boolean checkAbsTimeSegment(String param) {
        LogUtils.logTagged("DataListenerUtil", "checkAbsTimeEnough param : " + param);
        boolean ret = false;
        String[] s = param.split(",");
        int[] time = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            if (s[i].contains(":")) {
                String[] temp = s[i].split(":");
                time[i] = TextUtils2.parseInt(temp[0]) * 60 + TextUtils2.parseInt(temp[1]);
            } else {
                time[i] = TextUtils2.parseInt(s[i]);
            }
        }
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int day = Calendar.getInstance().get(Calendar.DATE);
        int sum = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);

        // The unpadded form is tried first, then the zero-padded one, so "Y-5-3" and "Y-05-03"
        // both match the same day. A mixed form such as "Y-5-03" matches neither.
        String ymd = year + "-" + month + "-" + day;

        boolean isSameYmd = ymd.equals(s[0]);
        if (!isSameYmd) {
            String myMonth = "" + (month < 10 ? "0" + month : month);
            String myDay = "" + (day < 10 ? "0" + day : day);
            ymd = year + "-" + myMonth + "-" + myDay;
            isSameYmd = ymd.equals(s[0]);
        }
        LogUtils.logTagged("DataListenerUtil", "checkAbsTimeEnough ymd : " + ymd + " ,s[0]: " + s[0] + " , ymd.equals(s[0]) : " + ymd.equals(s[0]));
        // A segment with fewer than three comma fields fails here, because time[2] is out of range
        // and ArrayIndexOutOfBoundsException is thrown.
        LogUtils.logTagged("DataListenerUtil", "checkAbsTimeEnough sum " + sum + " , time[1] : " + time[1] + " ,time[2] : " + time[2]);
        LogUtils.logTagged("DataListenerUtil", "checkAbsTimeEnough sum >= time[1] && sum <= time[2] : " + (sum >= time[1] && sum <= time[2]));
        // Both bounds are inclusive and the range does not wrap past midnight, so a start later
        // than its end never matches.
        if (isSameYmd && sum >= time[1] && sum <= time[2]) {
            ret = true;
        }
        return ret;
    }

    /**
     * 电池条件数据判断
     */
    private static boolean checkBattery(StatType type, String param) {
        boolean ret = false;
        // The snapshot is fetched again on every call, so the helpers below always see the latest
        // info.
        batteryInfo = BatteryHelper.getInstance().getBatteryInfo();
        if (batteryInfo == null) {
            return false;
        } else {
            LogUtils.logTagged("checkBattery", param + " ----------------  : " + type + " mBatteryChangeInfo.isCharge : " + batteryInfo.isCharging);
        }
        switch (type) {
            case POWER: {
                float level = batteryInfo.batteryLevel;
                ret = checkPower(level, param);
                break;
            }
            case CHARGETYPE:
                // A non-numeric value throws NumberFormatException, which is not caught here.
                // Codes: 1 = charging slowly, 2 = charging quickly, 3 = charging at any speed, 4 =
                // not charging.
                switch (Integer.parseInt(param)) {
                    case 1: {
                        ret = isChargingState(true) && matchesChargeMode(ChargeSpeed.CHARGE_SLOW);
                        break;
                    }
                    case 2:
                        ret = isChargingState(true) && matchesChargeMode(ChargeSpeed.CHARGE_QUICK);
                        break;
                    case 3:
                        ret = isChargingState(true);
                        break;
                    case 4:
                        ret = isChargingState(false);
                        break;
                    default:
                        LogUtils.logTagged("checkBattery", "未知充电类型错误:" + param);
                        break;
                }
                break;
            default:
                LogUtils.logTagged("checkBattery ", "default type unknown " + param);
                break;
        }
        return ret;
    }

    /**
     * Reads the static batteryInfo, so it is only used after checkBattery has assigned it and
     * checked it for null.
     */
    private static boolean matchesChargeMode(ChargeSpeed fastCharge) {
        return batteryInfo.chargeSpeed == fastCharge;
    }

    private static boolean isChargingState(boolean charging) {
        return batteryInfo.isCharging == charging;
    }

    /**
     * 月份时间判断
     */
    private static boolean checkMonthTime(String param) {
        if (TextUtils2.isEmpty(param)) {
            return false;
        }
        String[] array = param.split("\\|");
        boolean ret = false;
        for (int i = 0; i < array.length; i++) {
            if (checkMonthSegment(array[i])) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * A segment is "day,start,end", where day is the day of the month compared as a number.
     * "15,8:00,9:30" matches on the 15th from minute 480 through minute 570.
     */
    private static boolean checkMonthSegment(String param) {
        boolean ret = false;
        String[] s = param.split(",");

        int[] time = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            if (s[i].contains(":")) {
                String[] temp = s[i].split(":");
                time[i] = TextUtils2.parseInt(temp[0]) * 60 + TextUtils2.parseInt(temp[1]);
            } else {
                time[i] = TextUtils2.parseInt(s[i]);
            }
        }
        int day = Calendar.getInstance().get(Calendar.DATE);

        int sum = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
        if (day == time[0] && sum >= time[1] && sum <= time[2]) {
            ret = true;
        }
        return ret;
    }

    /**
     * 年份时间判断
     */
    private static boolean checkYearTime(String param) {
        if (TextUtils2.isEmpty(param)) {
            return false;
        }
        String[] array = param.split("\\|");
        boolean ret = false;
        for (int i = 0; i < array.length; i++) {
            if (checkYearSegment(array[i])) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * A segment is "M-D,start,end". The date is compared as text with unpadded month and day:
     * "3-7" matches and "03-07" does not. Calendar.MONTH counts from zero, hence the +1.
     */
    private static boolean checkYearSegment(String param) {
        boolean ret = false;
        String[] s = param.split(",");
        int[] time = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            if (s[i].contains(":")) {
                String[] temp = s[i].split(":");
                time[i] = TextUtils2.parseInt(temp[0]) * 60 + TextUtils2.parseInt(temp[1]);
            } else {
                time[i] = TextUtils2.parseInt(s[i]);
            }
        }
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int day = Calendar.getInstance().get(Calendar.DATE);

        int sum = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
        String md = month + "-" + day;
        if (md.equals(s[0]) && sum >= time[1] && sum <= time[2]) {
            ret = true;
        }
        return ret;
    }

    /**
     * Each alternative is "low,high" with inclusive float bounds, e.g. "20,50|80,100". An
     * alternative with one field throws ArrayIndexOutOfBoundsException, and a non-numeric bound
     * throws NumberFormatException.
     */
    private static boolean checkPower(float power, String param) {
        boolean ret = false;
        if (TextUtils2.isEmpty(param)) {
            return false;
        }
        String[] array = param.split("\\|");
        for (int i = 0; i < array.length; i++) {
            String[] split = array[i].split(",");
            if (power >= Float.parseFloat(split[0]) && power <= Float.parseFloat(split[1])) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Same "low,high|low,high" form as checkPower, with bounds parsed by Integer.parseInt and
     * compared to a long value.
     */
    private static boolean checkRange(long value, String param) {
        boolean ret = false;
        if (TextUtils2.isEmpty(param)) {
            return false;
        }
        String[] array = param.split("\\|");
        for (int i = 0; i < array.length; i++) {
            String[] split = array[i].split(",");
            if (value >= Integer.parseInt(split[0]) && value <= Integer.parseInt(split[1])) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * 步数条件限制
     */
    private static boolean checkStep(String param) {
        // The step count passed on is fixed at 0, so the result is true only when some range
        // contains 0: "0,100" gives true and "1,100" gives false.
        int step = 0;
        return checkRange(step, param);
    }

    /**
     * 当天气温
     */
    private static boolean checkTemperature(String param) {
        boolean ret = false;
        try {
            // Math.abs makes an update time in the future count by its distance too. Integer
            // division truncates, so 60 min 59 s still counts as 60 and passes.
            long timeDif = Math.abs(System.currentTimeMillis() - UserData.userInfo.dataUpdateTime);
            long min = timeDif / 1000 / 60;
            if (min <= 60) {
                //一小时内的实时温度
                String temp = UserData.userInfo.temperature;
                if (!TextUtils2.isEmpty(temp)) {
                    // Long.parseLong accepts only integer text, so a value like "23.5" throws. The
                    // catch below logs it and the result stays false.
                    long temperature = Long.parseLong(temp);
                    ret = checkRange(temperature, param);
                }
                LogUtils.logTagged("checkWeather ", "匹配: " + ret + " ,当天气温 temperature : " + temp + " ,气温范围: " + param);
            } else {
                LogUtils.logDebugTagged("checkWeather ", " 无效的实时温度 已超过 1小时 ： " + min);
            }
        } catch (Exception e) {
            LogUtils.logDebugTagged("DataListenerUtil", param + " ,checkTemperature :" + e);
        }
        return ret;
    }

    /**
     * 判断关联时间 12:00,15:00|12:00,15:00
     */
    private static boolean checkTime(String param) {
        boolean ret = false;
        if (TextUtils2.isEmpty(param)) {
            return false;
        }
        String[] array = param.split("\\|");
        for (int i = 0; i < array.length; i++) {
            ret = checkTimeSegment(array[i]);
            if (ret) {
                break;
            }
        }
        return ret;
    }

    /**
     * A segment is "start,end" with both given as "H:mm". Unlike the other segment parsers, a
     * field without ':' is left at 0. One field alone makes time[1] out of range.
     */
    private static boolean checkTimeSegment(String segment) {
        int sum;
        boolean ret = false;
        String[] s = segment.split(",");
        int[] time = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            if (s[i].contains(":")) {
                String[] temp = s[i].split(":");
                time[i] = TextUtils2.parseInt(temp[0]) * 60 + TextUtils2.parseInt(temp[1]);
            }
        }
        sum = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);

        if (sum >= time[0] && sum <= time[1]) {
            ret = true;
        }
        return ret;
    }

    /**
     * Only a single weather id is accepted, matched exactly as decimal text. "|" alternatives are
     * not split, so "3|5" never equals a weather id.
     */
    private static boolean checkWeather(String param) {
        boolean ret = false;
        try {
            long timeDif = Math.abs(System.currentTimeMillis() - UserData.userInfo.dataUpdateTime);
            long min = timeDif / 1000 / 60;
            if (min <= 60) { //一小时内的天气
                int weatherId = UserData.userInfo.weather;
                ret = String.valueOf(weatherId).equals(param);
                LogUtils.logTagged("checkWeather ", " 实时天气 weatherId : " + weatherId + " ,匹配天气: " + param);
            } else {
                LogUtils.logDebugTagged("checkWeather ", " 无效的实时天气 已超过 1小时 ： " + min);
            }
        } catch (Exception e) {
            LogUtils.logDebugTagged("DataListenerUtil", "天气未知类:" + param);
        }
        return ret;
    }

    /**
     * 周时间限制
     */
    private static boolean checkWeekTime(String param) {
        if (TextUtils2.isEmpty(param)) {
            return false;
        }
        String[] array = param.split("\\|");
        boolean ret = false;
        for (int i = 0; i < array.length; i++) {
            if (checkWeekSegment(array[i])) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * A segment is "weekday,start,end", with weekday 1 = Monday through 7 = Sunday after
     * toWeekDay.
     */
    private static boolean checkWeekSegment(String param) {
        boolean ret;
        String[] s = param.split(",");
        int[] time = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            if (s[i].contains(":")) {
                String[] temp = s[i].split(":");
                time[i] = TextUtils2.parseInt(temp[0]) * 60 + TextUtils2.parseInt(temp[1]);
            } else {
                time[i] = TextUtils2.parseInt(s[i]);
            }
        }
        int week = toWeekDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));

        int sum = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
        ret = week == time[0] && sum >= time[1] && sum <= time[2];
        return ret;
    }

    /**
     * Converts Calendar.DAY_OF_WEEK (SUNDAY = 1 ... SATURDAY = 7) to Monday = 1 ... Sunday = 7.
     * For example, Wednesday arrives as 4 and becomes 3. Other input gives 0.
     */
    private static int toWeekDay(int week) {
        int day;
        switch (week) {
            case 1:
                day = 7;
                break;
            case 2:
                day = 1;
                break;
            case 3:
                day = 2;
                break;
            case 4:
                day = 3;
                break;
            case 5:
                day = 4;
                break;
            case 6:
                day = 5;
                break;
            case 7:
                day = 6;
                break;
            default:
                day = 0;
        }
        return day;
    }

    /**
     * The context is always replaced. A null iniDataR keeps the previously stored IniData.
     */
    public static void init(Context ctx, IniData iniDataR) {
        context = ctx;
        if (iniDataR != null) {
            iniData = iniDataR;
        }
    }

    /**
     * 重新加载电池数据
     */
    public static void reloadBattery() {
        // Uses the context stored by init, which is null before init runs. The next checkBattery
        // replaces this snapshot with BatteryHelper.getBatteryInfo().
        batteryInfo = BatteryHelper.getInstance().fetchBatteryInfo(context);
    }

    /**
     * Holds the same two arguments that checkCondition takes: a StatType code and its raw value
     * string.
     */
    public static class ConditionEntry {
        public int type;
        public String value;

        public ConditionEntry(int type, String value) {
            this.type = type;
            this.value = value;
        }
    }

}
