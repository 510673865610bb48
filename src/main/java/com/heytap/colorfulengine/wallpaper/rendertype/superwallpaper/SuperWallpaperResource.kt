package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

/**
 * Render settings for one wallpaper. Matrices are passed as strings, and release ends use of the
 * resource.
 */
interface SuperWallpaperResource {

    var scaleFactor: Float

    var desktopWallpaperMatrix: String?

    var lockWallpaperMatrix: String?

    var fillBitmapHeight: Int

    fun release()

}
