package com.heytap.colorfulengine.wallpaper.services

import com.heytap.colorfulengine.wallpaper.CwpService

/**
 * Live wallpaper service for the "ripplewallpaper" render type: its engine is built by CwpManager from the
 * resource applied for that type.
 */
open class RippleWallpaperService : CwpService() {
    override fun onCreateEngine(): Engine = WallpaperEngine(applicationContext, "ripplewallpaper")

    companion object {
        /** The component that applying a ripple wallpaper enables. */
        const val COMPONENT_NAME = "com.heytap.colorfulengine.wallpaper.services.RippleWallpaperService"
    }
}
