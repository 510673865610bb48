/*
 * Sets the resource's originWallpaper bitmap from a path. The path comes from diffInfo when
 * enabledDiffInfo is true, and from the main info otherwise.
 */
package com.heytap.colorfulengine.wallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.GraffitiResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

fun loadOriginWallpaper(
    enabledDiffInfo: Boolean,
    engineWallpaperInfo: EngineWallpaperInfo,
    resource: GraffitiResource,
) {
    val wallpaper = if (enabledDiffInfo) {
        // If diffInfo is null, an empty path is passed on.
        engineWallpaperInfo.diffInfo?.originWallpaper ?: ""
    } else {
        engineWallpaperInfo.originWallpaper
    }
    resource.originWallpaper = SuperWallpaperUtils.getBitmapFromPath(wallpaper)
}
