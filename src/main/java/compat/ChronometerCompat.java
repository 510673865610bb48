package compat;

import com.heytap.widgetengine.util.WeLog;

/** Logs that an element can't be drawn this way on this Android version (the widget APIs need Android 12). */
public final class ChronometerCompat {
    private ChronometerCompat() {
    }

    public static void onRemoteViewUnsupported(Object detail) {
        WeLog.warn("ChronometerCompat", "onRemoteViewUnsupported: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }
}
