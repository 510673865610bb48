package com.heytap.colorfulengine.wallpaper

import android.graphics.Bitmap
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils
import kotlin.jvm.internal.Ref

// 子锁屏壁纸
internal class SubKeyGuardBitmapLoader(
    private val result: Ref.ObjectRef<Bitmap>,
    private val info: EngineWallpaperInfo
) {
    /**
     * Requires info.diffInfo to be non-null, else the !! throws. The caller reads the bitmap back
     * through the shared ref.
     */
    fun load() {
        result.element =
            SuperWallpaperUtils.getBitmapFromPath(info.diffInfo!!.lockWallpaper)
    }
}
