/*
 * Destination for debug and error log messages, identified by its own tag.
 */
package com.heytap.widgetengine.util;

public interface LogSink {
    void logDebug(String message);

    void logError(String message);

    String getTag();
}
