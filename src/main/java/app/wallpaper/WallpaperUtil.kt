/*
 * Measures bitmap brightness through ImageProcess and decides which wallpapers to clear when a
 * wallpaper engine is restored. Wallpaper info comes from WallpaperManager, with a reflective call
 * on a hidden system manager as the fallback, and the engine's flags are also read by reflection.
 * restoreWallpaper branches on the SDK level. From 35 on, it clears exactly what the engine's
 * flags name. Below 35, it always clears the home wallpaper and calls clearWallpaper when
 * isLockLiveWallpaperColorful agrees, returning true only when the wallpaper's package is this
 * app's.
 */
package app.wallpaper

import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.service.wallpaper.WallpaperService
import app.common.LogUtils
import app.common.SysApiCompat
import com.oplus.wallpaper.sdk.ImageProcess
import java.lang.reflect.Method

object WallpaperUtil {
    private const val TAG = "WallpaperUtil"

    @JvmStatic
    fun getBrightness(bmp: Bitmap): Int {
        // Covers the whole bitmap by starting at the origin and passing its full width and height.
        return getRegionBrightness(bmp, 0, 0, bmp.width, bmp.height)
    }

    @JvmStatic
    fun getRegionBrightness(bitmap: Bitmap, left: Int, top: Int, width: Int, height: Int): Int {
        return ImageProcess.getBitmapBrightnessValue(bitmap, left, top, width, height)
    }

    @JvmStatic
    private fun getWallpaperFlags(engine: WallpaperService.Engine): Int {
        try {
            // getMethod finds only public methods, inherited ones included, on the engine's
            // runtime class.
            val method: Method = engine.javaClass.getMethod("getWallpaperFlags")
            return method.invoke(engine) as Int
        } catch (e: ClassNotFoundException) {
            LogUtils.error(TAG, "getWallpaperFlags: ClassNotFoundException: ${e.message}")
        } catch (e: NoSuchMethodException) {
            LogUtils.error(TAG, "getWallpaperFlags: NoSuchMethodException: ${e.message}")
        } catch (e: SecurityException) {
            LogUtils.error(TAG, "getWallpaperFlags: SecurityException: ${e.message}")
        }
        // Any caught failure reads as 0, which leaves both flags unset in restoreWallpaper, so it
        // returns false without clearing anything.
        return 0
    }

