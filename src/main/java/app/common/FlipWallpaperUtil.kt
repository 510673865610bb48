/*
 * Decides whether the "stickwallpaper" mode is active. It reads a system setting of the form
 * "first-second" and checks a boolean metadata flag on wallpaper info fetched by reflection from a
 * hidden platform manager. isStickWallpaperEnabled checks that flag first and only then reads the
 * setting. Each call reads both sources afresh, and no state is kept between calls.
 */
@file:JvmName("FlipWallpaperUtil")

package app.common

import android.annotation.SuppressLint
import android.app.WallpaperInfo
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import java.lang.reflect.InvocationTargetException

/**
 * Returns the two parts of the setting, or null when the setting is unset, empty or not made of
 * exactly two parts.
 */
fun Context.getLiveWallpaperSettings(): Array<String>? {
    val value = Settings.System.getString(contentResolver, "colorful_change_live_wallpaper")
    LogUtils.debug("FlipWallpaperManager", "getChangeLiveWallpaperSettingsValue: $value")
    if (TextUtils.isEmpty(value)) {
        return null
    }
    // Splitting "pkg-mode" gives ["pkg", "mode"], while "a-b-c" gives three parts and so null.
    val splits = value.split("-".toRegex())
    return if (splits.size != 2) {
        null
    } else splits.toTypedArray()
}

@SuppressLint("PrivateApi")
fun Context.getFlipWallpaperInfo(): WallpaperInfo? {
    // Stays null unless the reflective call succeeds and returns a WallpaperInfo.
    var info: WallpaperInfo? = null
    // Hidden platform API, reached through reflection
    try {
        val cls = Class.forName("android.app.OplusWallpaperManager")
        val method = cls.getDeclaredMethod(
            "getWallpaperInfo",
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType
        )
        method.isAccessible = true
        // A null receiver invokes the method statically, passing the current user id and a fixed
        // second int.
        val result = method.invoke(null, SysApiCompat.getCurrentUserId(), 32)
        // A result that is not a WallpaperInfo becomes null here instead of throwing.
        info = result as? WallpaperInfo
    } catch (e: ClassNotFoundException) {
        // Each reflective failure below is only logged, so the function returns null.
        LogUtils.error("FlipWallpaperManager", "getFlipWallpaperInfo: ClassNotFoundException: ${e.message}")
    } catch (e: NoSuchMethodException) {
        LogUtils.error("FlipWallpaperManager", "getFlipWallpaperInfo: NoSuchMethodException: ${e.message}")
    } catch (e: SecurityException) {
        LogUtils.error("FlipWallpaperManager", "getFlipWallpaperInfo: SecurityException: ${e.message}")
    } catch (e: InvocationTargetException) {
        LogUtils.error("FlipWallpaperManager", "getFlipWallpaperInfo: InvocationTargetException: ${e.message}")
    } catch (e: IllegalAccessException) {
        LogUtils.error("FlipWallpaperManager", "getFlipWallpaperInfo: IllegalAccessException: ${e.message}")
    } catch (e: IllegalArgumentException) {
        LogUtils.error("FlipWallpaperManager", "getFlipWallpaperInfo: IllegalArgumentException: ${e.message}")
    } catch (e: NullPointerException) {
        LogUtils.error("FlipWallpaperManager", "getFlipWallpaperInfo: NullPointerException: ${e.message}")
    }
    LogUtils.debug("FlipWallpaperManager", "getFlipWallpaperInfo: $info")
    return info
}

fun Context.getSettingsFirstPart(): String? {
    return getLiveWallpaperSettings()?.get(0)
}

fun Context.getSettingsSecondPart(): String? {
    return getLiveWallpaperSettings()?.get(1)
}

fun Context.isStickWallpaperEnabled(): Boolean {
    if (!isStickWallpaper()) {
        return false
    }
    // Each part getter re-reads and re-splits the setting, so the setting is read twice here.
    val second = getSettingsSecondPart()
    val first = getSettingsFirstPart()
    val isStickWallpaper = TextUtils.equals("stickwallpaper", second)
    val isSupportedPackage =
        TextUtils.equals("com.oplus.wallpapers", first) ||
        TextUtils.equals("com.oplus.secondaryhome", first)
    // Both the mode part and one of the two listed package names must match.
    return isStickWallpaper && isSupportedPackage
}

fun Context.isStickWallpaper(): Boolean {
    // Missing info, service info, metadata or key all yield false.
    return getFlipWallpaperInfo()
        ?.serviceInfo
        ?.metaData
        ?.getBoolean("isStickWallpaper", false) ?: false
}
