/*
 * Passes the bitmap decoded from diffInfo's originWallpaper path to the callback. diffInfo must be
 * non-null, because !! throws otherwise.
 */
package com.heytap.colorfulengine.wallpaper

import android.graphics.Bitmap

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils


fun loadSubDeskPreviewImage(
    subDeskPreviewImage: (Bitmap?) -> Unit,
    engineWallpaperInfo: EngineWallpaperInfo,
) {
    subDeskPreviewImage(SuperWallpaperUtils.getBitmapFromPath(engineWallpaperInfo.diffInfo!!.originWallpaper))
}
