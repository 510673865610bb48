/*
 * Exposes static typed getters and setters over one PrefsStore backed by the "config" file. init
 * must run before any other method, because prefs stays null until then. Once prefs exists, later
 * init calls are ignored regardless of the Context passed.
 */
package app.util2;

import android.content.Context;

public class SpUtils {
    private static PrefsStore prefs;

    public SpUtils() {
    }

    public static int getRoleId() {
        return prefs.getInt("role_id", -1);
    }

    /**
     * Despite the parameter name, the argument is an id used as a key suffix. After
     * setResVersion1(5, 3), the key "RES_VERSION1_5" holds 3 and getResVersion1(5) returns 3,
     * while an id never set returns 0.
     */
    public static int getResVersion1(int resVersion1) {
        return prefs.getInt("RES_VERSION1_" + resVersion1, 0);
    }

    public static int getResVersion2(int resVersion2) {
        return prefs.getInt("RES_VERSION2_" + resVersion2, 0);
    }

    public static String getUserInfo() {
        return prefs.getString("USER_INFO", "");
    }

    /**
     * The argument is the key itself. A missing key returns "" and is logged as empty.
     */
    public static String getVideoInfo(String name) {
        String s = prefs.getString(name, "");
        if (TextUtils2.isEmpty(s)) {
            LogUtils.logDebugTagged("SpUtils", "sp getVideoInfo empty");
        }

        return s;
    }

    public static void init(Context context) {
        if (prefs == null) {
            prefs = new PrefsStore(context, "config");
        }
    }

    public static void setRoleId(int id) {
        prefs.putInt("role_id", id);
    }

    public static void setResVersion1(int id, int version) {
        prefs.putInt("RES_VERSION1_" + id, version);
    }

    public static void setResVersion2(int id, int version) {
        prefs.putInt("RES_VERSION2_" + id, version);
    }

    public static void setUserInfo(String userInfo) {
        prefs.putString("USER_INFO", userInfo);
    }

    public static void setVideoInfo(String key, String value) {
        LogUtils.logInfoTagged("SpUtils", "sp setVideoInfo:" + key + "," + value);
        prefs.putString(key, value);
    }
}
