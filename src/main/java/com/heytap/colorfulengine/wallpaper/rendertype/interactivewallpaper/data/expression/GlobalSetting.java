/*
 * Wraps one Settings.System key as a float value. Reads fall back to a caller default, writes
 * report success as a boolean, and one change observer can be attached and detached. Each call
 * catches its own failures instead of throwing them; reads, writes and registration also report
 * them through StatisticsUtils. The observer field holds the registration state, so
 * registerObserver and unregisterObserver are meant to be called in pairs.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.common.LogUtils;
import app.common.StatisticsUtils;

class GlobalSetting {
    private final Context context;
    private final String key;
    private final Uri uri;
    private ContentObserver observer;

    GlobalSetting(Context context, String key) {
        // Keeps the application context rather than the passed one, so the wrapper can outlive the
        // caller's component.
        this.context = context.getApplicationContext();
        this.key = key;
        // The URI is computed once and used for observer registration and in error messages.
        uri = Settings.System.getUriFor(key);
    }

    /**
     * Returns defaultValue when the key is absent or not a valid float, and also when the query
     * throws.
     */
    public float getGlobalValue(float defaultValue) {
        try {
            return Settings.System.getFloat(context.getContentResolver(), this.key, defaultValue);
        } catch (Exception e) {
            LogUtils.error("GlobalSetting", "getGlobalValue query failed! mKey=" + this.key + ", msg=" + e.getMessage());
            StatisticsUtils.reportData("settings_data_error", "getGlobalValue failed, uri=" + this.uri + ", err=" + e.getMessage());
        }

        return defaultValue;
    }

    /**
     * Returns the platform's result on success and false if the write throws.
     */
    public boolean putGlobalValue(final float value) {
        try {
            return Settings.System.putFloat(context.getContentResolver(), this.key, value);
        } catch (Exception e) {
            LogUtils.error("GlobalSetting", "putGlobalValue update failed! uri=" + this.uri + ", msg=" + e.getMessage());
            StatisticsUtils.reportData("settings_data_error", "putGlobalValue failed, uri=" + this.uri + ", err=" + e);
            return false;
        }
    }

    public void registerObserver(final ValueChangeObserver listener) {
        // Allows at most one observer per instance: a second call is ignored, even with a
        // different listener.
        if (this.observer != null) {
            return;
        }

        try {
            // A Handler on the main looper makes onChange run on the main thread; a null listener
            // is tolerated and skipped.
            this.observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    if (listener != null) {
                        listener.onChanged();
                    }
                }
            };
            // notifyForDescendants is false, so only changes to this exact key URI fire the
            // observer.
            context.getContentResolver().registerContentObserver(uri, false, observer);
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the field after a failed registration lets a later call try again and stops
            // unregisterObserver from removing an observer that was never added.
            this.observer = null;
            StatisticsUtils.reportData("settings_data_error", "registerObserver failed" + e.getMessage());
        }
    }

    public void unregisterObserver() {
        if (this.observer == null) {
            return;
        }
        try {
            context.getContentResolver().unregisterContentObserver(this.observer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The field is cleared even when unregistering throws, so the instance can register
            // again later.
            this.observer = null;
        }
    }

    public interface ValueChangeObserver {
        void onChanged();
    }
}
