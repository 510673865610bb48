package compat;

import com.heytap.widgetengine.util.WeLog;

/** Logs that an element can't be drawn this way on this Android version (the widget APIs need Android 12). */
public final class LegacyWarn {
    private LegacyWarn() {
    }

    public static void warn(Object detail) {
        WeLog.warn("LegacyWarn", "warn: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }

    public static void warnRemote(Object detail) {
        WeLog.warn("LegacyWarn", "warnRemote: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }
}
