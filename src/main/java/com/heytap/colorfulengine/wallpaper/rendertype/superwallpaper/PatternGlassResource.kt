/*
 * Holds the bitmaps, pattern-glass blur settings and layout values for a super wallpaper's lock
 * and desktop screens as mutable state. release() frees both bitmaps through SuperWallpaperUtils,
 * then calls releaseExceptBitmap() to reset the other fields to their constructor defaults.
 * Neither method touches infoSetState, padApplyOrientation or fillBitmapHeight.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.graphics.Bitmap
import com.oplus.uiphy.effect.patternglass.PatternArgs
import com.oplus.uiphy.effect.patternglass.PatternType

data class PatternGlassResource(
    var keyGuardWallpaper: Bitmap? = null,
    var deskPreviewImage: Bitmap? = null,
    var lockPatternType: PatternType? = null,
    var lockPatternArgs: PatternArgs.Blur? = null,
    var deskPatternType: PatternType? = null,
    var deskPatternArgs: PatternArgs.Blur? = null,
    var useSameWallpaper: Boolean = true,
    var defaultDensity: Float = 0.0f,
    var infoSetState: Int = 1,
    var padApplyOrientation: Int = 0,
    override var lockWallpaperMatrix: String? = null,
    override var desktopWallpaperMatrix: String? = null,
    override var scaleFactor: Float = 1.0f,
    override var fillBitmapHeight: Int = 0
) : SuperWallpaperResource {

    override fun release() {
        SuperWallpaperUtils.releaseBitmap(keyGuardWallpaper)
        // Nulled after release, so a second release() passes null rather than the already released
        // bitmap.
        keyGuardWallpaper = null
        SuperWallpaperUtils.releaseBitmap(deskPreviewImage)
        deskPreviewImage = null
        releaseExceptBitmap()
    }

    /**
     * Leaves both bitmaps in place, so the caller still owns them when this is called on its own.
     */
    fun releaseExceptBitmap() {
        lockWallpaperMatrix = null
        desktopWallpaperMatrix = null
        lockPatternType = null
        lockPatternArgs = null
        deskPatternType = null
        deskPatternArgs = null
        scaleFactor = 1.0f
        useSameWallpaper = true
        defaultDensity = 0.0f
    }
}
