package settings

import android.content.ContentResolver
import android.provider.Settings

/**
 * Reads switches kept in the system settings table as 0/1; an absent switch reads as the default.
 */
object SettingsHelper {
    @JvmStatic
    fun getBoolean(resolver: ContentResolver, name: String, default: Boolean): Boolean =
        Settings.System.getInt(resolver, name, if (default) 1 else 0) != 0
}
