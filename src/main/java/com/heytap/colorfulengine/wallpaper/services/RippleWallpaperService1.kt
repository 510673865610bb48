package com.heytap.colorfulengine.wallpaper.services

/**
 * RippleWallpaperService for render index 1.
 */
class RippleWallpaperService1 : RippleWallpaperService() {
    override fun getRenderType(): Int = 1
}
