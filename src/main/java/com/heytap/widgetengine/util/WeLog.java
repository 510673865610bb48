/*
 * Static wrapper over android.util.Log that prefixes each tag with "TAG_WE.". Debug output, bundle
 * dumps and app-info lines appear only while the process-wide debug flag is on, while info, warn
 * and error always log. enableDebugIfDebuggable turns that flag on for debuggable apps and also
 * enables the data provider's logging. isAppDebuggable caches a positive debuggable check.
 */
package com.heytap.widgetengine.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import provider.DataProviderManager;

public class WeLog {
    private static boolean debugEnabled = false;
    private static boolean appDebuggable = false;

    public static void debug(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.d("TAG_WE." + tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e("TAG_WE." + tag, msg);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable throwable) {
        if (throwable != null) {
            Log.e("TAG_WE." + tag, msg, throwable);
        } else {
            error(tag, msg);
        }
    }

    /**
     * Formats keys and values as "{a=1, b=2}", leaving out excluded keys: keys a=1 and b=2 with
     * "b" excluded give "{a=1}", and an empty bundle gives "{}". Returns "" when debug is off or
     * the bundle is null.
     */
    public static String bundleToString(Bundle bundle, String... excludedKeys) {
        List excluded;
        if (!isDebugEnabled() || bundle == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("{");
        try {
            if (excludedKeys != null && excludedKeys.length != 0) {
                excluded = Arrays.asList(excludedKeys);
                for (String key : bundle.keySet()) {
                    if (!excluded.contains(key)) {
                        sb.append(key);
                        sb.append("=");
                        sb.append(bundle.get(key));
                        sb.append(", ");
                    }
                }
            } else {
                for (String key : bundle.keySet()) {
                    sb.append(key);
                    sb.append("=");
                    sb.append(bundle.get(key));
                    sb.append(", ");
                }
            }
        } catch (Exception e) {
            error("getBundleLog", bundle + " error： " + e.getMessage());
        }
        // Every appended entry ends with ", ", so when anything was appended the last two
        // characters are trimmed; with only "{" present nothing is removed.
        if (sb.length() > 1) {
            sb.delete(sb.length() - 2, sb.length());
        }
        sb.append("}");
        return sb.toString();
    }

    public static void info(String tag, String msg) {
        Log.i("TAG_WE." + tag, msg);
    }

    public static void enableDebugIfDebuggable(Context context) {
        if (context == null || isDebugEnabled()) {
            return;
        }
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Bit value 2 is ApplicationInfo.FLAG_DEBUGGABLE. A non-debuggable app, or a debug flag
        // that is already on, leaves everything as it is.
        if (applicationInfo == null || (applicationInfo.flags & 2) == 0) {
            return;
        }
        appDebuggable = true;
        setDebugEnabled(true);
        DataProviderManager.setLogEnabled(true);
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isAppDebuggable(Context context) {
        // Only a true result is cached; a false result is checked again on every call.
        if (appDebuggable) {
            return true;
        }
        if (context != null) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null && (applicationInfo.flags & 2) != 0) {
                appDebuggable = true;
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Appends the app version name and code, the OS version numbers from PhoneProperty and the API
     * level to msg; a null msg counts as empty.
     */
    public static void logAppInfo(Context context, String tag, String msg) {
        if (isDebugEnabled()) {
            if (msg == null) {
                msg = "";
            }
            String message = msg + "appInfo [WE_versionName:1.7.7, versionName:" + AppUtils.getVersionName(context) + ", versionCode:" + AppUtils.getVersionCode(context) + ", ColorOS:" + PhoneProperty.getColorOsVersion() + "-" + PhoneProperty.getOplusRomVersion() + ", API:" + Build.VERSION.SDK_INT + "]";
            Log.d("TAG_WE." + tag, message);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w("TAG_WE." + tag, msg);
    }

    public static void warnWithThrowable(String tag, String msg, Throwable throwable) {
        if (throwable != null) {
            Log.w("TAG_WE." + tag, msg, throwable);
        } else {
            warn(tag, msg);
        }
    }
}
