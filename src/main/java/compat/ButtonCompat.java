package compat;

import com.heytap.widgetengine.util.WeLog;

/** Logs that an element can't be drawn this way on this Android version (the widget APIs need Android 12). */
public final class ButtonCompat {
    private ButtonCompat() {
    }

    public static void onRemoteViewUnsupported(Object detail) {
        WeLog.warn("ButtonCompat", "onRemoteViewUnsupported: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }

    public static void onPreviewUnsupported(Object detail) {
        WeLog.warn("ButtonCompat", "onPreviewUnsupported: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }
}
