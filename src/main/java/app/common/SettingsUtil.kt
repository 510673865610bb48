/*
 * Wraps integer reads and writes of the secure and system settings tables so that any exception is
 * logged instead of thrown. Reads return the caller's default on failure, and failed writes only
 * log, so callers cannot tell a failed write from a successful one.
 */
package app.common

import android.content.ContentResolver
import android.provider.Settings

object SettingsUtil {
    @JvmStatic
    fun getSecureInt(cr: ContentResolver, key: String, default: Int = 0): Int {
        return try {
            // The default covers both a missing key and any exception thrown by the read.
            Settings.Secure.getInt(cr, key, default)
        } catch (e: Exception) {
            LogUtils.error("SettingsUtil", "getSecureIntValue error : key = $key ")
            default
        }
    }

    @JvmStatic
    fun getSystemInt(cr: ContentResolver, key: String, default: Int): Int {
        return try {
            Settings.System.getInt(cr, key, default)
        } catch (e: Exception) {
            LogUtils.error("SettingsUtil", "getSecureIntValue error : key = $key ")
            default
        }
    }

    @JvmStatic
    fun putSecureInt(cr: ContentResolver, key: String, value: Int) {
        try {
            Settings.Secure.putInt(cr, key, value)
        } catch (e: Exception) {
            LogUtils.error("SettingsUtil", "setSecureIntValue error : key = $key value = $value")
        }
    }

    @JvmStatic
    fun putSystemInt(cr: ContentResolver, name: String, value: Int) {
        try {
            // The Boolean result of putInt is dropped, and a thrown exception, such as a
            // SecurityException when the app may not write system settings, is only logged.
            Settings.System.putInt(cr, name, value)
        } catch (e: Exception) {
            LogUtils.error("SettingsUtil", "setSystemIntValue error : key = $name value = $value")
        }
    }
}
