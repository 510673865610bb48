/*
 * Enumerates statistic kinds, each tied to an integer code banded by group: 90s and 100s for time
 * and device readings, 200s for screen use, 300s for role properties and 400s for account
 * properties. fromCode turns a code back into its constant.
 */
package stats;

public enum StatType {
    UNKNOW(0), // 未知

    WEEK_TIME_LOOP(91), // 一周时间循环
    MONTH_TIME_LOOP(92), // 月循环
    YEAR_TIME_LOOP(93), // 年循环
    ABS_TIME_LOOP(100), // 绝对时间循环
    TIME(101), // 时间
    POWER(102), // 电池电量
    CHARGETYPE(103), // 充电类型
    STEP(104), // 步数
    WEATHER(105), // 天气
    TEMPERATURES(106), // 温度

    SCREENON(201), // 亮屏
    SCREENONTIME(202), // 亮屏时间
    SCREENUNLOCK(203), // 解锁
    SCREENUNLOCKTIME(204),// 解锁时间
    PHONEUSETIMEDAY(205), // 手机当日使用时间
    PHONEUSETIMEONCE(206), // 单次使用

    ROLEDAYCHANGE(207),
    ROLEPROPER0(300), // 角色属性key为0的
    ROLEPROPER1(301), // 角色属性key为1的
    ROLEPROPER2(302), // 角色属性key为2的
    ROLEPROPER3(303), // 角色属性key为3的
    ROLEPROPER4(304), // 角色属性key为4的

    ACCOUNTPROPERTY1(401),
    ACCOUNTPROPERTY2(402),
    ACCOUNTPROPERTY3(403),
    ACCOUNTPROPERTY4(404),
    ACCOUNTPROPERTY5(405),
    ACCOUNTPROPERTY6(406),
    ACCOUNTPROPERTY7(407),
    ACCOUNTPROPERTY8(408),
    ACCOUNTPROPERTY9(409);

    private final int code;

    private StatType(int code) {
        this.code = code;
    }

    /**
     * Scans values() in declaration order and returns the first match, so a duplicated code would
     * resolve to the earlier constant. The scan is linear, and values() returns a new array on
     * each call.
     */
    public static StatType fromCode(int code) {
        StatType[] types = values();
        int count = types.length;
        for(int i = 0; i < count; ++i) {
            StatType type = types[i];
            if (type.getCode() == code) {
                return type;
            }
        }
        // An unmatched code, such as 150, falls back to UNKNOW, so this method never returns null.
        return UNKNOW;
    }


    public int getCode() {
        return code;
    }
}
