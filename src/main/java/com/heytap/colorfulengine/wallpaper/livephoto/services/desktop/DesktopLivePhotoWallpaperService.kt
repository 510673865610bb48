/*
 * Live-photo wallpaper service that holds a companion flag, true between onCreate and onDestroy,
 * so isRunning can be checked without a service instance; every engine it creates is a
 * LivePhotoEngine.
 */
package com.heytap.colorfulengine.wallpaper.livephoto.services.desktop

import com.heytap.colorfulengine.wallpaper.service.BaseWallpaperService

class DesktopLivePhotoWallpaperService: BaseWallpaperService() {
    companion object {
        // Set while the service is created, cleared when it is destroyed
        private var running = false
        fun isRunning(): Boolean {
            return running
        }
    }

    override fun logTag(): String {
        return "DesktopLivePhotoWallpaperService"
    }

    override fun wallpaperType(): String {
        return "live_photo"
    }

    override fun onCreate() {
        super.onCreate()
        // Set only after super.onCreate returns, so the flag reads true once base setup has
        // finished.
        running = true
    }

    override fun onCreateEngine(): Engine {
        return LivePhotoEngine()
    }

    override fun onDestroy() {
        super.onDestroy()
        running = false
    }

    inner class LivePhotoEngine: ColorfulEngine() {

    }

}
