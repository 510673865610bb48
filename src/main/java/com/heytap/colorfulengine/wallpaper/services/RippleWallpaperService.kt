package com.heytap.colorfulengine.wallpaper.services

import android.service.wallpaper.WallpaperService

class RippleWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = Engine()

    companion object {
        /** The component that applying a ripple wallpaper enables. */
        const val COMPONENT_NAME = "com.heytap.colorfulengine.wallpaper.services.RippleWallpaperService"
    }
}
