/*
 * Decodes the original depth wallpaper and stores it as originDepthWallpaper on the shared
 * PhotoFrameResource. The useDiffInfo flag chooses whether the path comes from diffInfo or the
 * base info.
 */
package com.heytap.colorfulengine.wallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

// 原始深度壁纸
internal class OriginDepthWallpaperLoader(
    private val useDiffInfo: Boolean,
    private val info: EngineWallpaperInfo,
    private val resource: PhotoFrameResource
) {

    fun load() {
        // A null diffInfo under useDiffInfo yields an empty path, not the base
        // originDepthWallpaper.
        val path =
            if (useDiffInfo) (info.diffInfo?.originDepthWallpaper
                ?: "") else info.originDepthWallpaper
        resource.originDepthWallpaper = SuperWallpaperUtils.getBitmapFromPath(path)
    }
}
