/*
 * Holds int codes for screen and full-screen AOD transitions, 1 to 12, and for keyguard states, 1
 * to 3. valueToString turns a screen code back into its constant name.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivevideo;

public final class ScreenAndKeyGuardConstants {

    public static final int ON_GOING_SLEEP = 1;
    public static final int ON_WAKING_UP = 2;
    public static final int ON_SCREEN_ON = 3;
    public static final int ON_SCREEN_OFF = 4;
    public static final int ON_SCREEN_TURNING_ON = 5;
    public static final int ON_SCREEN_TURNING_OFF = 6;

    public static final int ON_FULLSCREEN_AOD_ON_TO_DOZE_HOME = 7;
    public static final int ON_FULLSCREEN_AOD_ON_TO_DOZE_APP = 8;
    public static final int ON_FULLSCREEN_AOD_OFF_TO_DOZE = 9;
    public static final int ON_FULLSCREEN_AOD_AOD_TO_ON = 10;
    public static final int ON_FULLSCREEN_AOD_AOD_TO_OFF = 11;
    public static final int ON_FULLSCREEN_AOD_OFF_TO_ON = 12;

    /**
     * These reuse 1, 2 and 3, the same values as ON_GOING_SLEEP, ON_WAKING_UP and ON_SCREEN_ON, so
     * an int alone can't tell the two groups apart.
     */
    public static final int ON_NORMAL_UNLOCK = 1;
    public static final int ON_RAPID_UNLOCK = 2;
    public static final int ON_LOCK = 3;

    /**
     * All members are static, and the private constructor leaves INSTANCE as the only object of
     * this class.
     */
    public static final ScreenAndKeyGuardConstants INSTANCE = new ScreenAndKeyGuardConstants();

    private ScreenAndKeyGuardConstants() {
    }

    /**
     * 将类型转换为String方法
     */
    public static String valueToString(int type) {
        // Unknown codes keep this default, so valueToString(0) returns the text "NULL", not a null
        // reference. Keyguard codes are read as screen codes: valueToString(ON_LOCK) gives
        // "ON_SCREEN_ON", and valueToString(7) gives "ON_FULLSCREEN_AOD_ON_TO_DOZE_HOME".
        String result = "NULL";
        switch (type) {
            case ON_GOING_SLEEP:
                result = "ON_GOING_SLEEP";
                break;
            case ON_WAKING_UP:
                result = "ON_WAKING_UP";
                break;
            case ON_SCREEN_ON:
                result = "ON_SCREEN_ON";
                break;
            case ON_SCREEN_OFF:
                result = "ON_SCREEN_OFF";
                break;
            case ON_SCREEN_TURNING_ON:
                result = "ON_SCREEN_TURNING_ON";
                break;
            case ON_SCREEN_TURNING_OFF:
                result = "ON_SCREEN_TURNING_OFF";
                break;

            case ON_FULLSCREEN_AOD_ON_TO_DOZE_HOME:
                result = "ON_FULLSCREEN_AOD_ON_TO_DOZE_HOME";
                break;
            case ON_FULLSCREEN_AOD_ON_TO_DOZE_APP:
                result = "ON_FULLSCREEN_AOD_ON_TO_DOZE_APP";
                break;
            case ON_FULLSCREEN_AOD_OFF_TO_DOZE:
                result = "ON_FULLSCREEN_AOD_OFF_TO_DOZE";
                break;
            case ON_FULLSCREEN_AOD_AOD_TO_ON:
                result = "ON_FULLSCREEN_AOD_AOD_TO_ON";
                break;
            case ON_FULLSCREEN_AOD_AOD_TO_OFF:
                result = "ON_FULLSCREEN_AOD_AOD_TO_OFF";
                break;
            case ON_FULLSCREEN_AOD_OFF_TO_ON:
                result = "ON_FULLSCREEN_AOD_OFF_TO_ON";
                break;
            default:
                break;
        }
        return result;
    }
}
