package com.heytap.colorfulengine.wallpaper.services

import android.service.wallpaper.WallpaperService

class RenderDesignWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = Engine()
}
