/*
 * Decodes the lockWallpaper path into a bitmap and passes the result, which may be null, to the
 * callback.
 */
package com.heytap.colorfulengine.wallpaper

import android.graphics.Bitmap

import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils


fun loadKeyGuardWallpaper(
    keyGuardWallpaper: (Bitmap?) -> Unit,
    engineWallpaperInfo: EngineWallpaperInfo,
) {
    keyGuardWallpaper(SuperWallpaperUtils.getBitmapFromPath(engineWallpaperInfo.lockWallpaper))
}
