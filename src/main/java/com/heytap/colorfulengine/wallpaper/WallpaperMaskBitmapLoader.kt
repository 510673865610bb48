/*
 * Decodes the background mask and stores it as wallpaperMaskBitmap on the shared
 * PhotoFrameResource. If diffInfo is requested but unavailable, it falls back to the base
 * backMask.
 */
package com.heytap.colorfulengine.wallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

// 背景蒙版图
internal class WallpaperMaskBitmapLoader(
    private val useDiffInfo: Boolean,
    private val info: EngineWallpaperInfo,
    private val resource: PhotoFrameResource
) {

    fun load() {
        val path = if (useDiffInfo) {
            // The fallback applies whether diffInfo itself or its backMask is null.
            info.diffInfo?.backMask ?: info.backMask
        } else {
            info.backMask
        }
        resource.wallpaperMaskBitmap =
            SuperWallpaperUtils.getBitmapFromPath(path)
    }
}
