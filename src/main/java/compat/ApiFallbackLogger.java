package compat;

import com.heytap.widgetengine.util.WeLog;

/** Logs that an element can't be drawn this way on this Android version (the widget APIs need Android 12). */
public final class ApiFallbackLogger {
    private ApiFallbackLogger() {
    }

    public static void logPreviewFallback(Object detail) {
        WeLog.warn("ApiFallbackLogger", "logPreviewFallback: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }

    public static void logRemoteViewFallback(Object detail) {
        WeLog.warn("ApiFallbackLogger", "logRemoteViewFallback: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }

    public static void previewUpdateUnsupported(Object detail) {
        WeLog.warn("ApiFallbackLogger", "previewUpdateUnsupported: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }
}
