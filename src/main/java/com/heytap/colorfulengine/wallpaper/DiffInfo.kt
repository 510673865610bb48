/*
 * Groups the file paths, matrix strings, masks, colours and sizing values for a wallpaper into one
 * mutable value object. It also carries a nested MatrixContentInfo.
 */
package com.heytap.colorfulengine.wallpaper

import androidx.annotation.Keep

import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo

@Keep
data class DiffInfo(var lockWallpaper: String = "",
                    var aiUnitCoreWallpaper: String = "",
                    var originWallpaper: String = "",
                    var originDepthWallpaper: String = "",
                    var lockWallpaperMatrix: String = "",
                    var desktopWallpaperMatrix: String = "",
                    var frontMask: String = "",
                    var backMask: String = "",
                    var startColor: String = "",
                    var endColor: String = "",
                    var fillBitmapHeight: Int = 0,
                    var isLockAndDesktopSameWallpaper: Boolean = false,
                    var scaleFactor: Float = 1F,
                    var videoPath: String = "",
                    var coverPath: String = "",
                    var matrixContentInfo: MatrixContentInfo = MatrixContentInfo())
