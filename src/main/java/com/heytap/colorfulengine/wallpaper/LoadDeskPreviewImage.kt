/*
 * Decodes the originWallpaper path into a bitmap and passes the result, which may be null, to the
 * callback.
 */
package com.heytap.colorfulengine.wallpaper

import android.graphics.Bitmap

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils


fun loadDeskPreviewImage(
    deskPreviewImage: (Bitmap?) -> Unit,
    engineWallpaperInfo: EngineWallpaperInfo,
) {
    deskPreviewImage(SuperWallpaperUtils.getBitmapFromPath(engineWallpaperInfo.originWallpaper))
}
