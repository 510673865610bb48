/*
 * Decodes the replacement background mask from otherBackMask into wallpaperMaskReplaceBitmap on
 * the shared PhotoFrameResource. It never reads diffInfo, so it takes no useDiffInfo flag.
 */
package com.heytap.colorfulengine.wallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

// 背景蒙版替换图
internal class WallpaperMaskReplaceLoader(
    private val resource: PhotoFrameResource,
    private val info: EngineWallpaperInfo
) {

    fun load() {
        resource.wallpaperMaskReplaceBitmap =
            SuperWallpaperUtils.getBitmapFromPath(info.otherBackMask)
    }
}
