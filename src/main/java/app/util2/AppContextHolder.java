/*
 * Keeps one process-wide Context in a static field. setAppContext writes it and getAppContext
 * reads it back, returning null until it has been set.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.content.Context;

public class AppContextHolder {
    @SuppressLint("StaticFieldLeak")
    static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context appContext) {
        AppContextHolder.appContext = appContext;
    }
}