    // Reads the system wallpaper info of the current user through the vendor's hidden manager.
    @JvmStatic
    private fun getReflectWallpaperInfo(): WallpaperInfo? {
        var wallpaperInfo: WallpaperInfo? = null
        try {
            val oplusWp: Class<*> = Class.forName("android.app.OplusWallpaperManager")
            // The method takes two ints and is invoked with a null receiver, so it must be static.
            // isAccessible allows a non-public method to be called.
            val method: Method = oplusWp.getDeclaredMethod("getWallpaperInfo", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            method.isAccessible = true
            val info = method.invoke(null, SysApiCompat.getCurrentUserId(), WallpaperManager.FLAG_SYSTEM)
            if (info is WallpaperInfo) {
                wallpaperInfo = info
            }
        } catch (e: ClassNotFoundException) {
            LogUtils.error(TAG, "getReflectWallpaperInfo: ClassNotFoundException: ${e.message}")
        } catch (e: NoSuchMethodException) {
            LogUtils.error(TAG, "getReflectWallpaperInfo: NoSuchMethodException: ${e.message}")
        } catch (e: SecurityException) {
            LogUtils.error(TAG, "getReflectWallpaperInfo: SecurityException: ${e.message}")
        }
        LogUtils.debug(TAG, "getReflectWallpaperInfo: $wallpaperInfo")
        return wallpaperInfo
    }

    @JvmStatic
    private fun getWallpaperInfo2(context: Context): WallpaperInfo? {
        // WallpaperManager returns null when the current wallpaper is not live, and that null
        // triggers the reflective fallback.
        var wallpaperInfo = WallpaperManager.getInstance(context).getWallpaperInfo()
        if (wallpaperInfo == null) {
            LogUtils.debug(TAG, "getWallpaperInfo WallpaperManager wallpaperInfo is null")
            wallpaperInfo = getReflectWallpaperInfo()
            if (wallpaperInfo == null) {
                LogUtils.debug(TAG, "getWallpaperInfo OplusWallpaperManager wallpaperInfo is null")
            }
        }
        return wallpaperInfo
    }

    @JvmStatic
    fun isLiveWallpaperColorful(context: Context): Boolean {
        var msg: String
        val wallpaperInfo = getWallpaperInfo2(context)
        if (wallpaperInfo == null) {
            msg = "isLiveWpWithColorFulEngine false wallpaperInfo is null"
        } else if (context.getPackageName() == wallpaperInfo.getPackageName()) {
            return true
        } else {
            val enginePkg = wallpaperInfo.getPackageName()
            msg = "isLiveWpWithColorFulEngine false enginePkg is $enginePkg"
        }
        LogUtils.debug(TAG, msg)
        return false
    }

    @JvmStatic
    fun isLockLiveWallpaperColorful(context: Context): Boolean {
        var onApply = false
        try {
            val manager: WallpaperManager = WallpaperManager.getInstance(context)
            // True when the lock-screen wallpaper id is negative. onApply needs both this and
            // non-null wallpaper info.
            val hasLockWallpaper = manager.getWallpaperId(WallpaperManager.FLAG_LOCK) < 0
            val hasLiveWallpaper = getWallpaperInfo2(context) != null
            onApply = hasLiveWallpaper && hasLockWallpaper
            LogUtils.debug(TAG, "isLockLiveWpWithColorFulEngine onApply is $onApply, hasLockWp is $hasLockWallpaper, hasLiveWp is $hasLiveWallpaper")
        } catch (e: Throwable) {
            LogUtils.error(TAG, "isLockLiveWpWithColorFulEngine error ${e.message}")
        }
        return onApply
    }

    @JvmStatic
    fun restoreWallpaper(context: Context, engine: WallpaperService.Engine): Boolean {
        LogUtils.debug(TAG, "restoreWallpaper")
        if (Build.VERSION.SDK_INT >= 35) {
            val flags: Int = getWallpaperFlags(engine)
            LogUtils.debug(TAG, "getReflectWallpaperFlags flags is $flags")
            // Infix and binds tighter than !=, so each test masks flags first. For example, flags
            // 3 leads to clearWallpaper, flags 2 calls clear(2) for the lock screen only, and
            // flags 0 returns false.
            val shouldClearHome = flags and WallpaperManager.FLAG_SYSTEM != 0
            val shouldClearLock = flags and WallpaperManager.FLAG_LOCK != 0
            val wallpaperManager: WallpaperManager = WallpaperManager.getInstance(context.getApplicationContext())
            if (shouldClearHome && shouldClearLock) {
                wallpaperManager.clearWallpaper()
                return true
            } else if (shouldClearHome || shouldClearLock) {
                wallpaperManager.clear(flags)
                return true
            } else {
                return false
            }
        } else if (isLiveWallpaperColorful(context)) {
            val onApply = isLockLiveWallpaperColorful(context)
            val wallpaperManager: WallpaperManager = WallpaperManager.getInstance(context.getApplicationContext())
            if (onApply) {
                wallpaperManager.clearWallpaper()
            } else {
                // 1 is the FLAG_SYSTEM value, so only the home wallpaper is cleared.
                wallpaperManager.clear(1)
            }
            return true
        } else {
            // The home wallpaper is cleared here too, yet false is returned, so the result reports
            // the package match rather than whether anything was cleared.
            WallpaperManager.getInstance(context.getApplicationContext()).clear(1)
            return false
        }
    }

    @JvmStatic
    fun isBright(bmp: Bitmap): Boolean {
        // For example, a brightness of 196 counts as bright and 195 does not.
        return getBrightness(bmp) >= 196
    }
}
