package com.heytap.colorfulengine.wallpaper.services

import com.heytap.colorfulengine.wallpaper.CwpService

/**
 * Live wallpaper service for the "oneshotwallpaper" render type: its engine is built by CwpManager from the
 * resource applied for that type.
 */
open class OneshotWallpaperService : CwpService() {
    override fun onCreateEngine(): Engine = WallpaperEngine(applicationContext, "oneshotwallpaper")
}
