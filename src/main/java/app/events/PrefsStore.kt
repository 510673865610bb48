/*
 * Reads and writes string and int settings in a single SharedPreferences file named apm_config.
 * The file is opened on first use and then cached. On API 24 and later it lives in
 * device-protected storage, so it can be read before the user unlocks the device. Writes use
 * apply, so they reach disk asynchronously.
 */
package app.events

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

object PrefsStore {

    private var prefs: SharedPreferences? = null

    private fun getPrefs(context: Context): SharedPreferences {
        // Only the first caller's context decides where the file lives. Later calls reuse the
        // cached instance and ignore the context they pass.
        if (prefs==null) {
            var ctx = context

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Logger2.debug("apm_config", "use DeviceProtectedStorageContext")
                // 创建 device protected 存储
                ctx = context.createDeviceProtectedStorageContext()
            }
            prefs = ctx.getSharedPreferences("apm_config", Context.MODE_PRIVATE)
        }
        return prefs!!
    }

    fun getString(context: Context, key: String, defValue: String?): String? {
        return getPrefs(context).getString(key, defValue)
    }

    fun getInt(context: Context, key: String, defValue: Int): Int {
        return getPrefs(context).getInt(key, defValue)
    }

    fun putString(context: Context, key: String, value: String?) {
        getPrefs(context).edit().putString(key, value).apply()
    }

    fun putInt(context: Context, key: String, value: Int) {
        getPrefs(context).edit().putInt(key, value).apply()
    }
}
