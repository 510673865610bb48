/*
 * Decodes the cover image from a path and stores it on the shared PhotoFrameResource, overwriting
 * coverBitmap each time load is called.
 */
package com.heytap.colorfulengine.wallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

// 封面图
internal class CoverBitmapLoader(
    private val useDiffInfo: Boolean,
    private val info: EngineWallpaperInfo,
    private val resource: PhotoFrameResource
) {

    fun load() {
        // If useDiffInfo is set but diffInfo is null, the path is empty rather than the base
        // coverPath.
        val path =
            if (useDiffInfo) (info.diffInfo?.coverPath ?: "") else info.coverPath
        resource.coverBitmap = SuperWallpaperUtils.getBitmapFromPath(path)
    }
}
