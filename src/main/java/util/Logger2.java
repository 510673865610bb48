package util;

import android.util.Log;

/**
 * The theme engine's log, written to the Android log.
 */
public class Logger2 {
    private static final Logger2 INSTANCE = new Logger2();

    public static Logger2 getInstance() {
        return INSTANCE;
    }

    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
