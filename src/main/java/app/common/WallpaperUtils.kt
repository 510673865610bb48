/*
 * Enables or disables the ripple live-wallpaper service component in this app's own package, based
 * on a system setting or on the requested render type. Package-manager failures are logged and
 * never thrown.
 */
@file:JvmName("WallpaperUtils")

package app.common

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.heytap.colorfulengine.ColorfulApplication
import com.heytap.colorfulengine.wallpaper.services.RippleWallpaperService
import settings.SettingsHelper

fun disableRippleWallpaper(context: Context) {
    // Disables only when the setting is off; when the setting is on, the component is left as it
    // is.
    if (!isRippleWallpaperEnabled()) {
        LogUtils.info("WallpaperUtils", "disable ripple wallpaper service...")
        setWallpaperComponentEnabled(
            context,
            RippleWallpaperService.COMPONENT_NAME,
            false
        )
    }
}

fun enableRippleWallpaperIfNeeded(context: Context, renderType: String) {
    // Only an exact match enables the component; any other type leaves it untouched, so this never
    // disables it.
    if (renderType == "ripplewallpaper") {
        setWallpaperComponentEnabled(context, RippleWallpaperService.COMPONENT_NAME, true)
    }
}

/**
 * Reads through the application context, not a passed one; an absent setting counts as false.
 */
fun isRippleWallpaperEnabled(): Boolean =
    SettingsHelper.getBoolean(ColorfulApplication.getAppContext().contentResolver, "os.personalization.wallpaper.live.ripple.enable", false)

fun setWallpaperComponentEnabled(context: Context, className: String, enabled: Boolean) {
    val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    try {
        val componentName = ComponentName(context.packageName, className)
        // DONT_KILL_APP keeps the process alive across the change. Any exception is logged and
        // swallowed, so callers get no signal of failure.
        context.packageManager.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP)
    } catch (e: Exception) {
        LogUtils.error("WallpaperUtils", "setEnableWallpaper enable=$enabled has exception, e = $e")
    }
}
