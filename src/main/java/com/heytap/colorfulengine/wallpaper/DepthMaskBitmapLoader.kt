/*
 * Decodes the foreground mask and stores it as depthMaskBitmap on the shared PhotoFrameResource.
 * Unlike the cover loader, a missing diffInfo falls back to the base mask path.
 */
package com.heytap.colorfulengine.wallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.PhotoFrameResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

// 前景蒙版图
internal class DepthMaskBitmapLoader(
    private val useDiffInfo: Boolean,
    private val info: EngineWallpaperInfo,
    private val resource: PhotoFrameResource
) {

    fun load() {
        val path = if (useDiffInfo) {
            // The fallback applies when diffInfo is null and also when its frontMask is null, so
            // either case uses info.frontMask.
            info.diffInfo?.frontMask ?: info.frontMask
        } else {
            info.frontMask
        }
        resource.depthMaskBitmap =
            SuperWallpaperUtils.getBitmapFromPath(path)
    }
}
