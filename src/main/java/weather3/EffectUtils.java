package weather3;

public class EffectUtils {
    /**
     * Classifies the current time against sunrise and sunset:
     * 0 within two hours after sunrise (or when sunrise equals sunset or the day is shorter than two hours),
     * 1 during the day, 2 within two hours before sunset, 259 after sunset.
     *
     * @param infoXD time information, may be null
     * @return the time-of-day state
     */
    public static int getTimeOfDayState(TimeInfo timeInfo) {
        int mode = 0;
        if(timeInfo == null) return mode;
        else {
            int sunsetMinute = timeInfo.getSunsetTime();
            int sunriseMinute = timeInfo.getSunriseTime();
            int minuteOfDay = timeInfo.getCurrentTime(); 
            // Minutes wrap at 24*60, so a sunset before sunrise and times before sunrise count
            // across midnight. Example: sunrise 360, sunset 1080 and current 1000 give 640 into a
            // 720-minute day, past 600, so mode 2. Current 300 gives 1380, so mode 259.
            int daySpan = sunsetMinute - sunriseMinute;
            if (sunsetMinute != sunriseMinute) {
                int sinceSunrise = minuteOfDay - sunriseMinute;
                if (daySpan < 0) {
                    daySpan += 24 * 60;
                }
                if (sinceSunrise < 0) {
                    sinceSunrise += 24 * 60;
                }
                if (daySpan < 2 * 60) {
                    mode = 0;
                } else if (sinceSunrise < 2 * 60) {
                    mode = 0;
                } else if (sinceSunrise < daySpan - 2 * 60) {
                    mode = 1;
                } else {
                    if (sinceSunrise < daySpan) {
                        mode = 2;
                    } else {
                        mode = 259;
                    }
                }
            }
        }
        return mode;
    }
    public static final int[] validModes = {0, 1, 2, 259, 260}; //有效时间模式
    /**
     * Modes 0, 1 and 2 all have main type 0 and become 260 when isDay is true; 259 and 260 pass
     * through.
     */
    public static int adjustMode(int mode, boolean isDay){
        if(isDay){
            if(isNightMode(mode)){
                return 260;
            }
        }
        return mode;
    }
    public static int getMainType(int mode) {
        return mode & 0xFF00;
    }
    private static int getSubType(int mode) {
        return mode & 0xFF;
    }
    /**
     * The mask keeps 0 to 255, so only values of 5 and above fall back to 0. Results index
     * five-entry tables.
     */
    static int clampSubType(int mode) {
        int sub = getSubType(mode);
        if (sub < 0 || sub >= 5) {
            return getSubType(0);
        }
        return sub;
    }
    public static boolean isNightMode(int mode) {
        return getMainType(mode) == TIME_MODE_NIGHT;
    }
    private static final int TIME_MODE_NIGHT = 0x0000;
}
