// Stand-in for the device maker's system-API wrapper (com.oplus.wrapper.os.SystemProperties, part of
// its ROM): hands on to android.os.SystemProperties.
package com.oplus.wrapper.os;

public class SystemProperties {
    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return android.os.SystemProperties.getInt(key, def);
    }

    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }
}
