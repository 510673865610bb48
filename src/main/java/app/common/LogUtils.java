/*
 * Routes log output to android.util.Log under tags formed from the shared prefix, an underscore
 * and the caller's tag, so "AppUtils" logs as "Colorful_AppUtils". Debug, info and warn output is
 * gated by debugEnabled, errors always print, and verbose prints nothing. The static block reads
 * three system properties at class load and pushes the combined switch to two other logging
 * components. registerLogSwitchObserver re-runs that read whenever the watched system setting
 * changes.
 */
package app.common;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.heytap.widgetengine.WidgetEngineManager;

import logging.LogUtil;

public class LogUtils {
    /**
     * Every initDebugSwitch call sets this back to true, and nothing in this class sets it to
     * false.
     */
    private static boolean debugEnabled = true;
    private static String logTag;

    static {
        logTag = "Colorful";
        initDebugSwitch();
    }

    static void refresh(Context context) {
        updateDebugSwitch(context);
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(logTag + "_" + tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        //Do nothing
    }

    public static void logException(String methodName, Exception e) {
        error(methodName, e.getMessage());
        if (debugEnabled) {
            e.printStackTrace();
        }
    }

    public static void error(String tag, String msg) {
        // A null message is logged as empty text; errors ignore debugEnabled.
        String message = msg == null ? "" : msg;
        Log.e(logTag + "_" + tag, message);
    }

    public static void errorWithCause(String methodTag, String msg, Exception e) {
        // Appends the exception message, as in "copyFile. failed! e=<message>"; the stack trace
        // prints only when debug is on.
        error(methodTag, msg + " e=" + e.getMessage());
        if (debugEnabled) {
            e.printStackTrace();
        }
    }

    public static String getLogTag() {
        return logTag;
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) {
            Log.i(logTag + "_" + tag, msg);
        }
    }

    private static void initDebugSwitch() {
        boolean quality = SysApiCompat.getBoolProperty("persist.sys.assert.panic");
        boolean panic = SysApiCompat.getBoolProperty("persist.sys.assert.enable");
        boolean enable = SysApiCompat.getBoolProperty("persist.sys.alwayson.enable");
        Log.i(logTag, quality + " mtk " + panic + " alwaysOn " + enable);
        // Any one of the three properties being true turns on debug output for the other
        // components.
        boolean propertyDebug = quality || panic || enable;
        // Local logging stays on; the property switch only reaches the other engines
        debugEnabled = true;
        LogUtil.setDebugEnabled(propertyDebug);
        WidgetEngineManager.setDebugEnabled(propertyDebug);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private static void updateDebugSwitch(Context context) {
        if (context == null) {
            return;
        }

        initDebugSwitch();
    }

    public static void registerLogSwitchObserver(final Context context) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; the observer ignores the setting's value and only re-reads the system
        // properties.
        ContentObserver observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                LogUtils.refresh(context);
            }
        };

        Uri logSwitchUri = Settings.System.getUriFor("log_switch_type");
        // Passing true also reports changes to URIs below this one.
        context.getContentResolver().registerContentObserver(logSwitchUri, true, observer);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (debugEnabled) {
            Log.w(logTag + "_" + tag, msg);
        }
    }
}
