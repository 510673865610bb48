/*
 * A runtime failure that carries a numeric error code; constructing one removes the caller
 * package's timestamp from the manager, passes the code and message to that package's result
 * listener if one is registered, then removes that listener.
 */
package com.heytap.colorfulengine.wallpaper;

import com.heytap.colorfulengine.ColorfulResultListener;

public class ChangeWallpaperException extends RuntimeException {
    private final int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    ChangeWallpaperException(String packageName, int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        CwpManager manager = CwpManager.getInstance();
        manager.removeTimestamp(packageName);
        ColorfulResultListener listener = manager.getResultListener(packageName);
        if (listener != null) {
            listener.onResultCallback(errorCode, errorMessage);
        }
        manager.removeResultListener(packageName);
    }
}
