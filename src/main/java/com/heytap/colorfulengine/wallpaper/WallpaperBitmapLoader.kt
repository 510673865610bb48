/*
 * Decodes the lock screen wallpaper and stores it as wallpaperBitmap on the shared
 * PhotoFrameResource. The useDiffInfo flag chooses whether lockWallpaper is read from diffInfo or
 * the base info.
 */
package com.heytap.colorfulengine.wallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

// 锁屏壁纸
internal class WallpaperBitmapLoader(
    private val useDiffInfo: Boolean,
    private val info: EngineWallpaperInfo,
    private val resource: PhotoFrameResource
) {

    fun load() {
        // If useDiffInfo is set but diffInfo is null, the path is empty rather than the base
        // lockWallpaper.
        val path =
            if (useDiffInfo) (info.diffInfo?.lockWallpaper ?: "") else info.lockWallpaper
        resource.wallpaperBitmap = SuperWallpaperUtils.getBitmapFromPath(path)
    }
}
