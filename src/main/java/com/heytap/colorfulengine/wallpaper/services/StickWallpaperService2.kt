package com.heytap.colorfulengine.wallpaper.services

import android.service.wallpaper.WallpaperService

class StickWallpaperService2 : WallpaperService() {
    override fun onCreateEngine(): Engine = Engine()
}
