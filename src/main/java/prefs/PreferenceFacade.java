/*
 * Static entry points that send every read and write to one shared MemoryPreference held in a
 * static field, so all callers see the same values.
 */
package prefs;

import android.content.Context;

public class PreferenceFacade {
    private static final MemoryPreference store = new MemoryPreference();

    public static long getLong(Context context, String key, long defaultValue) {
        return store.getLong(key, defaultValue);
    }

    public static String getSsoId(Context context) {
        // Reads the "ssoid" key; an absent or empty value comes back as "0".
        return store.getString("ssoid", "0");
    }

    public static String getString(Context context, String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        store.putLong(key, value);
    }

    public static void putString(Context context, String key, String value) {
        store.putString(key, value);
    }
}
