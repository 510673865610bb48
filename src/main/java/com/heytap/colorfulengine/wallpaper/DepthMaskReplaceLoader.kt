/*
 * Decodes the replacement foreground mask from otherFrontMask and stores it as
 * depthMaskReplaceBitmap on the shared PhotoFrameResource. It never reads diffInfo, so it takes no
 * useDiffInfo flag.
 */
package com.heytap.colorfulengine.wallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

// 前景蒙版替换图
internal class DepthMaskReplaceLoader(
    private val resource: PhotoFrameResource,
    private val info: EngineWallpaperInfo
) {

    fun load() {
        resource.depthMaskReplaceBitmap =
            SuperWallpaperUtils.getBitmapFromPath(info.otherFrontMask)
    }
}
