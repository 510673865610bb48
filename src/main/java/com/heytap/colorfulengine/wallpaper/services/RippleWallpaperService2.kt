package com.heytap.colorfulengine.wallpaper.services

/**
 * RippleWallpaperService for render index 2.
 */
class RippleWallpaperService2 : RippleWallpaperService() {
    override fun getRenderType(): Int = 2
}
