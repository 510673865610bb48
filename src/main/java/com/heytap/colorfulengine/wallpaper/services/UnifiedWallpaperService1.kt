package com.heytap.colorfulengine.wallpaper.services

import android.service.wallpaper.WallpaperService

class UnifiedWallpaperService1 : WallpaperService() {
    override fun onCreateEngine(): Engine = Engine()
}
