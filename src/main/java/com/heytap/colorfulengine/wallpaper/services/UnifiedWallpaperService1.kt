package com.heytap.colorfulengine.wallpaper.services

/**
 * UnifiedWallpaperService for render index 1.
 */
class UnifiedWallpaperService1 : UnifiedWallpaperService() {
    override fun getRenderType(): Int = 1
}
