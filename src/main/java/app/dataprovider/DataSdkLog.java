/*
 * Static wrapper over android.util.Log that writes every message under the single tag "data_sdk",
 * folding the caller's tag into the message text, and drops all output while the shared enabled
 * flag is false.
 */
package app.dataprovider;

import android.util.Log;

public class DataSdkLog {
    /**
     * Starts false, so nothing is logged until setEnabled(true); each method reads it on every
     * call.
     */
    public static boolean enabled = false;
    public static void debug(String tag, String message) {
        if(!enabled) {
            return;
        }
        message = formatMessage(tag, message);
        Log.d("data_sdk", message);
    }

    public static void error(String tag, String message) {
        if(!enabled) {
            return;
        }
        message = formatMessage(tag, message);
        Log.e("data_sdk", message);
    }

    public static void info(String tag, String message) {
        if(!enabled) {
            return;
        }
        message = formatMessage(tag, message);
        Log.i("data_sdk", message);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * A null tag gives the message unchanged; tag "Net" and message "ok" give "Net:/ok".
     */
    private static String formatMessage(String tag, String msg) {
        String prefix;
        if(tag != null) {
            prefix = tag + ":" + "/";
        }else {
            prefix = "";
        }

        return prefix + msg;
    }

    public static void setEnabled(boolean enabled) {
        DataSdkLog.enabled = enabled;
    }

    public static void warnWithoutTag(String message) {
        warn(null, message);
    }

    public static void warn(String tag, String message) {
        if(!enabled) {
            return;
        }
        message = formatMessage(tag, message);
        Log.w("data_sdk", message);
    }

}
