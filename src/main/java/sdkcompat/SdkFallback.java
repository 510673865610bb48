package sdkcompat;

import com.heytap.widgetengine.util.WeLog;

/** Logs that an element can't be drawn this way on this Android version (the widget APIs need Android 12). */
public final class SdkFallback {
    private SdkFallback() {
    }

    public static void onUnsupported(Object detail) {
        WeLog.warn("SdkFallback", "onUnsupported: unsupported below Android 12" + (detail == null ? "" : " " + detail));
    }
}
