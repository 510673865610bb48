package com.heytap.colorfulengine.wallpaper.services

/**
 * UnifiedWallpaperService for render index 2.
 */
class UnifiedWallpaperService2 : UnifiedWallpaperService() {
    override fun getRenderType(): Int = 2
}
