package weather3;

import android.app.Application;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

public class EffectLog {
    /**
     * Prefix for every tag; the tagged methods append the caller's tag to it, so the final tag is
     * this prefix plus the caller's tag.
     */
    private static final String LOG_TAG = "WeatherEffect_";

    // Lowest log priority that is still written.
    private static int logLevel;

    /**
     * Mirrors logLevel: true only when the level was set to VERBOSE.
     */
    private static boolean debugEnabled;

    /**
     * Send a DEBUG log message.
     * If persist.sys.assert.panic is true, the log level is 2 (Log.VERBOSE); else the log level is 4 (Log.INFO).
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logDebugTag(String tag, String msg) {
        // Priorities run from VERBOSE 2 to ERROR 6. At the INFO level used without assert panic,
        // debug messages are dropped and info, warn and error pass.
        if (logLevel <= Log.DEBUG) {
            Log.d(LOG_TAG + tag, msg);
        }
    }

    /**
     * Send a DEBUG log message.
     * If persist.sys.assert.panic is true, the log level is 2 (Log.VERBOSE); else the log level is 4 (Log.INFO).
     * @param msg The message you would like logged.
     */
    public static void logDebug(String msg) {
        if (logLevel <= Log.DEBUG) {
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * Send an ERROR log message.
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logError(String tag, String msg) {
        if (logLevel <= Log.ERROR) {
            Log.e(LOG_TAG + tag, msg);
        }
    }

    /**
     * Send an INFO log message.
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logInfo(String tag, String msg) {
        if (logLevel <= Log.INFO) {
            Log.i(LOG_TAG + tag, msg);
        }
    }

    /**
     * Runs at class load and again on every settings change, so both fields follow the latest
     * assertPanic.
     */
    private static void initLogLevel() {
        if (assertPanic) {
            logLevel = Log.VERBOSE;
            debugEnabled = true;
        } else {
            logLevel = Log.INFO;
            debugEnabled = false;
        }
    }

    private static final String LOG_SWITCH_TYPE = "log_switch_type";

    /**
     * Send a WARN log message.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     */
    public static void logWarn(String tag, String msg) {
        if (logLevel <= Log.WARN) {
            Log.w(LOG_TAG + tag, msg);
        }
    }

    /**
     * Reads the system property through reflection. Any failure, including a missing class or
     * method, yields false and so the INFO level.
     */
    private static boolean readAssertPanic() {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getDeclaredMethod("getBoolean", String.class, boolean.class);
            Object value = method.invoke(null, "persist.sys.assert.panic", false);
            if (value != null) {
                return (boolean) value;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG + "Debugger", "isAssertPanic(): ", e);
        }
        return false;
    }

    private static boolean assertPanic = readAssertPanic();

    static {
        // Must stay after the assertPanic initializer. Static initializers run in text order, so
        // above it this would read assertPanic as false.
        initLogLevel();
    }

    private static boolean observerRegistered = false;

    @SuppressWarnings("SameParameterValue")
    private static void refreshLogSwitch(Context context) {
        if (context == null) {
            return;
        }
        // Re-reads the system property, not the observed setting; the setting change only triggers
        // the refresh.
        assertPanic = readAssertPanic();
        Log.w(LOG_TAG + "Debugger", "oppoRefreshLogSwitch sDebug : " + assertPanic);
        initLogLevel();
    }

    @SuppressWarnings({"deprecation", "SameParameterValue"})
    static void registerLogSwitchObserver(final Context context) {
        if (observerRegistered) {
            logWarn("Debugger", "registerLogSwitchObserver(). Already registered.");
            return;
        }

        // Only an Application context is accepted because the observer keeps a reference to it for
        // the life of the process.
        if (!(context instanceof Application)) {
            logError("Debugger", "registerLogSwitchObserver(). Context must be Application");
            return;
        }

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one; onChange is delivered there.
        ContentObserver contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                refreshLogSwitch(context);
            }
        };

        Uri uri = Settings.System.getUriFor(LOG_SWITCH_TYPE);
        context
                .getContentResolver()
                .registerContentObserver(uri, true, contentObserver);
        observerRegistered = true;
    }
}
