/*
 * Stores settings in an in-memory HashMap with every value kept as a string, so longs are written
 * with String.valueOf and parsed back on read. A missing key or an empty string counts as absent,
 * and the caller's default is returned.
 */
package prefs;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import support.Logger2;

public class MemoryPreference {
    private static String formatLongError(String key, String content, NumberFormatException e) {
        return "getLong key=" + key + ", value=" + content + ", exception=" + e.toString();
    }

    private Map<String, String> values = new HashMap<>();

    public long getLong(String key, long defaultValue) {
        String value = values.get(key);
        // TextUtils.isEmpty is true for both null (key never stored) and "", so after
        // putString(key, "") later reads return the default.
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        } else {
            long result;
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // A non-numeric value such as "12a" is logged through a lambda, so the message is
                // built only if the logger evaluates it, and then the default is returned.
                Logger2.INSTANCE.warn("MemoryPreference", null, () -> formatLongError(key, value, e));
                return defaultValue;
            }

            return result;
        }
    }

    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public void putLong(String key, long value) {
        values.put(key, String.valueOf(value));
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }
}
