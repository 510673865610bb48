package com.heytap.colorfulengine.wallpaper.services

/**
 * OneshotWallpaperService for render index 1.
 */
class OneshotWallpaperService1 : OneshotWallpaperService() {
    override fun getRenderType(): Int = 1
}
