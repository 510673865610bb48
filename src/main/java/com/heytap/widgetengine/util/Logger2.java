package com.heytap.widgetengine.util;

/** Told by AppTaskStatusManager when a watched app comes to the foreground (logDebug) or leaves it (logError). */
public interface Logger2 {
    String getTag();

    void logDebug(String packageName);

    void logError(String packageName);
}
