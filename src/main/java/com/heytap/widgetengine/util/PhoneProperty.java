/*
 * Reads the device's system version numbers: an integer version from a platform build class, and a
 * display version string from system properties with that integer as the fallback.
 */
package com.heytap.widgetengine.util;

import android.os.Build;
import android.text.TextUtils;

import com.oplus.os.OplusBuild;

public final class PhoneProperty {
    public static int getColorOsVersion() {
        int version = 0;
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            // Above API 29 the version comes straight from the build class. On API 29 and below it
            // is fetched by reflection, and on exactly API 29 a missing or non-positive result
            // becomes 16. Any exception leaves 0.
            if (sdkInt > Build.VERSION_CODES.Q) {
                version = getValbeRenVersion();
            } else {
                Object result = Class.forName("com.color.os.ColorBuild").getMethod("getColorOSVERSION", new Class[0]).invoke(null, new Object[0]);
                if (result instanceof Integer) {
                    version = ((Integer) result).intValue();
                }
                if (version < 1 && sdkInt > Build.VERSION_CODES.P) {
                    version = 16;
                }
            }
        } catch (Exception e) {
            WeLog.warn("PhoneProperty", "getColorOSVersion  e = " + e);
        }
        return version;
    }

    public static String getOplusRomVersion() {
        String systemProperty;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            systemProperty = AppUtils.getSystemProperty("ro.build.version.oplusrom.display", "");
        } else {
            systemProperty = AppUtils.getSystemProperty("ro.build.version.oplusrom", "");
        }
        if (TextUtils.isEmpty(systemProperty)) {
            systemProperty = AppUtils.getSystemProperty("ro.build.version.opporom", "");
        }
        if (!TextUtils.isEmpty(systemProperty)) {
            // A leading V or v is dropped, so "V13.1" becomes "13.1"; when no property is set, the
            // integer version is returned as text, for example "0".
            if (systemProperty.toUpperCase().startsWith("V")) {
                systemProperty = systemProperty.substring(1);
            }
        } else {
            systemProperty = String.valueOf(getColorOsVersion());
        }
        return systemProperty;
    }

    private static int getValbeRenVersion() {
        return OplusBuild.getOplusOSVERSION();
    }
}
