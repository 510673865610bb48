/*
 * Decodes the depth image named by aiUnitCoreWallpaper and stores it as depthBitmap on the shared
 * PhotoFrameResource, replacing any earlier value on each load.
 */
package com.heytap.colorfulengine.wallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

// 深度图
internal class DepthBitmapLoader(
    private val useDiffInfo: Boolean,
    private val info: EngineWallpaperInfo,
    private val resource: PhotoFrameResource
) {

    fun load() {
        // If useDiffInfo is set but diffInfo is absent, the path becomes empty instead of falling
        // back to the base info.
        val path =
            if (useDiffInfo) (info.diffInfo?.aiUnitCoreWallpaper ?: "") else info.aiUnitCoreWallpaper
        resource.depthBitmap = SuperWallpaperUtils.getBitmapFromPath(path)
    }
}
