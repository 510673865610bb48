/*
 * Decodes the lock wallpaper from diffInfo and passes the bitmap, possibly null, to the result
 * callback instead of storing it on a shared resource.
 */
package com.heytap.colorfulengine.wallpaper

import android.graphics.Bitmap
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils

// 子锁屏壁纸
internal class SubKeyGuardBitmapLoader(
    private val result: (Bitmap?) -> Unit,
    private val info: EngineWallpaperInfo
) {
    fun load() {
        // diffInfo must be non-null before load is called, or the !! throws a
        // NullPointerException.
        result(
            SuperWallpaperUtils.getBitmapFromPath(info.diffInfo!!.lockWallpaper))
    }
}
