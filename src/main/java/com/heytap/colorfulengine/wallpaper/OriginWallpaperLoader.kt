/*
 * Decodes the original wallpaper and stores it as originWallpaper on the shared
 * PhotoFrameResource, replacing any previous bitmap each time load runs.
 */
package com.heytap.colorfulengine.wallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

// 原始壁纸
internal class OriginWallpaperLoader(
    private val useDiffInfo: Boolean,
    private val info: EngineWallpaperInfo,
    private val resource: PhotoFrameResource
) {

    fun load() {
        // If useDiffInfo is true and diffInfo is null, the path is empty; the base originWallpaper
        // is used only when useDiffInfo is false.
        val path =
            if (useDiffInfo) (info.diffInfo?.originWallpaper ?: "") else info.originWallpaper
        resource.originWallpaper = SuperWallpaperUtils.getBitmapFromPath(path)
    }
}
