package compat;

import com.heytap.widgetengine.util.WeLog;

/** Logs that an element can't be drawn this way on this Android version (the widget APIs need Android 12). */
public final class ApiFallbackWarner {
    private ApiFallbackWarner() {
    }

    public static void warn(Object detail) {
        WeLog.warn("ApiFallbackWarner", "warn: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }

    public static void warnRemote(Object detail) {
        WeLog.warn("ApiFallbackWarner", "warnRemote: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }

    public static void warnPreviewFallback(Object detail) {
        WeLog.warn("ApiFallbackWarner", "warnPreviewFallback: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }

    public static void warnRemoteViewFallback(Object detail) {
        WeLog.warn("ApiFallbackWarner", "warnRemoteViewFallback: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }

    public static void previewUnsupported(Object detail) {
        WeLog.warn("ApiFallbackWarner", "previewUnsupported: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }

    public static void remoteViewUnsupported(Object detail) {
        WeLog.warn("ApiFallbackWarner", "remoteViewUnsupported: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }

    public static void onPreviewUnsupported(Object detail) {
        WeLog.warn("ApiFallbackWarner", "onPreviewUnsupported: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }

    public static void onRemoteViewUnsupported(Object detail) {
        WeLog.warn("ApiFallbackWarner", "onRemoteViewUnsupported: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }
}
