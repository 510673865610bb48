/*
 * Runs the live photo wallpaper service used on unlock. A companion flag records whether this
 * service is alive: it is set in onCreate and cleared in onDestroy. On destroy, base teardown is
 * skipped while DesktopLivePhotoWallpaperService reports running. Each engine reads a shared
 * preference to decide which wallpaper flags it reports.
 */
package com.heytap.colorfulengine.wallpaper.livephoto.services.unlock

import android.app.WallpaperManager.FLAG_LOCK
import android.app.WallpaperManager.FLAG_SYSTEM
import android.content.Context
import android.content.SharedPreferences
import app.common.LogUtils
import com.heytap.colorfulengine.wallpaper.livephoto.services.desktop.DesktopLivePhotoWallpaperService
import com.heytap.colorfulengine.wallpaper.service.BaseWallpaperService

class UnlockLivePhotoWallpaperService : BaseWallpaperService() {

    companion object {
        private var serviceRunning = false
    }


    private val sp: SharedPreferences by lazy { applicationContext.getSharedPreferences("sp_live_photo_wallpaper", Context.MODE_PRIVATE) }



    override fun logTag(): String = "UnlockLivePhotoWallpaperService"

    override fun wallpaperType(): String = "live_photo"

    override fun onCreate() {
        super.onCreate()
        serviceRunning = true
    }

    override fun onCreateEngine(): Engine {
        return UnlockLivePhotoEngine()
    }

    override fun onDestroy() {
        // Base teardown is deferred to whichever service is still running, but serviceRunning is
        // cleared either way.
        if (!DesktopLivePhotoWallpaperService.isRunning()) {
            super.onDestroy()
        }
        serviceRunning = false
    }


    inner class UnlockLivePhotoEngine : ColorfulEngine() {

        // When the desktop is shown on unlock, a lock-only or system-only flag counts for both
        override val flags: Int get() {
            var baseFlags = wallpaperFlags
            // A missing preference counts as true, so widening applies by default.
            if (sp.getBoolean("unlock_desktop_show",true)) {
                // Example: a FLAG_LOCK-only engine reports FLAG_SYSTEM or FLAG_LOCK. A value
                // already holding both bits, or any other value, passes through unchanged.
                if((wallpaperFlags == FLAG_SYSTEM || wallpaperFlags == FLAG_LOCK)) {
                    baseFlags = FLAG_SYSTEM or FLAG_LOCK
                }
                LogUtils.warn(logTag(), "getColorfulWallpaperFlags: $baseFlags wallpaperFlags:$wallpaperFlags")
            }
            return baseFlags
        }

    }

}
