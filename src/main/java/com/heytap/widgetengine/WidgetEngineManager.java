/*
 * Static hooks that pass app-level memory and configuration callbacks to
 * ScreenElementRoot.RootRegistry. A complete memory trim destroys all registered roots. A change
 * of night mode or density dispatches the new values to the registry. The last night-mode bits and
 * density are kept in static fields so that configuration changes touching neither are ignored.
 */
package com.heytap.widgetengine;

import android.app.Application;
import android.content.res.Configuration;

import com.heytap.widgetengine.util.WeLog;

import provider.DataProviderManager;

public class WidgetEngineManager {
    private static final String TAG = "WidgetEngineManager";
    private static Integer lastUiMode;
    private static int lastDensityDpi;

    public static void onTrimMemory(int level) {
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            WeLog.warn(TAG, "onTrimMemory TRIM_MEMORY_COMPLETE clear cache");
            ScreenElementRoot.RootRegistry.INSTANCE.destroyAll();
        } else if (WeLog.isDebugEnabled()) {
            WeLog.debug(TAG, "onTrimMemory " + level);
        }
    }

    public static void setDebugEnabled(boolean enabled) {
        WeLog.setDebugEnabled(enabled);
        DataProviderManager.setLogEnabled(enabled);
    }

    public static void onConfigurationChanged(Application application, Configuration newConfig) {
        if (newConfig == null || application == null)
            return;
        if (WeLog.isDebugEnabled()) {
            WeLog.debug(TAG, "onConfigurationChanged " + newConfig.densityDpi + " " + newConfig.uiMode);
        }
        // Only the night bits are compared, so for example a UI_MODE_TYPE change on its own never
        // dispatches.
        int uiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int densityDpi = newConfig.densityDpi;
        // The first call, or any call while the stored density is 0, always dispatches and records
        // the baseline.
        if (lastUiMode == null || lastDensityDpi == 0) {
            lastUiMode = uiMode;
            lastDensityDpi = densityDpi;
            ScreenElementRoot.RootRegistry.INSTANCE.dispatchEvent(uiMode, densityDpi);
        } else {
            int lastMode = lastUiMode;
            int lastDpi = lastDensityDpi;
            lastUiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            lastDensityDpi = newConfig.densityDpi;
            if (lastMode != lastUiMode || lastDpi != lastDensityDpi)
                ScreenElementRoot.RootRegistry.INSTANCE.dispatchEvent(uiMode, densityDpi);
        }
    }
}
