package com.heytap.colorfulengine.wallpaper.services

import android.service.wallpaper.WallpaperService

class UnifiedWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = Engine()
}
