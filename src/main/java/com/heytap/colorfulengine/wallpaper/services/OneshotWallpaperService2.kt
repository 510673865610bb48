package com.heytap.colorfulengine.wallpaper.services

/**
 * OneshotWallpaperService for render index 2.
 */
class OneshotWallpaperService2 : OneshotWallpaperService() {
    override fun getRenderType(): Int = 2
}
